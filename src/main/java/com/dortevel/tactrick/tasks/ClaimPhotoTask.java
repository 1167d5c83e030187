/*
 * Sends a claim request for one photo to the photo server in the background and passes the outcome
 * to the photo frame view on the UI thread. The two execute arguments are the photo id to claim
 * and a value echoed back unchanged. The result always has two entries: first the integer under
 * the response's photoid key, or null if the request, the reading or the JSON parsing failed, then
 * the echoed value.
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
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimPhotoTask extends AsyncTask<Integer, Void, ArrayList<Integer>> {

	private PhotoFrameLayout view;
	private ApplicationContext appContext;

	public ClaimPhotoTask(ApplicationContext c, PhotoFrameLayout v) {
		view = v;
		appContext = c;
	}

	@SuppressWarnings("resource")
	@Override
	protected ArrayList<Integer> doInBackground(Integer... params) {
		ArrayList<Integer> resIntegers = new ArrayList<Integer>(2);
		Integer res = null;
		HttpClient httpclient = new DefaultHttpClient();
		// Both ids travel as query parameters of a POST with no body.
		HttpPost httppost = new HttpPost(
				"http://photo-server.example/claim?photo_id=" + params[0]
						+ "&phone_id=" + appContext.getPhoneId());
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			InputStream is = resEntity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// Lines are joined without separators, which leaves a single JSON object intact for
			// parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			reader.close();
			try {
				JSONObject jsonObject = new JSONObject(sb.toString());
				res = jsonObject.getInt("photoid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			// Runs on every path so the client made for this task releases its connections.
			httpclient.getConnectionManager().shutdown();
		}
		resIntegers.add(0, res);
		resIntegers.add(1, params[1]);
		return resIntegers;
	}

	@Override
	protected void onPostExecute(ArrayList<Integer> res) {
		super.onPostExecute(res);
		// The first argument may be null after a failure.
		view.updatePhotoClaim(res.get(0), res.get(1));
	}

}
