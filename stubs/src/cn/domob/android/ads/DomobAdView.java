package cn.domob.android.ads;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the Domob ad SDK's banner (an ad service, not rebuilt): an empty banner view that
 * keeps the targeting values it is given and never loads an ad.
 */
public class DomobAdView extends RelativeLayout {

	private final String mPublisherKey;
	private final String mSize;
	private String mKeyword;
	private String mUserGender;
	private String mUserBirthday;
	private String mUserPostcode;

	public DomobAdView(Context context, String publisherKey, String size) {
		super(context);
		mPublisherKey = publisherKey;
		mSize = size;
		TextView label = new TextView(context);
		label.setText("AD " + size);
		addView(label);
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	public void setUserGender(String gender) {
		mUserGender = gender;
	}

	public void setUserBirthdayStr(String birthday) {
		mUserBirthday = birthday;
	}

	public void setUserPostcode(String postcode) {
		mUserPostcode = postcode;
	}
}
