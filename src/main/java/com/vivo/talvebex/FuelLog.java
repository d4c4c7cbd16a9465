/*
 * Presents a checkable list of fuel-gauge log and dump switches and keeps each row's check mark in
 * step with the setting behind it. onCreate fetches five controller singletons and builds six
 * labels, plus a seventh dump row only when FuelSettings reports the dump feature. It then posts a
 * task that captures the row views, syncs their check marks and, under a monkey test, hides them.
 * Clicks go by row position to a change method: the QMI and dump rows copy the row's check state
 * into FuelSettings, and the others flip their controller.
 */
package com.vivo.talvebex;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

public class FuelLog extends ListActivity {
    private final String TAG = "TalveBex";
    private Context mContext;
    
    private boolean mQmiEnable = false;
    private boolean mDumpEnable = false;
    
    /**
     * Row views are captured in the task posted from onCreate and stay null until it runs, which
     * is why the refresh, change and hide methods check them for null.
     */
    private CheckedTextView mQmiLogCtv = null; 
    private CheckedTextView mFgDumpCtv = null;
    private CheckedTextView mCurLogCtv = null;
    private CheckedTextView mTshLogCtv = null;
    private CheckedTextView mPmiLogCtv = null;
    private CheckedTextView mQbgDumpCtv = null;
    private CheckedTextView mDumpCtv = null;
    
    private ListView mLv = null;
    private List<String> mItems;
    
    private FgDumpController mFgDump;
    private CurLogController mCurLog;
    private TshLogController mTshLog;
    private PmiLogController mPmiLog;
    private QbgDumpController mQbgDump;
    
    /**
     * Pushes the stored QMI setting to list position 0's checked state and to its row view,
     * skipping the view while it is still null.
     */
    private void refreshQmiLog() {
        boolean check = FuelSettings.isQmiLogOn();
        VLog.d(TAG, "refreshQmiLog check: " + check);
        if (null != mQmiLogCtv) {
            mQmiLogCtv.setChecked(check);
        }
        mLv.setItemChecked(0, check);
    }
    
    private void refreshFgDump() {
        boolean check = mFgDump.isEnabled();
        VLog.d(TAG, "refreshFgDump check: " + check);
        mLv.setItemChecked(1, check);
        if (null != mFgDumpCtv) {
            mFgDumpCtv.setChecked(check);
        }
    }
    
    private void refreshCurLog() {
        boolean check = mCurLog.isEnabled();
        VLog.d(TAG, "refreshCurLog check: " + check);
        mLv.setItemChecked(2, check);
        if (null != mCurLogCtv) {
            mCurLogCtv.setChecked(check);
        }
    }
    
    private void refreshTshLog() {
        boolean check = mTshLog.isEnabled();
        VLog.d(TAG, "refreshTshLog check: " + check);
        mLv.setItemChecked(3, check);
        if (null != mTshLogCtv) {
            mTshLogCtv.setChecked(check);
        }
    }
    
    /**
     * Unlike its neighbours, this updates only the row view, not the list's checked state for
     * position 4.
     */
    private void refreshPmiLog() {
        boolean check = mPmiLog.isEnabled();
        VLog.d(TAG, "refreshPmiLog check: " + check);
        if (null != mPmiLogCtv) {
            mPmiLogCtv.setChecked(check);
        }
    }
    
    private void refreshQbgDump() {
        boolean check = mQbgDump.isEnabled();
        VLog.d(TAG, "refreshQbgDump check: " + check);
        mLv.setItemChecked(5, check);
        if (null != mQbgDumpCtv) {
            mQbgDumpCtv.setChecked(check);
        }
    }
    
    private void refreshDump() {
        boolean check = FuelSettings.isDumpOn();
        VLog.d(TAG, "refreshDump check: " + check);
        mLv.setItemChecked(6, check);
        if (null != mDumpCtv) {
            mDumpCtv.setChecked(check);
        }
    }
    
    /**
     * Called from the posted task. The dump row is refreshed only when it exists, so with the
     * feature off, positions 0 to 5 are synced and position 6 is never touched.
     */
    private void refreshView() {
        refreshQmiLog();
        refreshFgDump();
        refreshCurLog();
        refreshTshLog();
        
        refreshPmiLog();
        refreshQbgDump();
        if (mDumpEnable) {
            refreshDump();
        }
    }
    
    /**
     * In multiple-choice mode the ListView has already toggled the clicked row before
     * onListItemClick, so isChecked reads the new state, and that becomes the setting. Before the
     * row view is captured, the setting falls back to off.
     */
    private void changeQmiLog() {
        if (null != mQmiLogCtv) {
            FuelSettings.setQmiLogOn(mQmiLogCtv.isChecked());
        } else {
            FuelSettings.setQmiLogOn(false);
        }
    }
    
    /**
     * Decides from the controller's own state, not from the row's check mark.
     */
    private void changeFgDump() {
        if (mFgDump.isEnabled()) {
            mFgDump.disable();
        } else {
            mFgDump.enable();
        }
    }
    
    private void changeCurLog() {
        if (mCurLog.isEnabled()) {
            mCurLog.disable();
        } else {
            mCurLog.enable();
        }
    }
    
    private void changeTshLog() {
        if (mTshLog.isEnabled()) {
            mTshLog.disable();
        } else {
            mTshLog.enable();
        }
    }
    
