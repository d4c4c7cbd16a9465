/*
 * Callbacks fanned out to each module on create, destroy and AI results.
 */
package app.aie;

import com.vivo.aisdk.model.ApiStat;

public interface AieListener {
    void onServiceCreate();

    void onServiceDestroy();

    void dispatchAiResult(int resultCode, String message, int apiId, ApiStat apiStat, Object... args);
}
