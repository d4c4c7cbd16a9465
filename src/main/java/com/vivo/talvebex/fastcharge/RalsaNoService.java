/*
 * Service that builds a RalsaNoManager and routes power, battery, screen, alarm, a settings
 * continue action and per-minute time ticks to it through one RalsaNoReceiver registered in
 * onCreate and unregistered in onDestroy. Both ends of the lifecycle reset the charge-receiving
 * flag in ChargeUtils to false. On destroy it also clears the manager's static handler queue and
 * callback, which outlive any one service instance.
 */
package com.vivo.talvebex.fastcharge;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class RalsaNoService extends Service {

    private static final String TAG = "RalsaNoService";
    private RalsaNoReceiver ralsaNoBroadcastReceiver;

    /**
     * Read only when onCreate builds the filter, so changing it later does not add or remove the
     * three test actions until the service is created again.
     */
    public static boolean isTestMode = false;

    public RalsaNoManager manager;

    @Override
    public void onCreate() {
        LogUtils.log(TAG, "onCreate " + this);

        // 创建智能充电管理对象
        manager = new RalsaNoManager(this);

        ralsaNoBroadcastReceiver = new RalsaNoReceiver(manager);

        /* 1.确定需要接受的广播
         *
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED); // 开始充电

        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED); // 电量变化

        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED); // 断开充电

        intentFilter.addAction(Intent.ACTION_SCREEN_ON); // 屏幕点亮

        intentFilter.addAction("android.intent.action.ALARM_CHANGED"); // 闹钟变化

        intentFilter.addAction("com.android.settings.ralsaNo.v2.continue"); // 接受再次充电的广播

        if(isTestMode) {
            intentFilter.addAction("android.intent.action.smart_charge.test");
            intentFilter.addAction("android.intent.action.smart_charge.test.disconnect");
            intentFilter.addAction("android.intent.action.smart_charge.test.connect");
        }

        // ACTION_TIME_TICK reaches only receivers registered in code, which is why it sits in this
        // runtime filter.
        intentFilter.addAction(Intent.ACTION_TIME_TICK); // 每分钟的时间广播
        this.registerReceiver(ralsaNoBroadcastReceiver, intentFilter);
        LogUtils.log(TAG, "onCreate : registerReceiver ralsaNoBroadcastReceiver!");

        // 先把正在接受充电数据的flag关掉
        ChargeUtils.setChargeReceiving(this,  false);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // 关闭handler中的任务
        if(RalsaNoManager.handler != null) {
            // handler and callback are static on RalsaNoManager and so outlive this instance.
            // Clearing them here stops queued work and detaches the callback before the service
            // goes away.
            RalsaNoManager.handler.removeCallbacksAndMessages(null);
        }

        // 解绑callback的引用
        if(RalsaNoManager.callback != null) {
            RalsaNoManager.callback.setCallback(null);
        }

        // 关闭正在接受充电数据的flag
        ChargeUtils.setChargeReceiving(this,  false);

        // 注销广播
        unregisterReceiver(ralsaNoBroadcastReceiver);

        super.onDestroy();
        LogUtils.log(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log(TAG, "onStartCommand, intent:" + intent + " this:" + this);
        // Returns the default start mode from Service unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }
}
