/*
 * Turns a predicted charge time into notifications, posted through the handler given at
 * construction. handleAieTimePrompt counts, at most once per calendar day, the days on which the
 * time falls between midnight and 7:00, and shows the open prompt on a spaced schedule of those
 * days. The counting runs on BackgroundExecutor and the posting goes back to the handler.
 * showSmartChargingNotification posts or cancels the continue notification that carries the
 * formatted time. A single stored Runnable is posted by run() 300 ms later and then cleared.
 */
package app.aie;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.core.ResourceIds;

import app.aitime.DateUtil;
import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.Logger;
import app.report.NotificationHelper;
import app.report.PrefsHelper;

import vivo.util.VLog;

public class PendingNotification implements Runnable {
    private final Context context;
    private final Handler handler;
    /**
     * Slot for one deferred action, filled by setPendingRunnable and emptied by run().
     */
    private Runnable pendingRunnable;

    public PendingNotification(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Non-positive times are ignored. Otherwise the time must fall in the midnight-to-7:00 window
     * of today or tomorrow, and the night guide must not be suppressed, before any day is counted.
     */
    public void handleAieTimePrompt(long mAIResultTime) {
        if (mAIResultTime <= 0) {
            Logger.debug("AIEService_PendingNotification", "handleAieTimePrompt invalid");
            return;
        }
        String today = DateUtil.today();
        String tomorrow = DateUtil.tomorrow();
        // The window bounds are date strings from DateUtil plus fixed clock times, checked against
        // the time for both today and tomorrow.
        boolean isBetweenAM7 = DateUtil.isInRange(mAIResultTime, today + " 00:00:00", today + " 07:00:00")
                || DateUtil.isInRange(mAIResultTime, tomorrow + " 00:00:00", tomorrow + " 07:00:00");
        Logger.debug("AIEService_PendingNotification", String.format("smart charge AI time:%s, time between 4am to 7am:%s", Long.valueOf(mAIResultTime), Boolean.valueOf(isBetweenAM7)));
        if (isBetweenAM7 && !ChargeSettings.isNightGuideSuppressed()) {
            // This check runs without the lock and skips queuing background work when today is
            // already stored as counted.
            String existDate = PrefsHelper.getString(this.context, "night_guide_date", "0", "AIEService");
            Logger.debug("AIEService_PendingNotification", String.format("today:%s, existDate:%s", today, existDate));
            if (!today.equals(existDate)) {
                BackgroundExecutor.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int daysPlugged;
                        // Checked again under the lock, so two prompts queued on one day count it once.
                        synchronized (PendingNotification.class) {
                            if (today.equals(PrefsHelper.getString(PendingNotification.this.context, "night_guide_date", "0", "AIEService"))) {
                                return;
                            }
                            // The day counter is read, incremented and stored together with
                            // today's date inside the lock, so one calendar day adds exactly one.
                            daysPlugged = PrefsHelper.getInt(PendingNotification.this.context, "night_plug_times", 0, "AIEService") + 1;
                            Logger.debug("AIEService_PendingNotification", "day of been plugged:" + daysPlugged);
                            PrefsHelper.putString(PendingNotification.this.context, "night_guide_date", today, "AIEService");
                            PrefsHelper.putInt(PendingNotification.this.context, "night_plug_times", daysPlugged, "AIEService");
                        }
                        // The prompt shows on days 1, 2, 4 and 7, then every sixth day after 7:
                        // 13, 19, 25 and so on. For example, day 10 gives (10-7)%6 = 3, so no
                        // prompt.
                        if (daysPlugged == 1 || daysPlugged == 2 || daysPlugged == 4 || daysPlugged == 7 || (daysPlugged - 7) % 6 == 0) {
                            // The counting ran on the executor thread, so the notification is
                            // posted back through the handler.
                            PendingNotification.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationHelper.postOpenNotification(PendingNotification.this.context, NotificationHelper.openNotificationId, "com.iqoo.powersaving.ralsaNo.v2.open", PendingNotification.this.context.getString(ResourceIds.battery_open_smart_charge_action), PendingNotification.this.context.getString(ResourceIds.battery_open_smart_charge_title), PendingNotification.this.context.getString(ResourceIds.battery_open_smart_charge_detail), null);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Lets callers check whether run() would post anything.
     */
    public boolean hasPendingRunnable() {
        return this.pendingRunnable != null;
    }

    public void setPendingRunnable(Runnable runnable) {
        this.pendingRunnable = runnable;
    }

    /**
     * With show false, this only cancels the continue notification. With show true, it posts
     * nothing for a time already past or outside the midnight-to-7:00 windows of today and
     * tomorrow.
     */
    public void showSmartChargingNotification(boolean show, long mAIResultTime) {
        if (show) {
            if (mAIResultTime < System.currentTimeMillis()) {
                return;
            }

            String today = DateUtil.today();
            String tomorrow = DateUtil.tomorrow();
            boolean timeBetween = DateUtil.isInRange(mAIResultTime, today + " 00:00:00", today + " 07:00:00")
                    || DateUtil.isInRange(mAIResultTime, tomorrow + " 00:00:00", tomorrow + " 07:00:00");

            VLog.d("AIEService_PendingNotification", "showSmartChargingNotification mAIResultTime: " + mAIResultTime + " timeBetween is " + timeBetween);
            if (timeBetween) {
                int hourOfDay = DateUtil.getHourOfDay(mAIResultTime);
                String time = DateUtil.formatTime12h(mAIResultTime);
                // The AM or PM template is chosen by the 24-hour hour of the predicted time and
                // wraps the 12-hour formatted time.
                if (hourOfDay < 12) {
                    time = String.format(this.context.getString(ResourceIds.battery_charging_am), time);
                } else {
                    time = String.format(this.context.getString(ResourceIds.battery_charging_pm), time);
                }
                Bundle bundle = new Bundle();
                // The predicted time is attached under the extras key, so a handler of the
                // notification action can read it back.
                bundle.putLong("com.iqoo.powersaving.ralsaNo.v2.extras", mAIResultTime);
                // The number is formatted in as a marker and then swapped for the percentage text.
                int maxPercentage80 = 4097;
                String continueTip = String.format(this.context.getString(ResourceIds.battery_complete_charging_time_reminder), time, Integer.valueOf(maxPercentage80)).replace(String.valueOf(maxPercentage80), "80%");
                String continueAction = "com.iqoo.powersaving.ralsaNo.v2.continue";
                NotificationHelper.postContinueNotification(this.context, NotificationHelper.continueNotificationId, continueAction, this.context.getString(ResourceIds.battery_smart_prompt_charge_action), this.context.getString(ResourceIds.battery_open_smart_charge_title), continueTip, bundle);
            }
        } else {
            NotificationHelper.cancel(this.context, NotificationHelper.continueNotificationId);
        }
    }

    @Override
    public void run() {
        // The runnable is read into a local, posted with a 300 ms delay, then the slot is cleared
        // so the same runnable is not posted again. With an empty slot nothing happens.
        Runnable runnable = this.pendingRunnable;
        if (runnable != null) {
            Logger.debug("AIEService_PendingNotification", "run");
            this.handler.postDelayed(runnable, 300L);
            this.pendingRunnable = null;
        }
    }
}
