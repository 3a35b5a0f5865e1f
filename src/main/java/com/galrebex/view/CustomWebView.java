/*
 * Sets up a WebView that loads one address with JavaScript on and keeps every followed link in the
 * same view. initWebView installs a WebViewClient that shows the optional ProgressBar when a page
 * starts and hides it when the page finishes or fails. When a bar is given, it also adds a
 * WebChromeClient that hides the bar at full progress. Last, it loads the address, unless the
 * address is empty.
 */
package com.galrebex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebView that shows a page with JavaScript on and keeps every link it follows inside itself.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does the same setup with no progress bar.
	 */
	public void initWebView(String url) {
		initWebView(url, null);
	}

	/**
	 * Loads url. progressBar, when given, is shown while a page loads and hidden when it is done.
	 */
	public void initWebView(String url, final ProgressBar progressBar) {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading here and returning true keeps navigation inside this view, so no link is
				// handed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		if (progressBar != null) {
			setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Progress can reach 100 before onPageFinished, so either callback may hide
					// the bar; a value below 100, such as from a new load, shows it again.
					if (newProgress >= 100) {
						progressBar.setVisibility(View.GONE);
					} else {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		// A null or empty address loads nothing and hides the bar, which otherwise could stay
		// visible with no load to end it.
		if (TextUtils.isEmpty(url)) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}
		if (progressBar != null) {
			// Shows the bar before loadUrl, so it is visible before the first onPageStarted
			// arrives.
			progressBar.setVisibility(View.VISIBLE);
		}
		loadUrl(url);
	}
}
