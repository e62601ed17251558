/*
 * Shows a web page full screen. The layout and view ids are looked up by name, and the URL comes
 * from the intent's url_path extra. Tapping the close view finishes the activity.
 */
package com.peltavan.naruto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout", "activity_web"));
		WebView webView = findViewById(MResource.getIdByName(this, "id", "webview"));
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url_path"));
		findViewById(MResource.getIdByName(this, "id", "closeweb")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
