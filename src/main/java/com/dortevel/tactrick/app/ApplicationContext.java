package com.dortevel.tactrick.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.views.PhotoFrameLayout;
import com.google.android.gcm.GCMRegistrar;
import com.perm.kate.api.Api;

import java.util.UUID;

/**
 * The application: holds the database, the phone id, the preferences and the state the screens
 * share, and decodes the stored photos for the views.
 */
public class ApplicationContext extends Application {

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String VK_APP_ID = "YOUR_VK_APP_ID";

	private DataBase dataBase;
	private SharedPreferences preferences;
	private MainActivity mainActivity;
	private PhotoFrameLayout currentPhotoFrameLayout;
	// reply_photo_id of the open album panel, 0 when none
	private int currentAlbomId;
	private int currentAlbomPhotoCount;

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences("tactrick", Context.MODE_PRIVATE);
		dataBase = new DataBase(this);
		dataBase.open();
		// the registration id reaches GCMIntentService.onRegistered, which registers the phone
		GCMRegistrar.register(this, GCM_SENDER_ID);
	}

	public DataBase getDataBase() {
		return dataBase;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public String getPhoneId() {
		String phoneId = preferences.getString("phone_id", null);
		if (phoneId == null) {
			phoneId = UUID.randomUUID().toString();
			preferences.edit().putString("phone_id", phoneId).commit();
		}
		return phoneId;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	public PhotoFrameLayout getCurrentPhotoFrameLayout() {
		return currentPhotoFrameLayout;
	}

	public void setCurrentPhotoFrameLayout(PhotoFrameLayout frame) {
		currentPhotoFrameLayout = frame;
	}

	public int getCurrentAlbomId() {
		return currentAlbomId;
	}

	public void setCurrentAlbomId(int replyPhotoId) {
		currentAlbomId = replyPhotoId;
	}

	public int getCurrentAlbomPhotoCount() {
		return currentAlbomPhotoCount;
	}

	public void setCurrentAlbomPhotoCount(int count) {
		currentAlbomPhotoCount = count;
	}

	/**
	 * The newest last known location of the enabled providers, or null.
	 */
	public Location getLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location res = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (res == null || location.getTime() > res.getTime()))
					res = location;
			}
		} catch (SecurityException e) {
			// location permission not granted
		}
		return res;
	}

	/**
	 * Stores a photo; a received photo (ownPhoto 0) is new, a sent one (ownPhoto 1) is not.
	 * Returns the photo's conversation id, its reply_photo_id.
	 */
	public int addPhotoToDB(int serverPhotoId, int replyPhotoId, byte[] photo, double lat,
			double lon, String city, String country, int ownPhoto, byte[] map) {
		dataBase.addUserPhoto(serverPhotoId, replyPhotoId, photo, lat, lon, city, country, 0, 0,
				ownPhoto, ownPhoto == 1 ? 0 : 1, map, 0, 0, 0);
		return replyPhotoId;
	}

	public Api getVkApi() {
		return new Api(preferences.getString("vk_access_token", null), VK_APP_ID);
	}

	/**
	 * The saved VK account, or null before the VK sign-in.
	 */
	public VkAccount getVkAccount() {
		if (!preferences.contains("vk_access_token"))
			return null;
		VkAccount account = new VkAccount();
		account.access_token = preferences.getString("vk_access_token", null);
		account.user_id = preferences.getLong("vk_user_id", 0);
		return account;
	}

	public void setVkAccount(String accessToken, long userId) {
		preferences.edit().putString("vk_access_token", accessToken).putLong("vk_user_id", userId).commit();
	}

	public void showNotification(String count) {
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.app_icon)
				.setTicker(getText(R.string.notification_status_bar_msg))
				.setContentTitle(getText(R.string.notification_content_title))
				.setContentText(getString(R.string.notification_content_msg, count))
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}

	public Bitmap getBitmapFromBlob(byte[] data) {
		return decode(data, 0);
	}

	public Bitmap getBitmapForUserList(byte[] data) {
		return decode(data, 300);
	}

	public Bitmap getMiniBitmapForUserList(byte[] data) {
		return decode(data, 90);
	}

	public Bitmap getBitmapForAlbomList(byte[] data) {
		return decode(data, 300);
	}

	public Bitmap getBitmapMap(byte[] data) {
		return decode(data, 260);
	}

	/**
	 * Scales a taken photo to the camera border, 232x322 dp.
	 */
	public Bitmap getBitmapForPhotoPreview(Bitmap bitmap) {
		return Bitmap.createScaledBitmap(bitmap, dp(232), dp(322), true);
	}

	/**
	 * Decodes a stored image, halving it while it stays wider than widthDp (0 keeps it whole);
	 * null for a blob that is no image.
	 */
	private Bitmap decode(byte[] data, int widthDp) {
		if (data == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (widthDp > 0 && options.outWidth / (options.inSampleSize * 2) >= dp(widthDp))
			options.inSampleSize *= 2;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
