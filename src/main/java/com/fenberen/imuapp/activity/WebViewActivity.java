package com.fenberen.imuapp.activity;

import java.io.IOException;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenberen.imuapp.model.PayRequest;
import com.fenberen.imuapp.utils.HttpRequest;

/**
 * SDK 的网页界面：打开 extra "url"；带 extra "payRequest" 时把订单提交给该页面，再显示页面的回答
 */
public class WebViewActivity extends Activity {

	private static final int TIMEOUT = 10 * 1000;

	private WebView webView;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		url = getIntent().getStringExtra("url");
		PayRequest payRequest = (PayRequest) getIntent().getSerializableExtra("payRequest");
		if (payRequest == null) {
			webView.loadUrl(url);
		} else {
			new PayTask().execute(payRequest);
		}
	}

	/**
	 * 提交订单；失败时显示提示
	 */
	private class PayTask extends AsyncTask<PayRequest, Void, String> {

		@Override
		protected String doInBackground(PayRequest... params) {
			try {
				return HttpRequest.HttpPost4String(url, params[0].toPostData(), TIMEOUT, TIMEOUT);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String page) {
			if (page == null) {
				page = "<html><body><p>网络连接失败，请稍后再试</p></body></html>";
			}
			webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
		}
	}
}
