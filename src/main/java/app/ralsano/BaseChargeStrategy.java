/*
 * Shared base for charge strategies. It keeps the context and the listener that reports back to
 * the owning service, and records the plugged state pushed through onPluggedChanged for subclasses
 * to read. Its screen, settings and user-present hooks do nothing.
 */
package app.ralsano;

import android.content.Context;

import androidx.annotation.NonNull;

public abstract class BaseChargeStrategy implements ChargeStrategy {
    protected final Context context;
    protected final StrategyListener listener;
    protected boolean plugged;

    public BaseChargeStrategy(@NonNull Context context, @NonNull StrategyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onUserPresent() {

    }

    @Override
    public void onPluggedChanged(boolean bool) {
        this.plugged = bool;
    }

    public void notifyStrategyStopped() {
        this.listener.onStrategyStopped();
    }
}
