/*
 * Wraps an Intent so that reading its action or extras never throws: any exception is caught, its
 * message goes to FuelLog2.logError under TAG, and a fallback value is returned.
 */
package app.util;

import android.content.Intent;

public class IntentWrapper {

    private static final String TAG = "n";

    private final Intent intent;

    public IntentWrapper(Intent intent) {
        this.intent = intent;
    }

    public String getAction() {
        // The fallback here is the literal text "null", not a null reference, for example when the
        // wrapped intent itself is null.
        String action = "null";
        try {
            action = intent.getAction();
        } catch (Exception e) {
            FuelLog2.logError(TAG, e.getMessage());
        }
        return action;
    }

    public int getIntExtra(String key, int intValue) {

        // A caught exception yields -1; intValue is returned only when a readable intent lacks the
        // key.
        int res = -1;
        try {

            res = intent.getIntExtra(key, intValue);
        } catch (Exception e) {
            FuelLog2.logError(TAG, e.getMessage());
        }

        return res;
    }

    public String getStringExtra(String key) {
        String res = null;
        try {
            res = intent.getStringExtra(key);
        } catch (Exception e) {
            FuelLog2.logError(TAG, e.getMessage());
        }
        return res;
    }
}
