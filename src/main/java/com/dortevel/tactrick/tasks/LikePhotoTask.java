/*
 * Sends a like for the photo id in args[0], together with this phone's id, to the photo server on
 * a background thread. It reads the "photoid" field from the JSON reply and passes it to the given
 * view on the UI thread.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use it for update(get) like parameter from server 
 * and set he in current photo. Takes the photo id.
 */
public class LikePhotoTask extends AsyncTask<Integer, Void, Integer> {

	private ApplicationContext appContext;
	/** View for display like parameter*/
	private PhotoFrameLayout view;

	public LikePhotoTask(ApplicationContext context, PhotoFrameLayout v) {
		appContext = context;
		this.view = v;
	}

	protected Integer doInBackground(Integer... args) {
		// Stays null when the request fails or the reply lacks an integer "photoid".
		Integer res = null;
		HttpClient httpclient = new DefaultHttpClient(); // обьект запроса
															// клиента
		HttpPost httppost = new HttpPost("http://photoserver.example/like?photo_id="
				+ args[0] + "&phone_id=" + appContext.getPhoneId());
		try {
			HttpResponse response = httpclient.execute(httppost);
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

			JSONObject jObject;
			try {
				// The whole body is parsed as one JSON object; a parse error is printed and res
				// stays null.
				jObject = new JSONObject(sb.toString());
				res = jObject.getInt("photoid");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			// Shutting down the client's connection manager releases its connections on success
			// and failure alike.
			httpclient.getConnectionManager().shutdown();
		}
		return res;
	}

	protected void onPostExecute(Integer res) {
		super.onPostExecute(res);
		// Null is passed on unchanged when doInBackground failed.
		view.updatePhotoLike(res);
	}
}
