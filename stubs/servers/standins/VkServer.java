// Stands in for VK's OAuth and API servers (oauth.vk.com, api.vk.com): sign-in, wall photo upload, wall post.
package standins;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VkServer {

	public static class Post {
		public long id;
		public long owner;
		public String message;
		/** "photoUID_PID" names, keys of {@link VkServer#photos} */
		public List<String> attachments;
	}

	/** issued access token -> user id */
	public final Map<String, Long> tokens = new HashMap<>();
	/** uploaded, not yet saved photos: photo name -> bytes */
	public final Map<String, byte[]> uploads = new HashMap<>();
	/** saved wall photos: "photoUID_PID" -> bytes */
	public final Map<String, byte[]> photos = new LinkedHashMap<>();
	public final List<Post> posts = new ArrayList<>();
	/** the host that photos.getWallUploadServer names for the upload */
	public String uploadHost = "api.vk.com";

	synchronized void serve(Req r) throws Exception {
		if (r.path.equals("/authorize")) {
			if (r.p("client_id") == null || r.p("redirect_uri") == null) {
				r.send(400, "text/plain", "client_id and redirect_uri needed".getBytes());
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			long user = tokens.size() + 1;
			tokens.put(token, user);
			r.redirect(r.p("redirect_uri") + "#access_token=" + token + "&expires_in=0&user_id=" + user);
			return;
		}
		if (r.path.equals("/upload")) {
			byte[] data = r.parts.get("photo");
			if (data == null || data.length == 0) {
				r.json("{\"error\":\"no photo\"}");
				return;
			}
			String name = "u" + (uploads.size() + 1);
			uploads.put(name, data);
			r.json("{\"server\":1,\"photo\":" + Req.q(name) + ",\"hash\":\"" + md5(data) + "\"}");
			return;
		}
		if (!r.path.startsWith("/method/")) {
			r.send(404, "text/plain", new byte[0]);
			return;
		}
		Long user = r.p("access_token") == null ? null : tokens.get(r.p("access_token"));
		if (user == null) {
			error(r, 5, "User authorization failed");
			return;
		}
		switch (r.path.substring(8)) {
		case "photos.getWallUploadServer":
			r.json("{\"response\":{\"upload_url\":\"http://" + uploadHost + "/upload?user_id=" + user + "\"}}");
			return;
		case "photos.saveWallPhoto":
			byte[] data = r.p("photo") == null ? null : uploads.get(r.p("photo"));
			if (data == null || !md5(data).equals(r.p("hash")) || !"1".equals(r.p("server"))) {
				error(r, 100, "One of the parameters specified was missing or invalid: photo, server or hash");
				return;
			}
			uploads.remove(r.p("photo"));
			int pid = photos.size() + 1;
			photos.put("photo" + user + "_" + pid, data);
			r.json("{\"response\":[{\"id\":" + pid + ",\"owner_id\":" + user + "}]}");
			return;
		case "wall.post":
			Post post = new Post();
			post.owner = r.p("owner_id") == null ? user : Long.parseLong(r.p("owner_id"));
			post.message = r.p("message");
			post.attachments = r.p("attachments") == null ? new ArrayList<>() : Arrays.asList(r.p("attachments").split(","));
			for (String a : post.attachments) {
				if (!photos.containsKey(a)) {
					error(r, 100, "One of the parameters specified was missing or invalid: attachments");
					return;
				}
			}
			post.id = posts.size() + 1;
			posts.add(post);
			r.json("{\"response\":{\"post_id\":" + post.id + "}}");
			return;
		default:
			error(r, 3, "Unknown method passed");
		}
	}

	private static void error(Req r, int code, String msg) throws Exception {
		r.json("{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + Req.q(msg) + "}}");
	}

	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
