/*
 * Shows the VK sign-in page in a WebView and watches each navigation for the redirect URL. The
 * redirect is parsed into an access token and a user id, which are saved as the VK account. The
 * activity then finishes with RESULT_OK. If parsing throws, it finishes without setting a result,
 * so the caller sees the default cancelled result and takes no action.
 */
package com.dortevel.tactrick.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.app.ApplicationContext;
import com.perm.kate.api.Auth;

/**
 * VK sign-in page: saves the access token and user id of the redirect as the VK account.
 */
public class VkWebviewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vk);
		final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		// The spinner stays up until the first page finishes loading, or until the redirect ends
		// the activity.
		final ProgressDialog progress = ProgressDialog.show(this, null, getText(R.string.vk_loading_web_view_msg));

		WebView webView = findViewById(R.id.activity_vk_web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.dismiss();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every other URL itself.
				if (!url.startsWith(Auth.redirect_url))
					return false;
				try {
					String[] auth = Auth.parseRedirectUrl(url);
					// auth[0] is stored as the access token and auth[1] is parsed as the numeric
					// user id. A non-number lands in the catch.
					appContext.setVkAccount(auth[0], Long.parseLong(auth[1]));
					setResult(RESULT_OK);
				} catch (Exception e) {
					Log.e("VK_AUTH", "-> " + e);
				}
				progress.dismiss();
				finish();
				// Returning true stops the WebView from loading the redirect URL.
				return true;
			}
		});
		webView.loadUrl(Auth.getUrl(ApplicationContext.VK_APP_ID, "wall,photos"));
	}
}
