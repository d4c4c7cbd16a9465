package com.vivo.talvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;
import com.vivo.tips.service.HelpGuideService;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The host's part, shared by the start and the tests: the phone's properties, vendor packages and daemon binder,
 *  broadcasts delivered through the manifest, and the services those start run as Android would run them. */
public final class Phone {
    public static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Services the app started in other packages (the vendor apps), in order. */
    public static final List<Intent> startedElsewhere = new ArrayList<>();
    private static int startId;
    private static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    private static Intent inFront;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Properties, vendor packages with the meta-data the app reads, and the vendor daemon's binder. */
    public static void setUp() {
        services.clear();
        startId = 0;
        startedElsewhere.clear();
        // A boot starts a new process: the values the app keeps in statics start over.
        app.util.CommonUtils.deviceType = null;
        app.util.FlipController.sIsInnerScreenOff = false;
        com.vivo.talvebex.battery.BatteryDaemonService.isCharging = false;
        com.vivo.talvebex.battery.BatteryDaemonService.sChargingState = false;
        SystemProperties.set("persist.vivo.vivo_daemon", "0");
        install("com.vivo.daemonService", 1, "vivo.daemon.charge.version", 1);
        install("com.iqoo.powersaving", 1, "vivo.powersave.charge.version", 1, "vivo.powersave.smart.charge.new", 1,
                "vivo.powersave.last.version", 1, "vivo.battery.tmp.version", 1);
        install("com.vivo.aiengine", 1, "smart_charge_version", 1);
        install("com.vivo.Tips", 11700, "sdk_support_guide_noti", true);
        Intent tips = new Intent(HelpGuideService.ACTION).setPackage("com.vivo.Tips");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(tips,
                new ComponentName("com.vivo.Tips", HelpGuideService.class.getName()),
                Robolectric.buildService(HelpGuideService.class).create().get().onBind(tips));
        install("com.bbk.SuperPowerSave", 1);
        // ServiceManager.addService is a no-op under Robolectric; this is how its shadow lists a service
        org.robolectric.shadows.ShadowServiceManager.addBinderService("vivo_daemon.service",
                android.os.IInterface.class, () -> new Binder());
        // the phone's storage, mounted with room to spare (4 GiB free)
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 20, 1 << 20);
        inFront = null;
        front(new ComponentName(app(), TalveBex.class));
    }

    /** The task list the phone reports: one running task, with this activity in front. */
    private static void front(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = top;
        task.topActivity = top;
        shadowOf((ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task));
    }

    /** Installs a package with integer or boolean meta-data given as name, value pairs. */
    public static void install(String pkg, int versionCode, Object... meta) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = String.valueOf(versionCode);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = new Bundle();
        for (int i = 0; i + 1 < meta.length; i += 2) {
            if (meta[i + 1] instanceof Boolean) {
                pi.applicationInfo.metaData.putBoolean((String) meta[i], (Boolean) meta[i + 1]);
            } else {
                pi.applicationInfo.metaData.putInt((String) meta[i], (Integer) meta[i + 1]);
            }
        }
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /** Sends a broadcast as the system would, runs the main looper and the services it started. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    public static void boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    public static void secretCode(String code) {
        Intent intent = new Intent("android.provider.Telephony.VIVO_SECRET_CODE",
                Uri.parse("android_vivo_sec_code://" + code));
        // Robolectric registers manifest receivers by their actions only, so an intent with data misses them:
        // hand it to the receivers the package manager resolves from the manifest filters, as Android does.
        for (ResolveInfo ri : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app(), intent);
            } catch (ReflectiveOperationException e) {
                System.out.println("not built yet: " + ri.activityInfo.name);
            }
        }
        broadcast(intent);
    }

    /** Runs the main looper, then creates and starts each service the app asked for, until none is left. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // the newest activity started comes to the front (one with no component: the home screen)
        Intent started = shadowOf(app()).peekNextStartedActivity();
        if (started != null && started != inFront) {
            inFront = started;
            front(started.getComponent() != null ? started.getComponent() : HOME);
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
                startedElsewhere.add(intent);
                continue;
            }
            ServiceController<? extends Service> c = services.get(cn.getClassName());
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), intent);
                    c.create();
                    services.put(cn.getClassName(), c);
                }
                c.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + cn.getClassName());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Stops every running service as Android would at shutdown. */
    public static void shutdown() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    /** Runs the main looper, the services started, and the app's monitor threads until all are idle. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            idle();
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
                    try {
                        shadowOf(l).idle();
                    } catch (IllegalStateException quit) {
                        // the thread ended its looper meanwhile
                    }
                }
            }
        }
    }

    /** A device file's text, trimmed; null when it is missing. */
    public static String read(String path) throws Exception {
        File f = new File(path);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    public static void write(String path, String value) throws Exception {
        Files.write(Paths.get(path), value.getBytes(StandardCharsets.UTF_8));
    }
}
