/*
 * Presents a multiple-choice list of debug logging switches and maps each row position to one
 * logger or system flag. The rows are built in a fixed order in onCreate, with a seventh dump row
 * only when SummaryUtils reports adb root. The refresh methods, the cached CheckedTextView rows
 * and onListItemClick all use the same positions, so the order of mItems must stay in step with
 * all three. After the first layout, a posted task caches the row views and sets each check mark
 * from the real state of its logger. A click then toggles the matching logger or flag.
 */
package com.vivo.talvebex.test;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.vivo.talvebex.R;
import com.vivo.talvebex.SummaryUtils;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

public class FuelLog extends ListActivity {
    private final String TAG = "FuelLog";
    private List<String> mItems;
    private ListView mLv;
    /**
     * These are row views cached by position after layout. They stay null until the posted task in
     * onCreate runs, and a row that is not laid out also leaves its field null, so every use is
     * null-checked.
     */
    private CheckedTextView mQmiLogCtv, mFgDumpCtv, mCurLogCtv, mTshLogCtv, mPmiLogCtv, mQbgDumpCtv, mDumpCtv;
    private Context mContext;
    /**
     * mDumpEnable is read once in onCreate and decides whether the dump row exists at position 6.
     */
    private boolean mQmiEnable, mDumpEnable;
    private FgDumper mFgDump;
    private CurrentLogger mCurLog;
    private TshellLogger mTshLog;
    private PmiRegLogger mPmiLog;
    private QbgDumpLogger mQbgDump;

    /**
     * Toggles by the logger's own state, not by the check mark. refreshCurLog makes the two equal
     * when the list is first shown, and each click then flips both.
     */
    private void changeCurLog() {
        if(mCurLog.isRunning()) {
            mCurLog.stop();
        } else {
            mCurLog.start();
        }
    }

    /**
     * Takes the flag value from the row's check mark, which the list has already toggled when it
     * delivers the click in multiple-choice mode. If the row view is missing, the flag is turned
     * off.
     */
    private void changeDump() {
        boolean enable = false;
        if(mDumpCtv != null) {
            enable = mDumpCtv.isChecked();
        }
        SummaryUtils.setDumpTag(enable);
    }

    private void changeFgDump() {
        if(mFgDump.isEnabled()) {
            mFgDump.stop();
        } else {
            mFgDump.start();
        }
    }

    /**
     * Acts only while the row is checked, so a click that unchecks the row leaves the logger as it
     * is.
     */
    private void changePmiLog() {
        if(mPmiLogCtv != null && mPmiLogCtv.isChecked()) {
            if(mPmiLog.isRunning()) {
                mPmiLog.stop();
            } else {
                mPmiLog.start();
            }
        }
    }

    private void changeQbgDump() {
        if(mQbgDump.isRunning()) {
            mQbgDump.stop();
        } else {
            mQbgDump.start();
        }
    }

    private void changeQmiLog() {
        boolean enable = false;
        if(mQmiLogCtv != null) {
            enable = mQmiLogCtv.isChecked();
        }
        SummaryUtils.setQmiFwTag(enable);
    }

    private void changeTshLog() {
        if(mTshLog.isRunning()) {
            mTshLog.stop();
        } else {
            mTshLog.start();
        }
    }

    /**
     * Hides the rows so that random monkey input cannot toggle loggers. Rows that are not yet
     * cached are skipped.
     */
    private void disabledAllKey() {
        if(mQmiLogCtv != null) {
            mQmiLogCtv.setVisibility(View.GONE);
        }
        if(mFgDumpCtv != null) {
            mFgDumpCtv.setVisibility(View.GONE);
        }
        if(mCurLogCtv != null) {
            mCurLogCtv.setVisibility(View.GONE);
        }
        if(mTshLogCtv != null) {
            mTshLogCtv.setVisibility(View.GONE);
        }
        if(mPmiLogCtv != null) {
            mPmiLogCtv.setVisibility(View.GONE);
        }
        if(mQbgDumpCtv != null) {
            mQbgDumpCtv.setVisibility(View.GONE);
        }
        if(mDumpEnable && mDumpCtv != null) {
            mDumpCtv.setVisibility(View.GONE);
        }
    }

    /**
     * Position 2 must match the current_log row added in onCreate. Both the list's check state and
     * the cached row view are set so that they agree.
     */
    private void refreshCurLog() {
        boolean check = mCurLog.isRunning();
        VLog.d(TAG, "refreshCurLog check: " + check);
        mLv.setItemChecked(2, check);
        if(mCurLogCtv != null) {
            mCurLogCtv.setChecked(check);
        }
    }

