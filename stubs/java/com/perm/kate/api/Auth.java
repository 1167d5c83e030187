// Stand-in for the VK API library's Auth (not served): the OAuth sign-in page URL and its redirect.
package com.perm.kate.api;

import java.net.URLEncoder;

public class Auth {

	public static String redirect_url = "http://oauth.vk.com/blank.html";

	public static String getUrl(String api_id, String settings) {
		try {
			return "http://oauth.vk.com/authorize?client_id=" + api_id + "&scope=" + settings + "&redirect_uri="
					+ URLEncoder.encode(redirect_url, "UTF-8") + "&display=touch&response_type=token";
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** @return {access_token, user_id} from the redirect URL's fragment */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String token = null, user = null;
		int hash = url.indexOf('#');
		if (hash >= 0) {
			for (String kv : url.substring(hash + 1).split("&")) {
				if (kv.startsWith("access_token=")) token = kv.substring(13);
				if (kv.startsWith("user_id=")) user = kv.substring(8);
			}
		}
		if (token == null || user == null) throw new Exception("Failed to parse redirect url " + url);
		return new String[] { token, user };
	}
}
