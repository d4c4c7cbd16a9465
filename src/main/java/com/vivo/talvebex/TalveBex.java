/*
 * Presents a menu of battery and charging tools as a list and dispatches each tap by its row
 * position. onCreate fills mItems from string resources in a fixed order. It appends a config-load
 * row only when the fuel key is "1" or the stored parameter manual_config_available is 1.
 * onListItemClick maps positions 0 to 11 onto that same order. Each row either starts a singleton
 * window or loop obtained with getInstance, launches an activity, or runs the config load through
 * the shared IoSummary instance.
 */
package com.vivo.talvebex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.vivo.talvebex.fuelrecord.FuelRecord;
import com.vivo.talvebex.test.BatteryCurrentInfo;
import com.vivo.talvebex.test.BigdataTest;
import com.vivo.talvebex.test.ChargerSwitch;
import com.vivo.talvebex.test.ChargingLoop;
import com.vivo.talvebex.test.FuelLog;
import com.vivo.talvebex.test.InfoFloatWindow;
import com.vivo.talvebex.test.JunctionTempWindow;
import com.vivo.talvebex.test.NodeCheckActivity;
import com.vivo.talvebex.test.TopInfoView;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

public class TalveBex extends ListActivity {

    private static final String TAG = "TalveBex";
    /**
     * The singletons and most intents receive this application context, not the activity. Because
     * it has no task of its own, activities started from it need FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;
    /**
     * Row labels whose index is the position onListItemClick switches on, so adding, removing or
     * reordering an entry here must be mirrored in the switch cases.
     */
    private List<String> mItems;
    /**
     * Shared IoSummary instance, fetched once in onCreate and used both to decide whether the
     * config-load row is shown and to perform that load.
     */
    private IoSummary configStore;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        VLog.d(TAG, "check");

        mContext = getApplicationContext();

        configStore = IoSummary.getInstance(mContext);

        mItems = new ArrayList<String>();

        Resources res = getResources();
        String key;
        // Order matters: these eleven rows always occupy positions 0 to 10.
        mItems.add(res.getText(R.string.info).toString());
        mItems.add(res.getText(R.string.top_info).toString());
        mItems.add(res.getText(R.string.set_current).toString());
        mItems.add(res.getText(R.string.fuel_record).toString());
        mItems.add(res.getText(R.string.charger_switch).toString());
        mItems.add(res.getText(R.string.charging_loop).toString());
        mItems.add(res.getText(R.string.junct_temp).toString());
        mItems.add(res.getText(R.string.battery_current_code).toString());
        mItems.add(res.getText(R.string.fuel_log_code).toString());
        mItems.add(res.getText(R.string.bigdata_test).toString());
        mItems.add(res.getText(R.string.node_check).toString());

        // The config load entry is only offered when enabled by key or parameter
        key = SummaryUtils.getFuelKey();
        // With either condition true the list has twelve rows and position 11 becomes reachable;
        // otherwise case 11 can never be clicked.
        if (key.equals("1") || configStore.getParam("manual_config_available") == 1) {
            mItems.add(res.getText(R.string.config_load).toString());
        }

        // simple_list_item_1 shows each string as a single text row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, mItems);

        setListAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Each case number is the index of the label added in onCreate, e.g. tapping the fourth
        // row (position 3) opens FuelRecord.
        switch (position) {
            case 0:
                VLog.d(TAG, "Start FuelInfo.");

                // Window tools are singletons: getInstance returns the shared object and start()
                // shows it, so no activity is launched.
                InfoFloatWindow fuelInfo = InfoFloatWindow.getInstance(mContext);
                fuelInfo.start();

                break;
            case 1:
                VLog.d(TAG, "Start TopInfo.");

                TopInfoView topInfo = TopInfoView.getInstance(mContext);
                topInfo.start();

                break;
            case 2:
                VLog.d(TAG, "Start SetCurrent.");

                Intent current = new Intent(Intent.ACTION_MAIN);
                current.setClass(mContext, SetCurrent.class);
                // Activity launches in cases 2, 3, 8 and 9 all set FLAG_ACTIVITY_NEW_TASK.
                current.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(current);

                break;
            case 3:
                VLog.d(TAG, "Start FuelRecord.");

                Intent record = new Intent(Intent.ACTION_MAIN);
                record.setClass(mContext, FuelRecord.class);
                record.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(record);

                break;
            case 4:
                VLog.d(TAG, "Start ChargerSwitch.");

                ChargerSwitch chargerswitch = ChargerSwitch.getInstance(mContext);
                chargerswitch.start();

                break;
            case 5:
                VLog.d(TAG, "Start ChargingLoop.");

                ChargingLoop chargingloop = ChargingLoop.getInstance(mContext);
                // ChargingLoop is started with startLoop rather than start.
                chargingloop.startLoop();

                break;
            case 6:
                VLog.d(TAG, "Start JunctionTemperature.");

                JunctionTempWindow junct_temp = JunctionTempWindow.getInstance(mContext);
                junct_temp.start();

                break;
            case 7:
                VLog.d(TAG, "Start BatteryCurrentInfo.");

                // The builder takes the activity rather than mContext because a dialog needs an
                // activity window to attach to.
                AlertDialog.Builder batteryCurrentTip = new AlertDialog.Builder(this);

                batteryCurrentTip.setTitle("提示");
                // The message warns not to open this floating window while measuring power drain
                // or charging time, since it affects the results. The window is created only from
                // the positive button, and the negative button just dismisses.
                batteryCurrentTip.setMessage("测试耗电和充电时长时请勿开启此悬浮窗，否则会对结果产生影响！！！");
                //设置确定按钮的点击事件
                batteryCurrentTip.setPositiveButton("确定未在进行测试", (dialog, which) -> {
                    //创建电流信息悬浮窗
                    BatteryCurrentInfo.getInstance(mContext).start();
                });
                //设置取消按钮的点击事件
                batteryCurrentTip.setNegativeButton("取消", (dialog, which) -> {
                });
                //创建AlertDialog对象
                AlertDialog alertDialog = batteryCurrentTip.create();
                //显示对话框
                alertDialog.show();

                break;
            case 8:
                Intent fuelLog = new Intent(Intent.ACTION_MAIN);
                fuelLog.setClass(mContext, FuelLog.class);
                fuelLog.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
                // Started through the application context, which is why the new-task flag is
                // required here.
                mContext.startActivity(fuelLog);
                break;
            case 9:
                VLog.d(TAG, "Start bigdata test.");

                Intent bigdata = new Intent(Intent.ACTION_MAIN);
                bigdata.setClass(mContext, BigdataTest.class);
                bigdata.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(bigdata);

                break;
            case 10:
                VLog.d(TAG, "Start node check.");
                // Unlike the other launches, this intent uses the activity itself and sets no
                // flags, so NodeCheckActivity opens in the current task.
                Intent intent = new Intent(TalveBex.this, NodeCheckActivity.class);
                startActivity(intent);
                break;
            case 11:
                VLog.d(TAG, "Config load.");
                String path = configStore.getNodePath("fex_custom");
                // Writes 7083 to the fex_custom node before parsing and again after the parse.
                // When the file is missing, only this first write happens and a not-found toast is
                // shown.
                configStore.appendToFile(path, "7083");

                if (configStore.fileExists("/sdcard/talvebex_uc.xml")) {
                    // The first argument is null; parsing reads the fixed sdcard path checked just
                    // above.
                    configStore.parseCustomConfig(null, "/sdcard/talvebex_uc.xml");
                    configStore.appendToFile(path, "7083");
                    Toast.makeText(this, "Configuration is complete", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "/sdcard/talvebex_uc.xml not found!!!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
