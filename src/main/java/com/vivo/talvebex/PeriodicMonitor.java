/*
 * Runs a repeating tick on a private HandlerThread and hands each tick, plus any data posted from
 * other threads, to onData. start creates the thread and sends the first tick at once. Each tick
 * then reschedules itself intervalMs later and calls onThreshold after every maxCount + 1 ticks.
 * stop removes pending messages, quits the looper and drops the handler, so postData and
 * scheduleTick are meant to be called only between start and stop.
 */
package com.vivo.talvebex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import vivo.util.VLog;

public class PeriodicMonitor implements MessageListener {

    private MonitorHandler handler;
    private Context context;
    private int count;
    private boolean running;
    private long intervalMs;
    private String tag;
    private int maxCount;

    public PeriodicMonitor(Context context, String tag, int maxCount, long intervalMs) {
        this.context = context;
        this.maxCount = maxCount;
        this.count = 0;
        this.intervalMs = intervalMs;
        this.tag = tag;
        this.running = false;
    }

    @Override
    public void onIntentReceived(String action, Intent intent) {

    }

    public boolean getRunning() {
        return running;
    }

    /**
     * Runs on the handler thread with posted data, and with null on every tick; the base version
     * raises a NullPointerException, so the override must exist before start is called.
     */
    public void onData(Object data) {
        // The base class does not handle data; subclasses override this.
        throw null;
    }

    public void onThreshold() {
        //do nothing.
    }

    final class MonitorHandler extends Handler {
        public MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            switch (msgType) {
                case 1:
                    // Messages still queued when stop cleared the flag are dropped here.
                    if (!running) {
                        return;
                    }
                    onData(msg.obj);
                    break;
                case 2:
                    if (!running) {
                        return;
                    }
                    onData(null);
                    // The post-increment compares the old value: with maxCount 3 the ticks see 0,
                    // 1, 2 and 3, so onThreshold runs on the fourth tick and the cycle restarts at
                    // 0; with maxCount 0 it fires on every tick.
                    if (count++ >= maxCount) {
                        count = 0;
                        onThreshold();
                    }

                    // The tick reschedules even right after onThreshold, so ticks keep coming
                    // until stop removes them.
                    Message m = obtainMessage(2);
                    sendMessageDelayed(m, intervalMs);
                    break;
                default:
                    break;
            }
        }
    }

    public void postData(Object data) {
        Message msg = handler.obtainMessage(1, data);
        handler.sendMessage(msg);
    }

    /**
     * Removing the pending tick first restarts the countdown, so the next tick arrives a full
     * intervalMs after this call.
     */
    public void scheduleTick() {
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        Message m = handler.obtainMessage(2);
        handler.sendMessageDelayed(m, intervalMs);
    }

    public void start() {
        VLog.d("SummaryMonitor", "mRuning =" + running);
        // A restart tears down the old thread first, so one monitor never runs two loopers.
        if (running) {
            stop();
        }
        if (!running) {
            running = true;
            count = 0;
            HandlerThread handlerThread = new HandlerThread("talvebex_" + tag);
            handlerThread.start();
            handler = new MonitorHandler(handlerThread.getLooper());
            Message message = handler.obtainMessage(2);
            handler.sendMessage(message);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            if (handler == null) {
                return;
            }
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            // Quitting the looper ends the HandlerThread; the next start builds a new one.
            handler.getLooper().quit();
            handler = null;
        }
    }
}
