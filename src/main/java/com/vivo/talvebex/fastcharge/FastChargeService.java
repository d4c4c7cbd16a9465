/*
 * Background service that, on Android 12 (API 31) and later, creates and starts a
 * FastChargeManager and feeds it screen, power, user-present, battery and a settings hide
 * broadcast through one FastChargeReceiver registered for the service's lifetime.
 */
package com.vivo.talvebex.fastcharge;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

public class FastChargeService extends Service {
    public FastChargeManager manager;
    private FastChargeReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        boolean noPrompt = PreferenceUtils.getBoolean(this, "fast_charge_temp_prompt", false, "systemValues");
        boolean balanceCharge = ChargeUtils.isBalanceCharge();
        LogUtils.log("FastChargeService", "noPrompt is " + noPrompt + " balanceCharge is " + balanceCharge);
        // Setup stops here when the stored flag is true, unless balance charging is on.
        if (noPrompt && !balanceCharge) {
            return;
        }
        // Below API 31 no manager or receiver is created; both early returns leave manager null
        // and skip super.onCreate.
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        this.manager = new FastChargeManager(this);
        this.manager.start();
        this.receiver = new FastChargeReceiver(this.manager);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.android.settings.fastCharge.hide");
        // ACTION_BATTERY_CHANGED is sticky, so registering can deliver the current battery state
        // to the receiver at once.
        registerReceiver(this.receiver, filter);
        super.onCreate();
        LogUtils.log("FastChargeService", "onCreate " + this);
    }

    @Override
    public void onDestroy() {
        // the receiver is only registered when onCreate got past its early returns
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        super.onDestroy();
        LogUtils.log("FastChargeService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log("FastChargeService", "onStartCommand, intent:" + intent + " this:" + this);
        return super.onStartCommand(intent, flags, startId);
    }
}
