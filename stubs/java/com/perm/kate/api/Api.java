// Stand-in for the VK API library's Api (not served): the wall photo calls of the VK API.
package com.perm.kate.api;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

	private final String access_token;

	public Api(String access_token, String api_id) {
		this.access_token = access_token;
	}

	public String photosGetWallUploadServer(Long user_id, Long group_id) throws IOException, JSONException, KException {
		// user_id is not sent here, though the library passes it on alongside group_id.
		return call("photos.getWallUploadServer", "group_id", group_id).getJSONObject("response").getString("upload_url");
	}

	public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id)
			throws IOException, JSONException, KException {
		JSONArray array = call("photos.saveWallPhoto", "server", server, "photo", photo, "hash", hash, "user_id", user_id,
				"group_id", group_id).getJSONArray("response");
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < array.length(); i++) {
			Photo p = new Photo();
			// Only this composed id is filled here; the library's Photo carries the saved photo's
			// own fields.
			p.id = "photo" + array.getJSONObject(i).getLong("owner_id") + "_" + array.getJSONObject(i).getLong("id");
			photos.add(p);
		}
		return photos;
	}

	public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
			boolean friends_only, boolean from_group, boolean signed, String lat, String lon, Long publish_date,
			Long post_id) throws IOException, JSONException, KException {
		String attach = attachments == null ? null : TextUtils.join(",", attachments);
		return call("wall.post", "owner_id", owner_id, "message", text, "attachments", attach, "services", export,
				"friends_only", friends_only ? 1 : null, "from_group", from_group ? 1 : null, "signed", signed ? 1 : null,
				"lat", lat, "long", lon, "publish_date", publish_date, "post_id", post_id)
				.getJSONObject("response").getLong("post_id");
	}

	/** POSTs the token and the non-null name/value pairs to the method; an error answer throws KException. */
	private JSONObject call(String method, Object... params) throws IOException, JSONException, KException {
		StringBuilder body = new StringBuilder("access_token=" + URLEncoder.encode(access_token, "UTF-8"));
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) body.append('&').append(params[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.vk.com/method/" + method).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) answer.write(buf, 0, n);
		in.close();
		JSONObject o = new JSONObject(answer.toString("UTF-8"));
		if (o.has("error")) {
			JSONObject e = o.getJSONObject("error");
			throw new KException(e.getInt("error_code"), e.getString("error_msg"));
		}
		return o;
	}
}
