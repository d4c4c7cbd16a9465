/*
 * Collects fault-event fields into ContentValues and hands them to one shared background thread,
 * which records them with the exception policy manager. The constructor validates version, level
 * and trouble and stores only valid values. setSubType must run before setReason, because the
 * reason's required prefix is built from the stored subtype. send checks the required fields,
 * starts the worker thread on first use, and posts a copy of the values, so later setter calls do
 * not change events already queued.
 */
package exception.report;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import vivo.app.epm.ExceptionPolicyManager;
import vivo.util.VLog;

/**
 * FFPM事件构建器
 *
 */
public class FaultEventBuilder {
    /**
     * A process-wide switch; when it is false, send still validates but drops the event without
     * starting the thread.
     */
    public static boolean enabled = true;
    /**
     * Volatile so the double-checked lazy start in send publishes the thread and handler safely to
     * other callers.
     */
    private static volatile HandlerThread handlerThread;
    private static volatile Handler handler;
    int eventId;
    /**
     * Holds only values that passed validation; a rejected argument is logged and leaves any
     * earlier value in place.
     */
    ContentValues values = new ContentValues();

    /**
     *
     * @param eventId 异常事件ID
     * @param appVersion 应用版本
     * @param level 事件严重等级，取值范围[1,5]
     * @param trouble 是否出现严重故障 只能传 0 or 1
     */
    public FaultEventBuilder(int eventId,String appVersion, int level, int trouble){
        // Bad arguments do not throw: for example level 7 is logged and not stored, which later
        // makes send refuse the event.
        this.eventId = eventId;
        if(TextUtils.isEmpty(appVersion)){
            VLog.e("FFPM", "Error. Your app version should not be empty !");
        }else{
            values.put("version", appVersion);
        }
        if(level < 1 || level > 5){
            VLog.e("FFPM", "Error. Your level param should between 1 to 5!");
        }else{
            values.put("level", level);
        }
        if(trouble < 0 || trouble > 1){
            VLog.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        }else{
            values.put("trouble", trouble);
        }
    }

    /**
     * 将事件交给后台线程记录
     */
    public void send(){
        //忽略本次操作
        if(values.get("level") == null){
            // Level and trouble are absent only if the constructor rejected them, so a null here
            // blocks the send.
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setLevel method!");
            return;
        }
        if(values.get("trouble") == null){
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setTrouble method!");
            return;
        }
        if(TextUtils.isEmpty(values.getAsString("version"))){
            VLog.e("FFPM", "ErrorState. You may have forgotten to call the setAppVersion method!");
            return;
        }
        if(!enabled){
            return;
        }
        // Double-checked locking: the unsynchronized test keeps later sends cheap, and the inner
        // test stops two threads from each starting a worker.
        if(handler == null){
            synchronized (FaultEventBuilder.class){
                if(handler == null){
                    handlerThread = new HandlerThread("FFPMThread");
                    handlerThread.start();
                    Looper looper = handlerThread.getLooper();
                    // Returning here leaves handler null, so the next send tries to start a new
                    // thread.
                    if(looper == null){
                        VLog.e("FFPM", "ErrorState. Can not get Looper!");
                        return;
                    }
                    handler = new EventHandler(looper);
                }
            }
        }
        Message message = handler.obtainMessage();
        message.arg1 = eventId;
        // The copy detaches the queued event from this builder's mutable map.
        message.obj = new ContentValues(values);
        handler.sendMessage(message);
    }

    /**
     * Runs on the shared worker thread and records one event per message.
     */
    private static class EventHandler extends Handler{
        EventHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                // The timestamp is taken when the worker handles the message, not when send was
                // called. Every Throwable is caught so one failing record does not kill the worker
                // thread.
                ExceptionPolicyManager.getInstance().recordEvent(msg.arg1, System.currentTimeMillis(), (ContentValues) msg.obj);
            }catch(Exception e){
                e.printStackTrace();
            }catch (Error error){
                error.printStackTrace();
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }
    }

    /**
     *
     * @param reason 发生原因，必须以subtype_开头
     */
    public FaultEventBuilder setReason(String reason){
        // Requires an earlier valid setSubType. With subtype "1001_net", the reason
        // "1001_net_timeout" is stored, while "1001_net_" and "1001_x" are both logged and
        // rejected.
        if(TextUtils.isEmpty(reason)){
            VLog.e("FFPM", "Error. Your reason param should not be empty !");
        }else{
            String subTypeStr = values.getAsString("subtype");
            if( TextUtils.isEmpty(subTypeStr) == true ){
                VLog.e("FFPM", "Error. You should call setSubType before calling setReason.");
            }else{
                String prefix = subTypeStr+"_";
                if( reason.startsWith(prefix) == false ){
                    VLog.e("FFPM", "Error. Your reason is not starts with "+prefix+".");
                }else if( reason.length() == subTypeStr.length()+1 ){
                    VLog.e("FFPM", "Error. The length of your reason is non-compliant.");
                }else{
                    values.put("reason", reason);
                }
            }
        }
        return this;
    }

    /**
     *
     * @param subType 异常的分类 必须以eventId_开头
     */
    public FaultEventBuilder setSubType(String subType){
        // An empty subtype is ignored without a log. With eventId 1001, "1001_io" is stored, while
        // "1001_" fails the length check and "100_io" fails the prefix check.
        if(!TextUtils.isEmpty(subType)){
            String prefix = String.valueOf(eventId)+"_";
            if(subType.startsWith(prefix) == false){
                VLog.e("FFPM", "Error. Your subtype is not starts with "+prefix);
            }else if( subType.length() == String.valueOf(eventId).length()+1 ){
                VLog.e("FFPM", "Error. The length of your subtype is non-compliant.");
            }else{
                values.put("subtype", subType);
            }
        }
        return this;
    }

}
