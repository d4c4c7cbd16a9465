package talvebex;

import vivo.util.VLog;

/**
 * 代理日志。
 * 支持增加统一的日志前缀，便于过滤日志
 */
public class TalveBexLog {
    private static String TAG_PREFIX = "TalveBex_";

    /**
     * 打调试日志
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void logDebug(String tag, String msg) {
        VLog.d(TAG_PREFIX + tag,msg);
    }

    /**
     * 打错误日志
     *
     * @param tag 标签
     * @param msg 日志信息
     */
    public static void logError(String tag, String msg) {
        // A null message becomes empty so the error line is still written under the prefixed tag.
        if (msg == null) {
            msg = "";
        }
        VLog.e(TAG_PREFIX + tag, msg);
    }
}
