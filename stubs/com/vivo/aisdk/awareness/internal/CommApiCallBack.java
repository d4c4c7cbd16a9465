/*
 * Stand-in for the vendor AI SDK's common callback (com.vivo.aisdk.awareness.internal.CommApiCallBack):
 * an ApiCallBack the app implements with onCallBack alone.
 */
package com.vivo.aisdk.awareness.internal;

public interface CommApiCallBack<T> extends ApiCallBack<T> {
}
