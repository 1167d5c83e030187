/*
 * Notifies the server that a photo was seen. It sends a POST whose query carries the photo id
 * passed to execute and the device's phone id, then reads and discards the response body. Network
 * errors are only logged, and nothing is returned to the UI thread.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.app.ApplicationContext;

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

public class SendSetTask extends AsyncTask<Integer, Void, Void> {
	
	private ApplicationContext appContext;
	
	public SendSetTask(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		HttpClient httpclient = new DefaultHttpClient();
		// params[0] must be supplied to execute; the values are joined into the query string
		// without encoding.
		HttpPost httppost = new HttpPost("http://api.example/setseen?photo_id=" + params[0] + "&phone_id=" + appContext.getPhoneId());
		try {
			HttpResponse response = httpclient.execute(httppost);
			response.getParams();
			HttpEntity resEntity = response.getEntity();
			InputStream is = resEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// The body is read to the end only to consume it; its text is never used.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			reader.close();
		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			// The connection manager is shut down whether the request succeeded or failed.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
