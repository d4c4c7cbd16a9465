/*
 * Checks on creation that each path listed in the check_node string array exists, using
 * IoSummary.fileExists on the text before the first comma of each entry. A line naming each
 * missing path is sent through the handler with what 1. A single summary line is sent with what 2
 * only when every path exists. The handler appends both kinds alike.
 */
package com.vivo.talvebex.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.R;

/*
 *check if the node exist
 */
public class NodeCheckActivity extends Activity {
    private  TextView outputView;
    private boolean ret;
    private Context context;
    private IoSummary nodeManager;

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            case 2:
                String message = (String)msg.obj;
                outputView.append(message);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts true and is cleared by any missing node, so an empty array also produces the
        // all-present line.
        ret = true;
        setContentView(R.layout.activity_node_check);
        context = getApplicationContext();
        nodeManager = IoSummary.getInstance(context);
        outputView = (TextView)findViewById(R.id.text);
        String[]nodes = context.getResources().getStringArray(R.array.check_node);
        for(String node : nodes) {
           String[] item = node.split(",");
           if(!nodeManager.fileExists(item[0])) {
               // Messages go through the handler, so they are delivered on the main thread after
               // onCreate returns.
               Message message = uiHandler.obtainMessage(1, item[0]+",节点不存在\n");
               uiHandler.sendMessage(message);
               ret = false;
           }
        }
        if(ret) {
            Message message = uiHandler.obtainMessage(2, "节点都存在\n");
            uiHandler.sendMessage(message);
        }
    }
 }
