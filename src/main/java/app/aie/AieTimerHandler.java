/*
 * Extends Handler with one remembered wall-clock time and message code, which callers set through
 * schedule and later query or clear. schedule only records the pair and queues nothing, so callers
 * post any message themselves. isMessageDue compares the recorded time with the current clock, and
 * cancelMessage removes queued messages and clears the record.
 */
package app.aie;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.report.Logger;

public class AieTimerHandler extends Handler {
    private long messageTime;
    private int messageWhat;

    public AieTimerHandler(Looper looper) {
        super(looper);
        this.messageTime = -1L;
    }

    public void schedule(long time, int what) {
        this.messageTime = time;
        this.messageWhat = what;
    }

    public long getScheduledTime() {
        return this.messageTime;
    }

    /**
     * Returns true only when the code matches the recorded one, a time above zero is recorded, and
     * the current wall clock has reached that time.
     */
    public boolean isMessageDue(int what) {
        if (what == this.messageWhat && this.messageTime > 0) {
            Logger.debug("AIEService_InnerHandler", "hasMessageTimeMeet mTime is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.messageTime)));
            return System.currentTimeMillis() >= this.messageTime;
        }
        return false;
    }

    /**
     * Queued messages for the code are always removed, but the record is reset to -1 only when the
     * code matches the recorded one.
     */
    public void cancelMessage(int what) {
        removeMessages(what);
        if (what == this.messageWhat) {
            this.messageTime = -1L;
            this.messageWhat = -1;
        }
    }
}
