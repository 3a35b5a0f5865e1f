/*
 * Keeps mCounter showing 140 minus the text length of mEditText. A TextWatcher refreshes it after
 * every edit, and the constructor fills it once at the start. Past the limit the counter goes
 * negative: 150 characters show -10.
 */
package com.galrebex.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The share text box and its counter, which shows how many of the 140 characters are left.
 */
public class TweetEdit {

	public static final int MAX_CHARS = 140;

	private EditText mEditText;

	private TextView mCounter;

	public TweetEdit(EditText editText, TextView counter) {
		mEditText = editText;
		mCounter = counter;
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCounter();
			}
		});
		updateCounter();
	}

	private void updateCounter() {
		// Length counts UTF-16 chars, so an emoji outside the Basic Multilingual Plane uses two of
		// the 140.
		mCounter.setText(String.valueOf(MAX_CHARS - mEditText.getText().length()));
	}

	public void setText(String text) {
		mEditText.setText(text);
		updateCounter();
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mEditText.addTextChangedListener(watcher);
	}
}
