/*
 * Shows a phone-number form titled with the dianxin_activity string; submitting returns the typed
 * number to the caller as the phone extra with RESULT_OK and closes.
 */
package com.galrebex.ctface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TelecommunicationsActivity extends Activity {
	private Button button;
	private EditText editPhone;
	private TextView title_name;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.telecommunications);  
	    button = (Button) findViewById(R.id.activity_submit);
	    editPhone = (EditText) findViewById(R.id.activity_phone);
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getString(R.string.dianxin_activity));
	    button.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The text is returned as typed, even when empty.
			String phone = editPhone.getText().toString();
			Intent intent = new Intent(TelecommunicationsActivity.this,StarInfoActivity.class);
			intent.putExtra("phone", phone);
			setResult(RESULT_OK, intent);
			finish();
			
		}
	});
	}
}
