/*
 * Callbacks that RalsaNoService forwards to the active charge strategy. The five hooks with
 * default bodies are optional; the others must be implemented.
 */
package app.ralsano;

import android.content.Intent;

import org.json.JSONObject;

public interface ChargeStrategy {

    void onRequestAieResult(JSONObject jsonObject);

    default void onRalsaNoOpen() {

    }

    default void onAlarmChanged() {

    }

    default void onTimeTick() {

    }

    default void onRalsaNoRestart() {

    }

    default void onRalsaNoContinue() {

    }

    void onScreenOn();

    void onSettingsChanged();

    void onBatteryChanged(Intent intent);

    void onUserPresent();

    void onPowerDisconnected(Intent intent);

    void onPluggedChanged(boolean plugged);
}
