// Stand-in for the Facebook SDK's Session (no SDK can be had): the sign-in that yields a Graph access token.
package com.facebook;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	private final String accessToken;

	private Session(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * One blocking POST of the client id gives the token here, while the SDK's sign-in asks the
	 * user.
	 */
	public static Session openActiveSession(Context context, String applicationId) throws IOException {
		HttpPost post = new HttpPost("http://graph.facebook.com/oauth/access_token?client_id="
				+ URLEncoder.encode(applicationId, "UTF-8"));
		String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
		try {
			return new Session(new JSONObject(answer).getString("access_token"));
		} catch (JSONException e) {
			throw new IOException("sign-in refused: " + answer);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}
}
