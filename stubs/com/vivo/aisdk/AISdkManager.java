/*
 * Stand-in for the vendor AI SDK's entry point (com.vivo.aisdk.AISdkManager), which binds the app to the
 * phone's AI engine (package com.vivo.aiengine, the engine that learns the user's charging habits).
 * init() checks what it was given and whether the engine is installed, then calls back the result
 * (200 = ready) on the main thread; useAwareness() hands out the engine's AwarenessFrame while bound.
 * setHabits() is the call a test or the start uses to tell the engine what it has learned.
 */
package com.vivo.aisdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.model.ApiStat;

public class AISdkManager {
    public static final String ENGINE_PACKAGE = "com.vivo.aiengine";
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_BAD_PARAMS = 400;
    public static final int CODE_ENGINE_MISSING = 404;

    private static AwarenessFrame frame;

    private AISdkManager() {
    }

    /** What the engine has learned: the usual unplug time (epoch ms of one occurrence, -1 none) and
     *  whether this user habitually leaves the phone charging long. */
    public static void setHabits(long predictedUnplugTime, boolean longCharge) {
        AwarenessFrame.learn(predictedUnplugTime, longCharge);
    }

    /** The awareness frame while the SDK is bound, else null. */
    public static synchronized Object useAwareness() {
        return frame;
    }

    public static synchronized void destroy() {
        if (frame == null) {
            throw new IllegalStateException("AISdkManager not initialized");
        }
        frame = null;
    }

    private static synchronized void bind(boolean ok) {
        frame = ok ? new AwarenessFrame() : null;
    }

    public static class Builder {
        private Context context;
        private String userId;
        private AISdkApiCallback callback;
        private Application application;
        private String appId;
        private boolean stat;
        private boolean apiStatEnable;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder callback(AISdkApiCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder stat(boolean stat) {
            this.stat = stat;
            return this;
        }

        public Builder apiStatEnable(boolean apiStatEnable) {
            this.apiStatEnable = apiStatEnable;
            return this;
        }

        /** Starts binding; the result arrives later through the callback on the main thread. */
        public Builder init() {
            if (context == null || callback == null) {
                throw new IllegalArgumentException("context and callback are required");
            }
            final long start = SystemClock.uptimeMillis();
            final int code;
            final String message;
            if (appId == null || appId.isEmpty() || userId == null || userId.isEmpty()) {
                code = CODE_BAD_PARAMS;
                message = "appId and userId are required";
            } else if (!engineInstalled(context)) {
                code = CODE_ENGINE_MISSING;
                message = "AI engine " + ENGINE_PACKAGE + " not installed";
            } else {
                code = CODE_SUCCESS;
                message = "success";
            }
            final AISdkApiCallback cb = callback;
            new Handler(Looper.getMainLooper()).post(() -> {
                bind(code == CODE_SUCCESS);
                cb.onAiResult(code, message, 0, apiStatEnable ? new ApiStat(start, SystemClock.uptimeMillis() - start) : null);
            });
            return this;
        }

        private static boolean engineInstalled(Context context) {
            try {
                context.getPackageManager().getPackageInfo(ENGINE_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
