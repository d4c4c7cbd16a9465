/*
 * Displays text delivered by the shared IoSummary instance, with a button that clears the display.
 * onCreate sets the static running flag and registers the handler with IoSummary. onDestroy clears
 * the flag and unregisters the handler, so the flag is true from creation until destruction.
 */
package com.vivo.talvebex.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.R;

import vivo.util.VLog;

public class BigdataTest extends Activity {
    private static final String TAG = "BigdataTest";
    /**
     * Static and public, so it can be read without a reference to an instance. It is set to true
     * in onCreate and false in onDestroy.
     */
    public static boolean running;
    private TextView outputView;
    private Button clearButton;
    private Context context;
    private IoSummary bigdataManager;

    private class ClearClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            outputView.setText("");
        }
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            // Every message is appended whatever its what code, so obj is expected to be a String.
            String message = (String)msg.obj;
            outputView.append(message);
            outputView.setVisibility(View.VISIBLE);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        VLog.d(TAG, TAG + " onCreate.");
        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.bigdata_test);
        context = getApplicationContext();
        bigdataManager = IoSummary.getInstance(context);

        outputView = (TextView)findViewById(R.id.text);
        outputView.setBackgroundResource(R.color.vivo_white);
        outputView.setMovementMethod(ScrollingMovementMethod.getInstance());
        outputView.setVisibility(View.VISIBLE);

        clearButton = (Button)findViewById(R.id.button);
        // The start label is set first and then replaced by the clear label once the handler has
        // been registered.
        clearButton.setText(R.string.start);
        clearButton.setOnClickListener(new ClearClickListener());

        bigdataManager.setHandler(uiHandler);
        clearButton.setText(R.string.clear_screen);
    }

    @Override
    public void onDestroy() {
        VLog.d(TAG, TAG + " onDestroy.");
        running = false;

        bigdataManager.setHandler(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        VLog.d(TAG, TAG + " onResume.");
        super.onResume();
    }
}
