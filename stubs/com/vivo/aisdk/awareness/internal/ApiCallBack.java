/*
 * Stand-in for the vendor AI SDK's result callback (com.vivo.aisdk.awareness.internal.ApiCallBack).
 */
package com.vivo.aisdk.awareness.internal;

public interface ApiCallBack<T> {
    void onCallBack(T result);
}
