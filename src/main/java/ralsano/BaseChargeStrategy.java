/*
 * Holds the context, listener and plug state that every strategy shares, and gives onStop, onPause
 * and onResume empty bodies so a subclass overrides only what it needs. setPlugged stores the plug
 * state that the service pushes in, and notifyStop asks the listener to drop the strategy.
 */
package ralsano;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 充电策略基类，定义每个充电策略的公共依赖
 */

public abstract class BaseChargeStrategy implements ChargeStrategy {

    protected final Context context;
    protected final ChargeStateListener listener;
    protected boolean plugged;

    public BaseChargeStrategy(@NonNull Context context, @NonNull ChargeStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setPlugged(boolean pluggedIn) {
        this.plugged = pluggedIn;
    }

    /**
     * 策略停止，回调给SmartChargeService移除策略
     */
    public void notifyStop() {
        listener.onStopCharge();
    }
}
