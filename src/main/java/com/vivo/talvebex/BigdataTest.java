/*
 * Shows text pushed from DataHub in a scrollable view. onCreate builds the view and then registers
 * the handler with the DataHub singleton. onDestroy passes null to DataHub to undo that
 * registration. The public static running flag is true between those two calls. Each message's obj
 * is appended as a String, and the button empties the view.
 */
package com.vivo.talvebex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vivo.util.VLog;

public class BigdataTest extends Activity {
	
	/**
	 * Public and static, so code outside the activity can read whether an instance is currently
	 * between onCreate and onDestroy.
	 */
	public static boolean running = false;
	/**
	 * The constructor gets no Looper argument, so the handler binds to the thread that creates the
	 * activity and runs handleMessage there, where touching logView is allowed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what; 
            // obj must be a String, or this cast throws ClassCastException.
            String log = (String) msg.obj;
            logView.append(log);
            logView.setVisibility(View.VISIBLE);
        }
    };
	private DataHub dataHub = null;
    private Context context;
    private TextView logView = null;
    private Button clearButton = null;
    
    private class ClearClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            logView.setText("");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        VLog.d("TalveBex", "BigdataTest onCreate.");
        super.onCreate(savedInstanceState);        
        running = true;
        setContentView(R.layout.bigdata_test);
        
        context = this.getApplicationContext();
        dataHub = DataHub.getInstance(context);
        logView = (TextView) this.findViewById(R.id.text);
        logView.setBackgroundResource(R.color.vivo_white);
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
        logView.setVisibility(View.VISIBLE);
        clearButton = (Button) this.findViewById(R.id.button);
        clearButton.setText(R.string.start);
        clearButton.setOnClickListener(new ClearClickListener());
        
        // Registered only after logView is assigned, because handleMessage dereferences it.
        dataHub.setHandler(handler);
        clearButton.setText(R.string.clear_screen);
    }
    

    @Override
    public void onDestroy() {
        VLog.d("TalveBex", "BigdataTest onDestroy.");
        running = false;
        dataHub.setHandler(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        VLog.d("TalveBex", "BigdataTest onResume.");
        super.onResume();
    }
}
