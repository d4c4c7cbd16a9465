/*
 * A FutureTask that runs on any Executor, passes its result to an optional callback when it
 * finishes, and can produce a new task that maps its callable's output.
 */
package app.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

public class ChainableTask<T> extends FutureTask<T> {

    Callback<T> callback;
    Callable<T> callable;

    public ChainableTask(Callable<T> callable) {
        super(callable);
        this.callable = callable;
    }

    public void executeOn(Executor executor) {
        executor.execute(this);
    }

    public <R> ChainableTask<R> thenApply(Function<T, R> mapper) {
        // Drops any callback set on this task before building the mapped one.
        setCallback(null);
        return new ChainableTask<R>(new Callable<R>() {
            @Override
            public R call() {
                try {
                    // Runs the stored callable afresh and maps its value; any exception becomes a
                    // null result.
                    return mapper.apply(callable.call());
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }

    public ChainableTask<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected void done() {
        super.done();
        if (callback != null) {
            try {
                // done() runs on every completion, cancellation included; get() then throws for a
                // failed or cancelled task, and the callback receives null instead.
                callback.callback(get());
            } catch (Exception e) {
                callback.callback(null);
            }
        }
    }
}
