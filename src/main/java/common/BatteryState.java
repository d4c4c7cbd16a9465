package common;

import android.content.Intent;

/**
 * A sub-service of BatteryDaemonService: created, started and destroyed with the daemon.
 */
public interface BatteryState {
    void onServiceCreate();

    void onServiceDestroy();

    void onServiceStartCommand(Intent intent, int flags, int startId);
}