    /**
     * Like the other controller rows, flips the controller's own value.
     */
    private void changePmiLog() {
        if (mPmiLog.isEnabled()) {
            mPmiLog.disable();
        } else {
            mPmiLog.enable();
        }
    }
    
    private void changeQbgDump() {
        if (mQbgDump.isEnabled()) {
            mQbgDump.disable();
        } else {
            mQbgDump.enable();
        }
    }
    
    /**
     * Same rule as the QMI row: the clicked row's new check state is stored, or off if the row
     * view is not yet captured.
     */
    private void changeDump() {
        if (null != mDumpCtv) {
            FuelSettings.setDumpOn(mDumpCtv.isChecked());
        } else {
            FuelSettings.setDumpOn(false);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getApplicationContext();
        // Each controller is obtained through getInstance with the application context rather than
        // the activity.
        mFgDump = FgDumpController.getInstance(mContext);
        mCurLog = CurLogController.getInstance(mContext);
        mTshLog = TshLogController.getInstance(mContext);
        mPmiLog = PmiLogController.getInstance(mContext);
        mQbgDump = QbgDumpController.getInstance(mContext);
        
        // Read once here. It decides both whether a seventh label is added and whether position 6
        // is used by the refresh, click and hide code.
        mDumpEnable = FuelSettings.isDumpFeatureEnabled();
        mItems = new ArrayList<String>();
        Resources resource = this.getResources();
        mItems.add(resource.getText(R.string.qmi_log).toString());
        mItems.add(resource.getText(R.string.fg_dump).toString());
        mItems.add(resource.getText(R.string.current_log).toString());
        mItems.add(resource.getText(R.string.tshell_log).toString());
        
        mItems.add(resource.getText(R.string.pmi_regs).toString());
        mItems.add(resource.getText(R.string.qbg_dump).toString());
        if (mDumpEnable) {
            mItems.add(resource.getText(R.string.dump).toString());
        }
        // simple_list_item_multiple_choice rows are CheckedTextView, which the casts in the posted
        // task rely on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, 
                android.R.layout.simple_list_item_multiple_choice, mItems);
        setListAdapter(adapter);
        
        mLv = getListView();
        mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row views do not exist yet during onCreate, so capturing them is deferred with post. The
        // ChildCount log shows how many rows had been built when the task ran.
        mLv.post(new Runnable() {
            
            @Override
            public void run() {
                VLog.d(TAG, "---lv ChildCount = " + mLv.getChildCount());
                // getChildAt counts on-screen children, so each index here takes the i-th visible
                // view as row i, which holds while the list shows from its top.
                mQmiLogCtv = (CheckedTextView) mLv.getChildAt(0);
                mFgDumpCtv = (CheckedTextView) mLv.getChildAt(1);
                mCurLogCtv = (CheckedTextView) mLv.getChildAt(2);
                mTshLogCtv = (CheckedTextView) mLv.getChildAt(3);
                
                mPmiLogCtv = (CheckedTextView) mLv.getChildAt(4);
                mQbgDumpCtv = (CheckedTextView) mLv.getChildAt(5);
                if (mDumpEnable) {
                    mDumpCtv = (CheckedTextView) mLv.getChildAt(6);
                }
                refreshView();
                // onResume has already run before this task, when the row fields were still null.
                // The monkey check is repeated here so the rows are hidden once captured.
                if (ActivityManager.isUserAMonkey()) {
                    disabledAllKey();
                }
            }
        });
    }
    
    @Override
    public void onListItemClick(ListView v, View item, int position, long id) {
        super.onListItemClick(v, item, position, id);
        // Positions follow the order the labels were added in onCreate; 6 arrives only when the
        // dump row exists.
        switch (position) {
        case 0:
            changeQmiLog();
            break;
        case 1:
            changeFgDump();
            break;
        case 2:
            changeCurLog();
            break;
        case 3:
            changeTshLog();
            break;
        case 4:
            changePmiLog();
            break;
        case 5:
            changeQbgDump();
            break;
        case 6:
            changeDump();
            break;
        default:
            break;
        }
    }
    
    /**
     * Hides each captured row rather than disabling it. The null checks cover calls made before
     * the posted task has run.
     */
    private void disabledAllKey() {
        if (null != mQmiLogCtv) {
            mQmiLogCtv.setVisibility(View.GONE);
        }
        if (null != mFgDumpCtv) {
            mFgDumpCtv.setVisibility(View.GONE);
        }
        if (null != mCurLogCtv) {
            mCurLogCtv.setVisibility(View.GONE);
        }
        if (null != mTshLogCtv) {
            mTshLogCtv.setVisibility(View.GONE);
        }
        if (null != mPmiLogCtv) {
            mPmiLogCtv.setVisibility(View.GONE);
        }
        if (null != mQbgDumpCtv) {
            mQbgDumpCtv.setVisibility(View.GONE);
        }
        if (mDumpEnable) {
            if (null != mDumpCtv) {
                mDumpCtv.setVisibility(View.GONE);
            }
        }
    }

    
    @Override
    public void onResume() {
        super.onResume();
        VLog.d(TAG, "FuelLog onResume.");
        // isUserAMonkey reports whether the UI is being driven by the monkey test tool. On later
        // resumes the rows are already captured and are hidden again.
        boolean check = ActivityManager.isUserAMonkey();
        if (check) {
            VLog.d(TAG, "monkey test running: " + check);
            disabledAllKey();
        }
    }
}
