package com.vivo.talvebex;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start on its host (Robolectric): boots the phone, opens the launcher and prints its rows and the log.
 *  It asserts nothing; it is not a test. Run: stubs/device/run mvn -q test-compile exec:exec@start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Phone.setUp();
        // the phone's charging features, so that the daemon builds its sub-services as on a phone that has them
        android.os.SystemProperties.set("ro.vivo.rom.version", "rom_14.0");
        android.os.SystemProperties.set("persist.vivo.wireless_charge_support", "true");
        android.os.SystemProperties.set("persist.vivo.equalizing_charge_support", "1");
        android.os.SystemProperties.set("persist.vivo.ai_charge_support", "1");
        System.out.println("== BOOT_COMPLETED");
        Phone.boot();
        System.out.println("== running services: " + Phone.services.keySet());
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        String name = launch == null ? null : launch.getComponent().getClassName();
        System.out.println("== launcher " + name);
        if (name == null) {
            return;
        }
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("not built yet: " + name);
            return;
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, launch).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter rows = list == null ? null : list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println("row " + i + ": " + rows.getItem(i));
        }
        Phone.shutdown();
    }
}
