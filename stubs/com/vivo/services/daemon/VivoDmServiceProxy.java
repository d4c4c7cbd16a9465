/*
 * Stand-in for the phone's vendor daemon service (vivo_daemon.service): runs the shell command it is
 * handed with /bin/sh and returns its output, as the phone's daemon does. It decodes nothing: a command
 * it cannot run just fails.
 */
package com.vivo.services.daemon;

import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class VivoDmServiceProxy {
    private VivoDmServiceProxy() {
    }

    public static VivoDmServiceProxy asInterface(IBinder binder) {
        return binder == null ? null : new VivoDmServiceProxy();
    }

    public String runShellWithResult(String cmd) {
        try {
            Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
