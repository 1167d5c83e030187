// Stands in for Facebook's Graph API (graph.facebook.com): app sign-in token and photo upload.
package standins;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FacebookServer {

	/** issued access token -> client id */
	public final Map<String, String> tokens = new HashMap<>();
	/** uploaded photo id -> PNG bytes */
	public final Map<String, byte[]> photos = new LinkedHashMap<>();

	synchronized void serve(Req r) throws Exception {
		switch (r.path) {
		case "/oauth/access_token":
			// Any client_id gets a token here; Graph also checks the app secret and grant type
			// before it issues one.
			if (r.p("client_id") == null) {
				error(r, "Missing client_id parameter.", 101);
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, r.p("client_id"));
			r.json("{\"access_token\":\"" + token + "\"}");
			return;
		case "/me/photos":
			String client = r.p("access_token") == null ? null : tokens.get(r.p("access_token"));
			if (client == null) {
				error(r, "Invalid OAuth access token", 190);
				return;
			}
			byte[] data = r.parts.get("source");
			if (data == null || data.length == 0) {
				error(r, "(#324) Requires upload file", 324);
				return;
			}
			String id = String.valueOf(photos.size() + 1);
			photos.put(id, data);
			r.json("{\"id\":\"" + id + "\",\"post_id\":" + Req.q(client + "_" + id) + "}");
			return;
		default:
			r.send(404, "text/plain", new byte[0]);
		}
	}

	private static void error(Req r, String msg, int code) throws Exception {
		r.json(400, "{\"error\":{\"message\":" + Req.q(msg) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}");
	}
}
