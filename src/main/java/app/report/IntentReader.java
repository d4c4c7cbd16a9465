/*
 * Wraps an Intent so that each read catches any exception, logs it and returns a fallback instead
 * of throwing.
 */
package app.report;

import android.content.Intent;

public class IntentReader {

    private static final String TAG = "j";
    private final Intent intent;

    public IntentReader(Intent i) {
        this.intent = i;
    }

    public String getAction() {
        try {
            return this.intent.getAction();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            // The fallback is the four-letter text "null", not a null reference.
            return "null";
        }
    }

    public int getIntExtra(String name, int defaultValue) {
        try {
            return this.intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            // Returns -1 on failure, not the caller's defaultValue.
            return -1;
        }
    }

    public String getStringExtra(String name) {
        try {
            return this.intent.getStringExtra(name);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }
}
