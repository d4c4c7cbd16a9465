package common;

import android.content.Intent;

/**
 * Names the broadcast actions a sub-service wants; the daemon hands each matching broadcast to
 * onReceive.
 */
public interface AwarenessCallback {
    String[] getActions();

    void onReceive(Intent intent);
}
