/*
 * Callback that delivers a broadcast action string with its Intent.
 */
package com.vivo.talvebex;

import android.content.Intent;

public interface MessageListener {

    void onIntentReceived(String action, Intent intent);
}
