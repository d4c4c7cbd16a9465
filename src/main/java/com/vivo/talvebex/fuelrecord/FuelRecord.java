/*
 * Shows the output of a shared FuelRecorder in a scrolling text view and lets the user start and
 * stop it with one button. On creation the activity registers its handler with the recorder, marks
 * itself as running, and either asks an already recording instance to flush its log or starts
 * recording. Text arriving through the handler is appended or cleared on the main thread. The
 * click listener keeps the running flag and the button label in step, and onDestroy detaches the
 * handler.
 */
package com.vivo.talvebex.fuelrecord;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vivo.talvebex.R;

import fuel.recorder.FuelRecorder;

import vivo.util.VLog;

public class FuelRecord extends Activity {
    private static final String TAG = "FuelRecord";
    private TextView outputView;
    private Button toggleButton;
    private Context context;
    private boolean running;
    private FuelRecorder recorder;

    private class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the toggle button is handled. The running flag decides the direction, and the
            // label always names the action the next click will take.
            if(v == toggleButton) {
                if(running) {
                    VLog.d(TAG, "FuelRecordProc stop");
                    running = false;
                    toggleButton.setText(R.string.start);
                    recorder.stopRecord();
                } else {
                    VLog.d(TAG, "FuelRecordProc start");
                    running = true;
                    toggleButton.setText(R.string.stop);
                    recorder.startRecord(); 
                }
            }
        }
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message;
            // A message with what 1 must carry a String in obj to append. A message with what 2
            // clears the view. Any other code only makes the view visible.
            switch (msg.what) {
            case 1:
                message = (String)msg.obj;
                outputView.append(message);
                break;
            case 2: //clear text screen
                outputView.setText("");
                break;
            }
            outputView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VLog.d(TAG, "FuelRecord onCreate.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_record);
        context = getApplicationContext();
        recorder = FuelRecorder.getInstance(context);

        outputView = (TextView)findViewById(R.id.text);
        outputView.setBackgroundResource(R.color.vivo_white);
        outputView.setMovementMethod(ScrollingMovementMethod.getInstance());
        outputView.setVisibility(View.VISIBLE);

        toggleButton = (Button)findViewById(R.id.button);
        toggleButton.setText(R.string.start);
        toggleButton.setOnClickListener(new ToggleClickListener());

        recorder.setHandler(uiHandler);

        // Recording is treated as on after creation in both branches, so the button starts as
        // Stop. An ongoing recording is flushed instead of restarted.
        running = true;
        toggleButton.setText(R.string.stop);
        if(recorder.isRecording()) {
            recorder.flushLog();
        } else {
            recorder.startRecord();
        }
     }

    @Override
    public void onDestroy() {
        VLog.d(TAG, "FuelRecord onDestroy.");

        // Detaching the handler stops the recorder from appending to this destroyed activity's
        // views. Recording itself is left running.
        recorder.setHandler(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        VLog.d(TAG, "FuelRecord onResume.");
        super.onResume();
    }
}
