/*
 * Builds the two smart-charging notifications for an AI-predicted charge time that falls between
 * 00:00 and 07:00 today or tomorrow. handleAieTimePrompt counts distinct days with such a
 * prediction in shared preferences on the shared executor, then posts the suggestion notification
 * to the handler on a fixed cadence of days. showSmartChargingNotification shows or cancels an
 * ongoing notification with the predicted time. Separately, one pending Runnable can be held; when
 * this object is run, that task is posted to the handler 300 ms later and dropped.
 */
package app.aie;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import common.BatteryStrings;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.PrefManager;
import battery.ralsano.DateUtil;

import vivo.util.VLog;

public class AiePendingNotification implements Runnable {
    private final Context context;
    private final Handler handler;

    private Runnable pendingTask;

    public AiePendingNotification(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Zero or negative times are logged and ignored. Otherwise the time is compared against
     * date-time strings built from today's and tomorrow's dates.
     */
    public void handleAieTimePrompt(long time) {
        if (time <= 0) {
            FuelLog2.logDebug("AIEService_PendingNotification", "handleAieTimePrompt invalid");
            return;
        }

        String todayDate = DateUtil.todayDate();
        String tomorrowDate = DateUtil.tomorrowDate();

        boolean inSevenAm = DateUtil.isTimeInRange(time,
                todayDate + " 00:00:00",
                todayDate + " 07:00:00");

        boolean inSevenAm2 = DateUtil.isTimeInRange(time,
                tomorrowDate + " 00:00:00",
                tomorrowDate + " 07:00:00");

        boolean timeBetweenSevenAm = inSevenAm || inSevenAm2;
        FuelLog2.logDebug("AIEService_PendingNotification", String.format(
                "smart charge AI time:%s, time between 4am to 7am:%s", time, timeBetweenSevenAm));
        if (!timeBetweenSevenAm) return;

        // While the high-temperature stop-at-80 setting is on, no prompt is counted or sent.
        if (BatteryChargeUtils.isHighTempStopAt80Enabled()) return;

        CommonUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                int plugTimes;
                // The class-wide lock makes the read, compare and write of the date and counter
                // one step, so two prompts on the same day from any instance count that day once.
                synchronized (AiePendingNotification.class) {
                    String currentDate = PrefManager.getString(context, "night_guide_date", "0", "AIEService");
                    FuelLog2.logDebug("AIEService_PendingNotification", String.format(
                            "today:%s, existDate:%s", todayDate, currentDate));
                    // Only the first call on a given date gets past this check; later calls that
                    // day return before counting.
                    if (todayDate.equals(currentDate)) return;

                    plugTimes = PrefManager.getInt(context, "night_plug_times", 0, "AIEService");
                    plugTimes += 1;
                    FuelLog2.logDebug("AIEService_PendingNotification", "day of been plugged:" + plugTimes);

                    // 记录插线天数和日期
                    PrefManager.putString2(context, "night_guide_date", todayDate, "AIEService");
                    PrefManager.putInt2(context, "night_plug_times", plugTimes, "AIEService");
                }

                // 推送日：第1、2、4、7天，之后每隔6天
                if (plugTimes != 1 && plugTimes != 2 && plugTimes != 4 && plugTimes != 7
                        && (plugTimes - 7) % 6 != 0) {
                    return;
                }

                // The preference work stays on the executor, and only the notification itself is
                // sent from the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 发送推送
                        NotificationUtils.sendNotificationOverlay(context,
                                NotificationUtils.notificationIdQuaternary,
                                "com.iqoo.powersaving.ralsaNo.v2.open",
                                context.getString(BatteryStrings.battery_open_smart_charge_action),
                                context.getString(BatteryStrings.battery_open_smart_suggest_title),
                                context.getString(BatteryStrings.battery_open_smart_suggest_content),
                                null);
                    }
                });
            }
        });
    }

    public boolean hasPendingTask() {
        return pendingTask != null;
    }

    /**
     * Replaces any task not yet run, so run posts only the latest one.
     */
    public void setPendingTask(Runnable runnable) {
        pendingTask = runnable;
    }

    public void showSmartChargingNotification(boolean show, long time) {
        if (show) {
            // A time already in the past shows nothing and leaves any existing notification in
            // place.
            if (time < System.currentTimeMillis()) return;

            String todayDate = DateUtil.todayDate();
            String tomorrowDate = DateUtil.tomorrowDate();

            boolean inSevenAm = DateUtil.isTimeInRange(time,
                    todayDate + " 00:00:00",
                    todayDate + " 07:00:00");

            boolean inSevenAm2 = DateUtil.isTimeInRange(time,
                    tomorrowDate + " 00:00:00",
                    tomorrowDate + " 07:00:00");

            boolean timeBetweenSevenAm = inSevenAm || inSevenAm2;
            VLog.d("AIEService_PendingNotification", "showSmartChargingNotification mAIResultTime: "
                    + time + " timeBetween is " + timeBetweenSevenAm);
            if (!timeBetweenSevenAm) return;

            int hourByTimeStamp = DateUtil.getHourOfDay(time);
            String timeStamp = DateUtil.formatTime12h(time);
            // Picks the AM or PM template by the hour of the time. For example, 06:30 gives hour
            // 6, below 12, so the AM string is filled with the 12-hour text.
            String s = hourByTimeStamp < 12 ?
                    String.format(context.getString(BatteryStrings.battery_charging_am), timeStamp) :
                    String.format(context.getString(BatteryStrings.battery_charging_pm), timeStamp);

            Bundle bundle = new Bundle();
            // The predicted time travels with the notification under the extras key, for whatever
            // handles its action.
            bundle.putLong("com.iqoo.powersaving.ralsaNo.v2.extras", time);
            // The summary is filled with a fixed "80%" and the formatted time string.
            String content = context.getString(BatteryStrings.battery_smart_charge_notify_summary,
                    String.format("%d%%", 80), s);
            NotificationUtils.sendOngoingNotification(context,
                    NotificationUtils.notificationIdQuinary,
                    "com.iqoo.powersaving.ralsaNo.v2.continue",
                    context.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                    context.getString(CommonUtils.chooseValue(
                            BatteryStrings.battery_smart_charge_title,
                            BatteryStrings.battery_smart_charge_behav_charge_title)),
                    content,
                    bundle);
        } else {
            // show false cancels the notification whatever the time.
            NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary);
        }
    }

    @Override
    public void run() {
        if (pendingTask != null) {
            FuelLog2.logDebug("AIEService_PendingNotification", "run");
            // Posted with a 300 ms delay and then cleared, so each task set through setPendingTask
            // runs at most once.
            handler.postDelayed(pendingTask, 300);
            pendingTask = null;
        }
    }
}
