/*
 * Uploads a captured photo to the server as a multipart POST, then looks up a city name for its
 * coordinates and records the result in the local database. onPreExecute shows the sending panel
 * on the UI thread, and doInBackground performs both network calls off it. The background step
 * returns the server's photo id as a string, or "-1" on failure, and leaves the city name in the
 * cityName field. onPostExecute then reads both values to choose between storing a new photo and
 * attaching a reply to an existing album. In every case it finally re-enables the activity's
 * buttons and closes the activity with the parsed id.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.activities.CameraActivity;
import com.dortevel.tactrick.app.ApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPhotoTask extends AsyncTask<Void, Void, String> {
	
	private String cityName;
	private HashMap<String, String> photoParams;  
	private ApplicationContext appContext;
	private byte[] photoData;
	private CameraActivity activity;

	public SendPhotoTask(ApplicationContext appContext, HashMap<String, String> params, byte[] photoData, CameraActivity activity) {
		this.photoParams = params;
		this.appContext = appContext;
		this.photoData = photoData;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Void... params) {
		// "-1" is the failure sentinel. It stays when the request throws IOException or when the
		// reply has no integer photoid, and onPostExecute tests for it.
		String res = "-1";
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost("http://api.example/push?");
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("phone_id", new StringBody(photoParams.get("phone_id")));
			// The "photo" entry is a file path, not image data; the file is streamed as the part
			// body with type image/png.
			entity.addPart("photo", new FileBody(new File(photoParams.get("photo")), "image/png"));
			entity.addPart("lat", new StringBody(photoParams.get("lat")));
			entity.addPart("lon", new StringBody(photoParams.get("lon")));
			String replyPhotoId = photoParams.get("reply_photo_id");
			// "0" marks a new photo rather than a reply, and then the part is omitted. The map
			// must contain reply_photo_id, since equals is called on the value.
			if (!replyPhotoId.equals("0")) entity.addPart("reply_photo_id", new StringBody(replyPhotoId));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			InputStream is = response.getEntity().getContent();
			// The body is read line by line and joined without separators, which is harmless for a
			// single JSON object.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			reader.close();
			JSONObject jObject;
			try {
				jObject = new JSONObject(sb.toString());
				// For example, a reply of {"photoid":42} gives res "42".
				res = String.valueOf(jObject.getInt("photoid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Geocoding runs here, off the UI thread, even if photoid was missing. Its result is
			// kept in a field because onPostExecute receives only res.
			cityName = getCityName(Double.parseDouble(photoParams.get("lat")), Double.parseDouble(photoParams.get("lon")));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and IOException, so the client's connections are always
			// released.
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showSendPhotoPanel();
	}
	
	@Override
	protected void onPostExecute(String res) {
		super.onPostExecute(res);
		if (!res.equals("-1")) {
			// A reply id of "0" takes the new-photo branch; any other value takes the reply
			// branch.
			if (photoParams.get("reply_photo_id").equals("0")) {
				// the server holds the photo, so it is stored even when no city was found
				if (cityName == null) cityName = "nullString";
				// New photo: it is stored under the server id with its bytes, coordinates and
				// city. The album row then uses that same id for both arguments, so the photo
				// starts its own album.
				appContext.addPhotoToDB(Integer.parseInt(res), 0, photoData, Double.valueOf(photoParams.get("lat")), Double.valueOf(photoParams.get("lon")), cityName, "nullString", 1, null);
				appContext.getDataBase().addAlbomPhoto(Integer.parseInt(res), Integer.parseInt(res));
			} else {
				// Reply: the answered photo is flagged as sent, and the new server id is added to
				// the album named by albom_photo_id, which must then be present in the map.
				appContext.getDataBase().updateSend(Integer.parseInt(photoParams.get("reply_photo_id")), 1);
				appContext.getDataBase().addAlbomPhoto(Integer.parseInt(photoParams.get("albom_photo_id")), Integer.parseInt(res));
			}
		}
		activity.setEnabledButtons(true);
		activity.hideSendPhotoPanel();
		// Reached on failure too, so finishActivity can receive -1.
		activity.finishActivity(Integer.parseInt(res));
	}

	/**
	 * Returns "nullString" without any request when either coordinate is exactly 0, for example
	 * lat 0.0 and lon 30.5. It returns null when the request or the JSON parse fails or when
	 * nothing matches, and the caller replaces null with "nullString" before storing.
	 */
	private String getCityName(double lat, double lon) {
        String ret = null;
        // The coordinates are concatenated using Java's default double formatting, such as
        // 55.75,37.61.
        String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lon + "&language=en&sensor=true";
        if (lat != 0 && lon != 0){ 
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            try {
                HttpResponse response = httpclient.execute(httppost);
                response.getParams();
                HttpEntity resEntity = response.getEntity();
                InputStream is = resEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                reader.close();
                try {
                    // Only the "results" array is searched; a reply without it throws
                    // JSONException and is logged.
                    JSONArray resultArray = new JSONObject(sb.toString()).getJSONArray("results");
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
        }
        else ret = "nullString";
        return ret;
    }
	
	/**
	 * Three passes in falling priority: a locality's long_name, then a level-2 area's short_name,
	 * then a level-1 area's long_name. A later pass runs only if earlier ones found nothing.
	 * array.getString(i) yields the result's whole JSON text, so a result qualifies if the keyword
	 * appears anywhere in it. There is no break, so the last matching component wins.
	 */
	private String findCityObject(JSONArray array) throws JSONException {
		String ret = null;
		JSONArray addressArray;
		int i = 0;
		/* locality */
		for (i = 0; i < array.length(); i++) {
			if (array.getString(i).contains("locality")) {
				addressArray = new JSONArray(array.getJSONObject(i).getString("address_components"));
				for (int y = 0; y < addressArray.length(); y++) {
					// The quotes make "sublocality" types fail to match, because in
					// "\"sublocality\"" the word locality is preceded by b, not a quote.
					if (addressArray.getJSONObject(y).getString("types").contains("\"locality\"")) ret = addressArray.getJSONObject(y).getString("long_name");
				}
			}	
		}
		/* administrative_area_level_2 */
		if (ret == null) {
			for (i = 0; i < array.length(); i++) {
				if (array.getString(i).contains("administrative_area_level_2")) {
					addressArray = new JSONArray(array.getJSONObject(i).getString("address_components"));
					for (int y = 0; y < addressArray.length(); y++) {
						if (addressArray.getJSONObject(y).getString("types").contains("administrative_area_level_2"))ret = addressArray.getJSONObject(y).getString("short_name");
					}
				}	
			}
		}
		/* administrative_area_level_1 */
		if (ret == null) {
			for (i = 0; i < array.length(); i++) {
				if (array.getString(i).contains("administrative_area_level_1")) {
					addressArray = new JSONArray(array.getJSONObject(i).getString("address_components"));
					for (int y = 0; y < addressArray.length(); y++) {
						if (addressArray.getJSONObject(y).getString("types").contains("administrative_area_level_1"))ret = addressArray.getJSONObject(y).getString("long_name");
					}
				}	
			}
		}
		return ret;
	}
	
	@SuppressWarnings("unused")
	private String findCountryObject(JSONArray array) throws JSONException {
		String ret = null;
		JSONArray addressArray;
		int i = 0;
		for (i = 0; i < array.length(); i++) {
			if (array.getString(i).contains("locality")) {
				addressArray = new JSONArray(array.getJSONObject(i).getString("address_components"));
				for (int y = 0; y < addressArray.length(); y++) {
					if (addressArray.getJSONObject(y).getString("types").contains("country")) ret = addressArray.getJSONObject(y).getString("long_name");
				}
			}	
		}
		return ret;
	}
}
