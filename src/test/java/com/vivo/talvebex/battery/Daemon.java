package com.vivo.talvebex.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.SystemProperties;

import com.vivo.talvebex.Phone;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

/** The daemon's tests' share of the phone: boot with given properties, battery broadcasts, posted notifications. */
public final class Daemon {
    private Daemon() {
    }

    /** Sets up the phone with the given property name/value pairs and sticky battery state; then boot(). */
    public static void setUp(Intent battery, String... props) {
        Phone.setUp();
        EventTransferProxy.events.clear();
        for (int i = 0; i + 1 < props.length; i += 2) {
            SystemProperties.set(props[i], props[i + 1]);
        }
        Phone.app().sendStickyBroadcast(battery);
    }

    /** BOOT_COMPLETED through the manifest; gives the daemon it started. */
    public static BatteryDaemonService boot() {
        Phone.boot();
        return Phone.service(BatteryDaemonService.class);
    }

    /** ACTION_BATTERY_CHANGED as the system sends it (sticky), with level, plugged type and temperature (0.1 C). */
    public static Intent battery(int level, int plugged, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra("plugged", plugged).putExtra("temperature", temperature);
    }

    public static void changed(Intent battery) {
        Phone.app().sendStickyBroadcast(battery);
        Phone.idle();
    }

    public static void send(String action) {
        Phone.broadcast(new Intent(action));
    }

    public static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** Runs what is queued on the app's background HandlerThreads of that name, then the main looper. */
    public static void idle(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.isAlive() && threadName.equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        Phone.idle();
    }

    public static String text(int resId) {
        return Phone.app().getString(resId);
    }
}
