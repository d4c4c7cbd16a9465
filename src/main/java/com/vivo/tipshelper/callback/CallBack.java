package com.vivo.tipshelper.callback;

/**
 * Asynchronous result of an SDK call, e.g. whether the Tips app showed the guide notification.
 */
public interface CallBack<T> {
    void callback(T t);
}
