/*
 * Posts a local image file to the VK wall in three API steps on a background thread. It first asks
 * the API for an upload server URL, then uploads the file there as multipart, then registers the
 * upload with saveWallPhoto and creates a wall post that carries it. The posted flag records
 * success, and onPostExecute uses it to choose the toast text and to re-enable the VK button on
 * the current photo frame.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.perm.kate.api.KException;
import com.perm.kate.api.Photo;
import com.dortevel.tactrick.R;
import com.dortevel.tactrick.app.ApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PostVkPhotoTask extends AsyncTask<String, Void, Void> {

	private ApplicationContext appContext;
	// set once the wall post is made
	private boolean posted;
	
	/**
	 * Constructor
	 * 
	 * @param appContext
	 */
	public PostVkPhotoTask(ApplicationContext appContext) {
		this.appContext = appContext;
	}


	protected Void doInBackground(String... params) {
		try {
			String serverUrl = appContext.getVkApi().photosGetWallUploadServer(null, null);
			// params[0] is the path of the image file on the phone.
			String photoInfo = sendPhotoToVkServer(params[0], serverUrl);
			// A failed upload is turned into an IOException so it ends in the same catch block as
			// other I/O errors.
			if (photoInfo == null) throw new IOException("the photo did not reach the upload server");

			// The upload server's reply must hold server, photo and hash; a missing key throws
			// JSONException and nothing is posted.
			JSONObject jObject = new JSONObject(photoInfo);
			String server = jObject.getString("server");
			String photo = jObject.getString("photo");
			String hash = jObject.getString("hash");

			ArrayList<Photo> photos = appContext.getVkApi().saveWallPhoto(server, photo, hash, null, null);
			// Only the first saved photo is attached to the post.
			Photo photoApiObject = photos.get(0);

			Collection<String> attach = new ArrayList<String>();
			attach.add(photoApiObject.id);
			appContext.getVkApi().createWallPost(appContext.getVkAccount().user_id, null, attach, null, false,
							false, false, null, null, null, null);
			// Set only after all three calls succeed, so any caught exception leaves it false and
			// the error toast is shown.
			posted = true;

		} catch (MalformedURLException e) {
			Log.e("ERROR 1", "+" + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ERROR 2", "+" + e);
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e("ERROR 3", "+" + e);
			e.printStackTrace();
		} catch (KException e) {
			Log.e("ERROR 4", "+" + e);
			e.printStackTrace();
		}

		return null;
	}

	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
		Toast.makeText(appContext,
				appContext.getText(posted ? R.string.toast_photo_posted_msg : R.string.fb_post_photo_title_error),
				Toast.LENGTH_SHORT).show();
		// enable VK button again
		if (appContext.getCurrentPhotoFrameLayout() != null) {
			appContext.getCurrentPhotoFrameLayout().setEnabledVkButton(
					true);
		}
	}

	/**
	 * Send photo to VK server via API.
	 * 
	 * @param path
	 *            photo path in phone
	 * @param uri
	 *            VK photo server path
	 * @return VK server response as String.
	 */
	private String sendPhotoToVkServer(String path, String uri) {
		// Returns the full response body, or null if the upload or reading fails.
		String res = null;
		// Create a new HttpClient and Post Header
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(uri);

		try { /*
			 * use the FileBody to upload the image
			 */
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// The part is named "photo" and labelled image/png whatever the file holds.
			entity.addPart("photo", new FileBody(new File(path), "image/png"));
			httpPost.setEntity(entity);
			// A fresh context per request, so no cookies or state carry over between uploads.
			HttpResponse response = httpClient.execute(httpPost, localContext);

			HttpEntity resEntity = response.getEntity();
			InputStream is = resEntity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			reader.close();
			res = sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}
}
