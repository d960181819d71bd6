/*
 * Shows account registration as a web page in a WebView with JavaScript enabled. A
 * JavaScriptInterface bound to this activity is exposed under the name "AndiCall", so the page's
 * scripts can call into the app.
 */
package com.milaren.android.icallapp.login;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.milaren.android.R;
import com.milaren.android.common.JavaScriptInterface;

public class RegisterActivity extends Activity {

	private static final String logTag = "iCall.RegisterActivity";

	private JavaScriptInterface jsi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_register_pane);

		WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		this.jsi = new JavaScriptInterface(this);

		// The interface is added before loadUrl, so it is available when the page first runs its
		// scripts.
		webView.addJavascriptInterface(this.jsi, "AndiCall");

		webView.loadUrl("https://my.voiceapp.example/registration/lazy?platform=android&inapp=true");
	}
}
