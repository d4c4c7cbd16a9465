/*
 * Stand-in for the vendor cloud SDK's uploader cloud.CloudDataSender: builds each record as the JSON text
 * (app id, data, sign, archive path) and, on upload, keeps the records per module in memory and logs them;
 * there is no server here.
 */
package cloud;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class CloudDataSender {
    /** One upload call: the module id and the records handed over. */
    public static final class Upload {
        public final int moduleId;
        public final List<Object> records;

        Upload(int moduleId, List<Object> records) {
            this.moduleId = moduleId;
            this.records = records;
        }
    }

    private static CloudDataSender instance;
    private final List<Upload> uploads = new ArrayList<>();

    private CloudDataSender() {
    }

    public static synchronized CloudDataSender getInstance(Context context) {
        if (instance == null) {
            instance = new CloudDataSender();
        }
        return instance;
    }

    public static Object createData(String appId, JSONObject data, String sign, String zipPath) {
        JSONObject record = new JSONObject();
        try {
            record.put("appId", appId);
            record.put("data", data);
            record.put("sign", sign);
            record.put("file", zipPath == null ? "" : zipPath);
        } catch (JSONException e) {
            Log.e("CloudDataSender", "createData: " + e.getMessage());
        }
        return record.toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void upload(int moduleId, ArrayList records) {
        synchronized (uploads) {
            uploads.add(new Upload(moduleId, new ArrayList<Object>(records)));
        }
        Log.d("CloudDataSender", "upload module " + moduleId + ": " + records);
    }

    /** The uploads so far (a copy). */
    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }
}
