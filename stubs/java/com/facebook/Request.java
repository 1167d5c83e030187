// Stand-in for the Facebook SDK's Request (no SDK can be had): a photo upload to the Graph API.
package com.facebook;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	/** @return the new photo's id, or null when Graph answers an error */
	public static String uploadPhoto(Session session, File png) throws IOException {
		HttpPost post = new HttpPost("http://graph.facebook.com/me/photos");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("source", new FileBody(png, "image/png"));
		entity.addPart("access_token", new StringBody(session.getAccessToken()));
		post.setEntity(entity);
		String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
		try {
			JSONObject o = new JSONObject(answer);
			return o.has("error") ? null : o.getString("id");
		} catch (JSONException e) {
			throw new IOException("unreadable Graph answer: " + answer);
		}
	}
}
