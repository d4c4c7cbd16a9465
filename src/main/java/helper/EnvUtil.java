package helper;

import com.vivo.tipshelper.data.NetEnv;

/**
 * The server environment the SDK's pages load from; release unless set otherwise.
 */
public final class EnvUtil {
    private static volatile NetEnv sEnv = NetEnv.ENV_USER;

    private EnvUtil() {
    }

    public static NetEnv getEnv() {
        return sEnv;
    }

    public static void setEnv(NetEnv env) {
        sEnv = env == null ? NetEnv.ENV_USER : env;
    }
}
