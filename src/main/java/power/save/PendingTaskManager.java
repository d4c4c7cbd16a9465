/*
 * Schedules one delayed message to a Handler with an exact wake-up alarm, and can cancel it. A
 * single AlarmTask listener is reused, so at most one task is pending, and each scheduleTask call
 * stores the latest handler and message code in it.
 */
package power.save;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;

import java.util.Calendar;

import vivo.util.VLog;

public class PendingTaskManager {
    private final AlarmTask listener = new AlarmTask();
    private Context context;

    public PendingTaskManager(Context context) {
        this.context = context;
    }

    /**
     * The token is not used; the shared listener's alarm is cancelled whatever is passed.
     */
    public void cancelTask(Object token) {
        AlarmManager am = (AlarmManager)context.getSystemService("alarm");
        am.cancel(listener);
    }

    public void scheduleTask(Handler handler, int what, long delay) {
        AlarmManager am  = (AlarmManager)context.getSystemService("alarm");
        listener.setHandler(handler);
        listener.setWhat(what);
        // RTC_WAKEUP fires at the current wall-clock time plus delay. The listener runs on the
        // given handler and then posts the message code to that same handler.
        am.setExact(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + delay,
                "PendingTaskManager", listener, handler);
    }

    private static final class AlarmTask
            implements AlarmManager.OnAlarmListener {
        private Handler handler;
        private int what;

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public void setWhat(int what) {
            this.what = what;
        }

        @Override
        public void onAlarm() {
            if (handler != null) {
                VLog.d("PendingTaskManager", "onAlarm called what is " + what);
                handler.sendEmptyMessage(what);
            }
        }
    }
}
