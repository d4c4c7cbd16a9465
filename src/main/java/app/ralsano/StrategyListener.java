/*
 * Callbacks a strategy uses to ask for a charge stop or resume, and to end itself.
 */
package app.ralsano;

public interface StrategyListener {
    default void onChargeStateChanged(boolean stopCharging, boolean reCharge, boolean immediately) {
    }

    void onStrategyStopped();
}
