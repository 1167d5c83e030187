/*
 * Shows a Twitter page in a WebView, starting from the required "URL" extra. It watches each
 * navigation for a URL containing the twitter_callback string. On that URL it copies the
 * oauth_verifier query parameter into the launching intent and returns it with RESULT_OK.
 */
package com.dortevel.tactrick.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortevel.tactrick.R;

public class TwitterWebviewActivity extends Activity {
	private Intent mIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_twitter);

		mIntent = getIntent();
		String url = (String) mIntent.getExtras().get("URL");

		WebView webView = findViewById(R.id.activity_twitter_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				// Any other URL returns false, so the WebView loads it itself.
				if(url.contains(getResources().getString(R.string.twitter_callback))){
					Uri uri = Uri.parse(url);
					// This is null when the callback URL carries no oauth_verifier, and the null
					// is passed on as the extra.
					String oauthVerifier = uri.getQueryParameter("oauth_verifier");
					mIntent.putExtra("oauth_verifier", oauthVerifier);

					setResult(RESULT_OK, mIntent);
					finish();
					ret = true;
				}
				return ret;
			}

		});
		webView.loadUrl(url);
	}
}
