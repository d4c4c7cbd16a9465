/*
 * Stand-in for the vendor AI SDK's init callback (com.vivo.aisdk.AISdkApiCallback): the SDK calls it
 * with the result of AISdkManager.Builder.init(); 200 means the engine is ready.
 */
package com.vivo.aisdk;

import com.vivo.aisdk.model.ApiStat;

public interface AISdkApiCallback {
    void onAiResult(int resultCode, String message, int apiId, ApiStat apiStat, Object... args);
}
