/*
 * Buffers pushed battery status values and later hands one or all of them to a consumer, emptying
 * the buffer. Newest values sit at the head and oldest at the tail.
 */
package battery;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import vivo.util.VLog;

/**
 * 电池供电状态延迟队列
 */
public class BatteryDelayQueue<T> {
    private final ArrayDeque<T> queue = new ArrayDeque<>(4);

    /**
     * 清空队列
     */
    public void clear() {
        queue.clear();
    }

    /**
     * 执行并清空队列
     */
    public void executeOnceAndClear(Consumer<T> run, boolean fetchFirst) {
        VLog.d("BatteryDelayQueue", "executeOnceAndClear");
        // Only one end is run: fetchFirst true takes the newest push, false the oldest, and the
        // clear below drops the rest.
        if (queue.peekFirst() != null) {
            final T status = fetchFirst ? queue.pollFirst() : queue.pollLast();
            if (status != null) {
                VLog.d("BatteryDelayQueue", "executeOnce");
                run.accept(status);
            }
        } else {
            VLog.d("BatteryDelayQueue", "executeOnce empty");
        }
        queue.clear();
    }

    /**
     * 依次执行（先入先执行）并清空队列
     */
    public void executeAllAndClear(Consumer<T> run) {
        T status;
        // Polling the tail runs values oldest first and leaves the queue empty.
        while ((status = queue.pollLast()) != null) {
            run.accept(status);
        }
    }

    /**
     * 记录
     */
    public void push(T status) {
        queue.addFirst(status);
    }
}