    private void refreshDump() {
        boolean check = SummaryUtils.isDumpEnabled();
        VLog.d(TAG, "refreshDump check: " + check);
        mLv.setItemChecked(6, check);
        if(mDumpCtv != null) {
            mDumpCtv.setChecked(check);
        }
    }

    private void refreshFgDump() {
        boolean check = mFgDump.isEnabled();
        VLog.d(TAG, "refreshFgDump check: " + check);
        mLv.setItemChecked(1, check);
        if(mFgDumpCtv != null) {
            mFgDumpCtv.setChecked(check);
        }
    }

    private void refreshPmiLog() {
        boolean check = mPmiLog.isRunning();
        VLog.d(TAG, "refreshPmiLog check: " + check);
        if(mPmiLogCtv != null) {
            mPmiLogCtv.setChecked(check);
        }
    }

    private void refreshQbgDump() {
        boolean check = mQbgDump.isRunning();
        VLog.d(TAG, "refreshQbgDump check: " + check);
        mLv.setItemChecked(5, check);
        if(mQbgDumpCtv != null) {
            mQbgDumpCtv.setChecked(check);
        }
    }

    private void refreshQmiLog() {
        boolean check = SummaryUtils.isQmiFwDebug();
        VLog.d(TAG, "refreshQmiLog check: " + check);
        mLv.setItemChecked(0, check);
        if(mQmiLogCtv != null) {
            mQmiLogCtv.setChecked(check);
        }
    }

    private void refreshTshLog() {
        boolean check = mTshLog.isRunning();
        VLog.d(TAG, "refreshTshLog check: " + check);
        mLv.setItemChecked(3, check);
        if(mTshLogCtv != null) {
            mTshLogCtv.setChecked(check);
        }
    }

    /**
     * Refreshes every row. The dump row is refreshed only when it exists, because position 6 has
     * no row otherwise.
     */
    private void refreshView() {
        refreshQmiLog();
        refreshFgDump();
        refreshCurLog();
        refreshTshLog();
        refreshPmiLog();
        refreshQbgDump();
        if(mDumpEnable) {
            refreshDump();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        mFgDump = FgDumper.getInstance(mContext);
        mCurLog = CurrentLogger.getInstance(mContext);
        mTshLog = TshellLogger.getInstance(mContext);
        mPmiLog = PmiRegLogger.getInstance(mContext);
        mQbgDump = QbgDumpLogger.getInstance(mContext);
        // Decided once per creation. The dump row and every later check on mDumpEnable follow this
        // value.
        mDumpEnable = SummaryUtils.isAdbRoot();
        mItems = new ArrayList<String>();
        Resources res = getResources();
        mItems.add(res.getText(R.string.qmi_log).toString());
        mItems.add(res.getText(R.string.fg_dump).toString());
        mItems.add(res.getText(R.string.current_log).toString());
        mItems.add(res.getText(R.string.tshell_log).toString());
        mItems.add(res.getText(R.string.pmi_regs).toString());
        mItems.add(res.getText(R.string.qbg_dump).toString());
        if(mDumpEnable) {
            mItems.add(res.getText(R.string.dump).toString());
        }
        // The built-in multiple-choice row layout is a CheckedTextView, which the casts in the
        // posted task rely on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                 android.R.layout.simple_list_item_multiple_choice,
                 mItems);
        setListAdapter(adapter);
        mLv = getListView();
        //set multiple
        mLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        //set default
        mLv.post(new Runnable() {
            @Override
            public void run() {
            VLog.d(TAG, "---lv ChildCount = " + mLv.getChildCount());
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
            // Checked again here because the rows are cached only now. The onResume check runs
            // before they exist on first start.
            if (ActivityManager.isUserAMonkey()) {
                disabledAllKey();
            }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions follow the order of mItems. Position 6 arrives only when the dump row was
        // added.
        switch(position) {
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

    @Override
    public void onResume() {
        super.onResume();
        VLog.d(TAG, "FuelLog onResume.");
        // Hides rows on every resume during a monkey test. On the first resume the cached views
        // are still null, which is why the posted task in onCreate repeats this.
        boolean userAMonkey = ActivityManager.isUserAMonkey();
        if (userAMonkey) {
            VLog.d(TAG, "monkey test running: " + userAMonkey);
            disabledAllKey();
        }
    }
}
