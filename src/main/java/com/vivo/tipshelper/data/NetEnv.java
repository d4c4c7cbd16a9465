package com.vivo.tipshelper.data;

/**
 * Server environment of the tips pages: release, pre-release and test.
 */
public enum NetEnv {
    ENV_USER,
    ENV_PRE,
    ENV_TEST
}
