// Stands in for Twitter's OAuth 1.0a endpoints and status-with-media API (api.twitter.com) as twitter4j 4.0.7 calls them.
package standins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TwitterServer {

	public static class Tweet {
		public long id;
		public String token;
		public String text;
		public byte[] media;
	}

	/** request token -> oauth_callback */
	public final Map<String, String> callbacks = new HashMap<>();
	/** request token -> verifier issued when the user signed in */
	public final Map<String, String> verifiers = new HashMap<>();
	/** access token -> user id */
	public final Map<String, Long> accessTokens = new HashMap<>();
	public final List<Tweet> tweets = new ArrayList<>();

	synchronized void serve(Req r) throws Exception {
		String token = r.p("oauth_token");
		switch (r.path) {
		case "/oauth/request_token":
			if (r.p("oauth_callback") == null) {
				unauthorized(r, "oauth_callback needed");
				return;
			}
			String requestToken = newToken();
			callbacks.put(requestToken, r.p("oauth_callback"));
			r.send(200, "text/plain", ("oauth_token=" + requestToken + "&oauth_token_secret=" + newToken()
					+ "&oauth_callback_confirmed=true").getBytes());
			return;
		case "/oauth/authenticate":
			String callback = token == null ? null : callbacks.get(token);
			if (callback == null) {
				unauthorized(r, "unknown request token");
				return;
			}
			String verifier = newToken();
			verifiers.put(token, verifier);
			r.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
			return;
		case "/oauth/access_token":
			if (token == null || r.p("oauth_verifier") == null || !r.p("oauth_verifier").equals(verifiers.get(token))) {
				unauthorized(r, "invalid request token or verifier");
				return;
			}
			verifiers.remove(token);
			callbacks.remove(token);
			String accessToken = newToken();
			long user = accessTokens.size() + 1;
			accessTokens.put(accessToken, user);
			r.send(200, "text/plain", ("oauth_token=" + accessToken + "&oauth_token_secret=" + newToken()
					+ "&user_id=" + user + "&screen_name=user" + user).getBytes());
			return;
		case "/1.1/statuses/update_with_media.json":
			Long owner = token == null ? null : accessTokens.get(token);
			if (owner == null) {
				unauthorized(r, "Invalid or expired token.");
				return;
			}
			byte[] media = r.parts.get("media[]");
			if (r.p("status") == null || media == null || media.length == 0) {
				r.json(400, "{\"errors\":[{\"message\":\"Missing or invalid url parameter.\",\"code\":195}]}");
				return;
			}
			Tweet t = new Tweet();
			t.id = tweets.size() + 1;
			t.token = token;
			t.text = r.p("status");
			t.media = media;
			tweets.add(t);
			r.json("{\"id\":" + t.id + ",\"id_str\":\"" + t.id + "\",\"text\":" + Req.q(t.text)
					+ ",\"user\":{\"id\":" + owner + ",\"screen_name\":\"user" + owner + "\"}}");
			return;
		default:
			r.json(404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void unauthorized(Req r, String msg) throws Exception {
		r.json(401, "{\"errors\":[{\"message\":" + Req.q(msg) + ",\"code\":89}]}");
	}
}
