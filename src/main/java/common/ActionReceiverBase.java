package common;

import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;

/**
 * Base of the daemon's sub-services. The daemon's create/destroy/start calls arrive as
 * onStart/onStop/onStart(intent, startId, flags); notifyChanged hands this service to the consumer
 * (the daemon), which then removes it.
 */
public abstract class ActionReceiverBase implements BatteryState, AwarenessCallback {
    protected final Context context;
    private final Consumer<BatteryState> consumer;

    public ActionReceiverBase(Context context) {
        this(context, null);
    }

    public ActionReceiverBase(Context context, Consumer<BatteryState> consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    @Override
    public void onServiceCreate() {
        onStart();
    }

    @Override
    public void onServiceDestroy() {
        onStop();
    }

    @Override
    public void onServiceStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId, flags);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onStart(Intent intent, int startId, int flags) {
    }

    @Override
    public void onReceive(Intent intent) {
    }

    protected void notifyChanged() {
        if (consumer != null) {
            consumer.accept(this);
        }
    }
}
