/*
 * Registers this phone with the photo server by sending its phone id and the GCM id given in
 * args[0] from a background thread. The response is not read; failures are only logged.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.app.ApplicationContext;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegPhoneTask extends AsyncTask<String, Void, Void> {

	private ApplicationContext appContext;


	public RegPhoneTask(ApplicationContext appContext) {
		this.appContext = appContext;
	}
	
	protected Void doInBackground(String... args) {

		HttpClient httpclient = new DefaultHttpClient(); // обьект запроса
															// клиента
		HttpPost httppost = new HttpPost("http://photoserver.example/reg?phone_id="
				+ appContext.getPhoneId() + "&gcm_id=" + args[0]);
		try {
			// The success message is logged whenever execute returns, whatever the HTTP status
			// code.
			httpclient.execute(httppost);
			Log.e("TEST_REG", "REGISTRATION COMPLITE");

		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			// Releases the client's connections whether registration succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}
}
