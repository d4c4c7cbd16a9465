/*
 * Declares callbacks for a result (code, message, task id, stats, extra values), for start and for
 * release.
 */
package app.aie;

import com.vivo.aisdk.model.ApiStat;

public interface AieCallback {
    void onAiResult(int resultCode, String msg, int taskId, ApiStat apiStat, Object... extras);

    void onRelease();

    void onStart();
}
