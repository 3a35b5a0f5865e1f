/*
 * Lets the user set the maximum number of history records with a seek bar and saves each change to
 * the default shared preferences straight away. Leaving by the back button or the back key sets
 * result HIS_SET_RESULET for the caller.
 */
package com.galrebex.ctface;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrebex.preferences.Preferences;

public class HistorySetting extends BaseActivity {

	SharedPreferences mPrefs;
	private TextView match;
	public static int HISTORY_MATCH = 0;
	public static int HIS_SET_RESULET = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_setting);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_name)).setText(R.string.history_setting_title);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		int historyMax = Preferences.getHistorySettingMax(mPrefs);

		SeekBar seekbar = (SeekBar) findViewById(R.id.seek_progress);
		match = (TextView) findViewById(R.id.text_max);
		match.setText(Integer.toString(historyMax));
		// Progress is the maximum minus 20, so 20 is the lowest value; a stored maximum of 50 puts
		// the thumb at 30. The listener is attached after this call, so setting the start position
		// saves nothing.
		seekbar.setProgress(historyMax - 20);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Moving the thumb to progress 45 shows and saves 65, also kept in the static
				// HISTORY_MATCH.
				int newMax = progress + 20;
				String text = Integer.toString(newMax);

				HISTORY_MATCH = newMax;
				HistorySetting.this.match.setText(text);
				Preferences.setHistorySettingMax(mPrefs, HISTORY_MATCH);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void btnClickReturnBeforeActivity(View view) {
		this.setResult(HIS_SET_RESULET);
		super.btnClickReturnBeforeActivity(view);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Only the back key sets the result; every key still goes on to the superclass
        	// handler.
        	this.setResult(HIS_SET_RESULET);
        }

        return super.onKeyDown(keyCode, event);
    }
	
}
