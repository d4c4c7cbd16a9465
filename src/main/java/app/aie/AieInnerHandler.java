/*
 * Keeps one scheduled (time, what) pair beside the Handler's own message queue. schedule only
 * records the pair and posts nothing, isMessageDue reports whether that what's time has passed,
 * and cancelMessage removes queued messages and clears the pair when the code matches.
 */
package app.aie;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.FuelLog2;

public class AieInnerHandler extends Handler {
    private long pendingTime = -1L;
    private int pendingWhat;

    public AieInnerHandler(Looper looper) {
        super(looper);
    }

    public void schedule(long time, int i) {
        this.pendingTime = time;
        this.pendingWhat = i;
    }

    public long getTime() {
        return pendingTime;
    }

    public boolean isMessageDue(int what) {
        // A time at or below zero means nothing is scheduled, and a non-matching what is never
        // due.
        if (what != pendingWhat || pendingTime <= 0) {
            return false;
        }
        FuelLog2.logDebug("AIEService_InnerHandler",
                "hasMessageTimeMeet mTime is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pendingTime)));
        return System.currentTimeMillis() >= pendingTime;
    }

    public void cancelMessage(int i) {
        removeMessages(i);
        if (i == pendingWhat) {
            pendingWhat = -1;
            pendingTime = -1;
        }
    }
}
