package com.galrebex.ctface;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		View back = findViewById(R.id.btn_back);
		if (back != null) {
			back.setVisibility(View.VISIBLE);
		}
		TextView title = (TextView) findViewById(R.id.title_name);
		if (title != null) {
			title.setText(R.string.about_title);
		}

		// 应用名称和版本号
		TextView appName = (TextView) findViewById(R.id.app_name);
		appName.setText(getString(R.string.app_name) + " " + getString(R.string.version)
				+ GalrebexApplication.getInstance().getVersion());

		TextView about = (TextView) findViewById(R.id.about_aimumingxingling);
		about.setText(R.string.about_ailexing);
	}
}
