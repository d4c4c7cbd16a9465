/*
 * Stand-in for the vendor ROM's collect-file writer com.vivo.common.VivoCollectFile: writes each record as one
 * line to /data/vlog/<id>/<subId>, the directory the phone's log collector keeps (and the app uploads from).
 */
package com.vivo.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class VivoCollectFile {
    public static final String ROOT = "/data/vlog";

    private VivoCollectFile() {
    }

    public static synchronized boolean writeData(String id, String subId, String data, boolean append, Object callback) {
        File dir = new File(ROOT, id);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e("VivoCollectFile", "cannot create " + dir);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, subId), append)) {
            out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("VivoCollectFile", "write " + id + "/" + subId + " failed: " + e.getMessage());
            return false;
        }
    }
}
