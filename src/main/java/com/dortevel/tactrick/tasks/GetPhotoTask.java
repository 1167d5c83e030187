/*
 * Fetches the list of new photos for this phone from the photo server on a background thread and
 * stores each new one in the local database. For each entry it downloads the photo bytes, a static
 * map image of the photo's coordinates and a city name from reverse geocoding, then acknowledges
 * the photo to the server. doInBackground returns the value that addPhotoToDB gave for the last
 * newly stored photo, or -1. onPostExecute then runs on the UI thread: it shows a notification,
 * refreshes the photo list and updates the open album when that value matches it.
 */
package com.dortevel.tactrick.tasks;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;

import com.dortevel.tactrick.app.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotoTask extends AsyncTask<Void, Void, Integer> {
	
	private ApplicationContext appContext;
	/**Show notification or not*/
	private boolean showNotification;
	/**new photo count from server*/
	private String count;

	/**
	 * @param context
	 *            data base context
	 * @param showNotification
	 *            true for show notification, false for don't show
	 * @param count
	 *            new count photos got from server
	 */
	public GetPhotoTask(ApplicationContext context, boolean showNotification,
			String count) {
		appContext = context;
		this.showNotification = showNotification;
		this.count = count;
	}

	protected Integer doInBackground(Void... args) {

		// Stays -1 when the request fails, the JSON cannot be parsed or no entry is newly stored.
		int ret = -1;
		// Each call builds its own client, and the finally block shuts down its connection manager
		// so connections are released even after an exception.
		HttpClient httpclient = new DefaultHttpClient(); // обьект запроса
															// клиента
		HttpPost httppost = new HttpPost("http://photoserver.example/new?phone_id="
				+ appContext.getPhoneId());
		try {
			HttpResponse response = httpclient.execute(httppost);
			response.getParams();
			HttpEntity resEntity = response.getEntity();
			InputStream is = resEntity.getContent();

			// The whole body is read into one string with line breaks dropped, which leaves JSON
			// valid because newlines are only whitespace there; 8 is the reader's buffer size in
			// characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			reader.close();
			// Parsing, every per-photo download and the acknowledgements all run here on the
			// background thread.
			ret = getPhotoFromJSON(sb.toString());

		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return ret;
	}

	protected void onPostExecute(Integer res) {
		super.onPostExecute(res);
		try {
			// The notification shows the count passed to the constructor, not res, and only when a
			// photo was actually stored.
			if (showNotification == true) {
				if (res != -1) {
					appContext.showNotification(count);
				}
			}
			// обновляем список фото
			appContext.getMainActivity().setVerticalUserPhotoList();

			// если открыт албом то добавляем полученное фото
			if (res != -1 &&//
					res == appContext.getCurrentAlbomId()) {
				appContext.getMainActivity().updateAlbomPhotosList(res);
			}

		} catch (NullPointerException e) {
			Log.e("NOTIFICATION_PHOTO", "NULL POINER");
		}
	}

	/**
	 * Скачиваем фотку
	 * 
	 * @param photoUrl
	 *            ссылка на фотку
	 * @return массив байтов фотки
	 */
	private byte[] downloadPhoto(String photoUrl) {
		// Null tells the caller that the download failed.
		byte[] ret = null;

		// "nullString" is what prepareGoogleMapUrl returns for zero coordinates; a one-byte array
		// passes the caller's null check, so the photo can still be stored without a real map.
		if (photoUrl.equals("nullString") == true)
			ret = new byte[1];
		else {
			try {
				URL url = new URL(photoUrl);
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				try {
					// 3000 is only the initial capacity; the buffer grows as bytes are appended.
					ByteArrayBuffer baf = new ByteArrayBuffer(3000);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					ret = baf.toByteArray();
				} finally {
					bis.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * @param jsonString
	 *            строка из JSON фотки с сервера
	 * @return id полученной фотки
	 */
	private int getPhotoFromJSON(String jsonString) {
		// When several photos are stored in one call, the last one's result is kept.
		int ret = -1;
		JSONArray photoArray;
		try {
			photoArray = new JSONArray(jsonString);
			// A JSONException on any element ends the loop, but photos stored before it remain and
			// ret keeps their result.
			for (int i = 0; i < photoArray.length(); i++) {
				JSONObject photoObject = photoArray.getJSONObject(i);
				byte[] photoData = null;
				byte[] mapData = null;
				int serverPhotoId = 0;
				int replyPhotoId = 0;
				String city = null;
				double lat = 0;
				double lon = 0;

				// getInt throws JSONException if either key is missing, which aborts the rest of
				// the array.
				serverPhotoId = photoObject.getInt("photo_id_a");
				replyPhotoId = photoObject.getInt("photo_id_q");

				// Entries whose photo_id_a is 0 are skipped: nothing is downloaded, stored or
				// acknowledged.
				if (serverPhotoId != 0) {
					lat = photoObject.getDouble("lat");
					lon = photoObject.getDouble("lon");

					photoData = downloadPhoto("http://photoserver.example"
							+ photoObject.getString("photo_url"));
					// The map is requested at zoom 6 with English labels.
					mapData = downloadPhoto(prepareGoogleMapUrl(lat, lon, 6,
							"en"));
					// City is null on network or JSON failure or when no match is found, and
					// "nullString" when a coordinate is zero.
					city = getCityName(lat, lon);

					// All three downloads must succeed; otherwise the photo is neither stored nor
					// acknowledged.
					if (photoData != null && mapData != null && city != null) {
						Cursor stored = appContext.getDataBase()
								.getServerPhotoId(serverPhotoId);
						// The duplicate check is by server photo id, so a photo already in the
						// database is not added again.
						if (stored.getCount() <= 0) {
							ret = appContext.addPhotoToDB(serverPhotoId,
									replyPhotoId, photoData, lat, lon, city,
									"nullString", 0, mapData);
						}
						stored.close();
						// The acknowledgement is sent whether or not the row was newly added.
						sendSet(serverPhotoId);
					} else {
						Log.e("DOWNLOAD_PHOTO", "photoData->" + photoData);
						Log.e("DOWNLOAD_PHOTO", "mapData->" + mapData);
						Log.e("DOWNLOAD_PHOTO", "city->" + city);
						Log.e("DOWNLOAD_PHOTO", "ERROR");
					}

				}
			}
		} catch (JSONException e) {
			Log.e("JSON_DOWNLOAD_ERROR", "->" + e);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds url to google maps photo
	 * 
	 * @param posLat
	 *            - user position latitude
	 * @param posLon
	 *            - user position longitude
	 * @param zoom
	 *            google maps map zoom
	 * @param lenguage
	 *            - map lenguage
	 */
	private String prepareGoogleMapUrl(double posLat, double posLon, int zoom,
			String lenguage) {

		// Example: 260 by 206 dp on a screen with density 2.0 gives a 520x412 pixel map.
		int mapPhotoWidth = 0;
		int mapPhotoHeight = 0;
		String imgURL = null;
		// A coordinate of exactly 0 on either axis is treated as no location.
		if (posLat != 0 && posLon != 0) {
			mapPhotoWidth = (int) TypedValue
					.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							260.0F,
							appContext.getResources().getDisplayMetrics());
			mapPhotoHeight = (int) TypedValue
					.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							206.0F,
							appContext.getResources().getDisplayMetrics());

			// %7C is the URL-encoded pipe that separates the marker colour from its position.
			imgURL = "http://maps.googleapis.com/maps/"//
					+ "api/staticmap?center=" + posLat + "," + posLon//
					+ "&zoom=" + zoom + "&size=" + mapPhotoWidth + "x"//
					+ mapPhotoHeight + "&markers=color:" + "blue%7C"//
					+ posLat + "," + posLon + "&language=" + lenguage//
					+ "&sensor=false"//
					+ "&key=YOUR_GOOGLE_MAPS_API_KEY";
		} else
			return "nullString";
		return imgURL;
	}

	/**
	 * Send that photo was downloaded
	 * 
	 * @param photo_id
	 *            id downloaded photo.
	 */
	private void sendSet(int photo_id) {
		// The response body is read and discarded; failures are only logged, so a failed
		// acknowledgement does not undo the stored photo.
		HttpClient httpclient = new DefaultHttpClient(); // обьект запроса
															// клиента
		HttpPost httppost = new HttpPost("http://photoserver.example/setseen?photo_id="
				+ photo_id + "&phone_id=" + appContext.getPhoneId());
		try {
			HttpResponse response = httpclient.execute(httppost);
			response.getParams();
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

		} catch (ClientProtocolException e) {
			Log.e("ClientProtocolException", "" + e);
		} catch (IOException e) {
			Log.e("IOException", "" + e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Google to user position city name
	 * 
	 * @param lat
	 *            user position latitude
	 * @param lon
	 *            user position longitude
	 */
	private String getCityName(double lat, double lon) {
		String ret = null;
		if (lat != 0 && lon != 0) {
			HttpClient httpclient = new DefaultHttpClient(); // обьект запроса
			// клиента
			HttpPost httppost = new HttpPost(
					"http://maps.googleapis.com/maps/api/geocode/json?latlng="
							+ lat + "," + lon + "&language=en&sensor=true");
			try {
				HttpResponse response = httpclient.execute(httppost);
				response.getParams();
				HttpEntity resEntity = response.getEntity();
				InputStream is = resEntity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				reader.close();

				try {
					JSONObject jObject = new JSONObject(sb.toString());
					JSONArray resultArray = jObject.getJSONArray("results");
					// A result without locality or administrative area components leaves ret null.
					ret = findCityObject(resultArray);
				} catch (JSONException e) {
					Log.e("GEOCODE JSON ERRO ", "-> " + e);
					e.printStackTrace();
				}

			} catch (ClientProtocolException e) {
				Log.e("ClientProtocolException", "" + e);
			} catch (IOException e) {
				Log.e("IOException", "" + e);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} else {
			ret = "nullString";
		}
		return ret;
	}

	/**
	 * Get city name from JSON array.
	 * 
	 * @param resultArray
	 * @throws JSONException
	 */
	private String findCityObject(JSONArray resultArray) throws JSONException {
		// Three passes run in falling order of detail: locality long_name, then
		// administrative_area_level_2 short_name, then administrative_area_level_1 short_name.
		// Within a pass a later match overwrites an earlier one. The outer test searches the raw
		// JSON text of a whole result, while the inner test checks each component's types text.
		String ret = null;

		JSONArray addressArray;
		for (int i = 0; i < resultArray.length(); i++) {

			if (resultArray.getString(i).contains("locality") == true) {
				JSONObject result = resultArray.getJSONObject(i);
				addressArray = new JSONArray(
						result.getString("address_components"));
				for (int y = 0; y < addressArray.length(); y++) {

					if (addressArray.getJSONObject(y).getString("types")
							.contains("\"locality\"") == true) {
						ret = addressArray.getJSONObject(y).getString("long_name");
					}
				}
			}

		}
		if (ret == null) {// if not locality
			for (int i = 0; i < resultArray.length(); i++) {

				if (resultArray.getString(i).contains(
						"administrative_area_level_2") == true) {
					JSONObject result = resultArray.getJSONObject(i);
					addressArray = new JSONArray(
							result.getString("address_components"));
					for (int y = 0; y < addressArray.length(); y++) {

						if (addressArray
								.getJSONObject(y)
								.getString("types")
								.contains("administrative_area_level_2") == true) {
							ret = addressArray.getJSONObject(y).getString(
									"short_name");
						}
					}
				}
			}
		}

		if (ret == null) {// if not level 2
			for (int i = 0; i < resultArray.length(); i++) {

				if (resultArray.getString(i).contains(
						"administrative_area_level_1") == true) {
					JSONObject result = resultArray.getJSONObject(i);
					addressArray = new JSONArray(
							result.getString("address_components"));
					for (int y = 0; y < addressArray.length(); y++) {

						if (addressArray
								.getJSONObject(y)
								.getString("types")
								.contains("administrative_area_level_1") == true) {
							ret = addressArray.getJSONObject(y).getString(
									"short_name");
						}
					}
				}
			}

		}

		return ret;
	}
}
