/*
 * Shows a form with three number fields and a send button. Each field has a NumberInputWatcher
 * that re-parses the whole text on every edit and records whether it holds a valid integer. On
 * send, the valid values are written to node paths looked up from IoSummary in onCreate, two
 * through appendToFile and one through a shell command, and a fourth path gets "1" or "0".
 * onCreate must run before a click, since it resolves the paths and attaches the watchers.
 */
package com.vivo.talvebex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import vivo.util.VLog;

public class SetCurrent
  extends Activity 
{
	private IoSummary prefs;
	private Context context;
	private EditText tempEdit;  
	private EditText inputMaEdit;  
	private EditText inbatMaEdit;  
	
	private NumberInputWatcher tempWatcher;
	private NumberInputWatcher inputWatcher;
	private NumberInputWatcher inbatWatcher;
	
	private Button sendButton;
	/**
	 * Resolved once in onCreate and reused by every send.
	 */
	private String fixTempKey;
	private String fexInputKey;
	private String fexInbatKey;
	private String fexCustomKey;
	
	private class NumberInputWatcher implements TextWatcher {  
		public boolean valid;  
        public int value; 		
		public EditText editText;
		
		public NumberInputWatcher(EditText e) {  
			editText = e;
			valid = false;
        }  
		
		@ Override  
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
		@ Override  
		public void onTextChanged(CharSequence s, int start, int before, int count) {  
			try {
				// Parses the field's full current text, not just the changed range in s.
				// Surrounding spaces are trimmed, so " 42 " gives 42, while "" or "4.2" sets valid
				// to false and leaves value at its last parsed number.
				value = Integer.parseInt(editText.getText().toString().trim());
				valid = true;
			} catch (NumberFormatException ne) {
				VLog.e("SetCurrent", "NumberFormatException:" + ne.getMessage());
				valid = false;
			}
			VLog.d("SetCurrent", "param input:" + value);
		}
		@ Override  
		public void afterTextChanged(Editable s) {}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_current);

		context = getApplicationContext();
		prefs = IoSummary.getInstance(context);
		fixTempKey = prefs.getNodePath("fix_temp");
		fexInputKey = prefs.getNodePath("fex_input");
		fexInbatKey = prefs.getNodePath("fex_inbat");
		fexCustomKey = prefs.getNodePath("fex_custom");

		inputMaEdit = (EditText) findViewById(R.id.input_ma);
		inputWatcher = new NumberInputWatcher(inputMaEdit);
		inputMaEdit.addTextChangedListener(inputWatcher);

		inbatMaEdit = (EditText) findViewById(R.id.inbat_ma);
		inbatWatcher = new NumberInputWatcher(inbatMaEdit);
		inbatMaEdit.addTextChangedListener(inbatWatcher);

		tempEdit = (EditText) findViewById(R.id.temp_c);
		tempWatcher = new NumberInputWatcher(tempEdit);
		tempEdit.addTextChangedListener(tempWatcher);

		sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(new SendClickListener());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private class SendClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			if (v == sendButton) {
				// Writes nothing, not even the fex_custom flag, when getFuelKey is "0" and
				// manual_config_available is 0.
				if (SummaryUtils.getFuelKey().equals("0") && prefs.getParam("manual_config_available") == 0) {
					VLog.d("SetCurrent", "FuelKey return");
					return;
				}
				if (inputWatcher.valid) {
					prefs.appendToFile(fexInputKey, Integer.toString(inputWatcher.value));
				}
				if (inbatWatcher.valid) {
					prefs.appendToFile(fexInbatKey, Integer.toString(inbatWatcher.value));
				}
				if (tempWatcher.valid) {
					// The temperature goes through a shell redirect rather than appendToFile; for
					// example, 40 builds cmdPrefix followed by "40 > " and the fix_temp path.
					prefs.runShell(prefs.cmdPrefix + tempWatcher.value + " > " + fixTempKey);
				}
				// Example: a valid input field and an empty inbat field give "1". If both fields
				// are invalid, "0" is written even when the temperature was sent.
				if (inputWatcher.valid || inbatWatcher.valid) {
					prefs.appendToFile(fexCustomKey, "1");
				} else {
					prefs.appendToFile(fexCustomKey, "0");
				}
			}
		}
	}
}
