/*
 * A full-screen camera screen that takes a photo, crops it to an on-screen border and uploads it.
 * onCreate finds the views, wires the listeners, sets up the border background and builds
 * pictureCallback. The shutter listener focuses first when the camera is in auto mode, then calls
 * takePicture. Its callback decodes the captured bytes, crops them with getImgFromBorder, mirrors
 * shots from the front camera, shows a preview and switches to the send state. The fields
 * currentState, isFocused and currentPhoto are shared by the listeners and callbacks. sendPhoto
 * compresses currentPhoto and hands it to SendPhotoTask with the location and the replyPhotoId and
 * albomPhotoId intent extras.
 */
package com.dortevel.tactrick.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.dialogs.SendPhotoProgressDialog;
import com.dortevel.tactrick.tasks.SendPhotoTask;
import com.dortevel.tactrick.views.CameraBackgroundView;
import com.dortevel.tactrick.views.CameraSurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class CameraActivity extends Activity {

	// тек. состояние
	private int currentState;
	/**
	 * The application object, cast once in onCreate; it supplies decoding, preview scaling,
	 * location and the phone id.
	 */
	private ApplicationContext appContext;

	// фоновые элементы в превью режиме
	private CameraSurfaceView surface;
	private CameraBackgroundView background;
	private View buttonSend;
	private View buttonMake;
	private View buttonClose;
	private View buttonBack;
	private View buttonChange;
	private View borderRed;
	private View borderGreen; 

	private View sendPhotoPanel;

	/**
	 * Set by drawBackground with the display size in left/top and the border's pixel size in
	 * right/bottom; getImgFromBorder reads it back in that layout.
	 */
	private Rect transparentRect;
	// для отображения сфоткана фото в режиме выбора
	private ImageView photo;

	// состояния активити
	public static final int STATE_PREVIEW = 101;
	public static final int STATE_SEND = 102;
	public static final int STATE_CHOOSE = 103;

	// для ожидания завершения фокусировки
	private boolean isFocused;

	// для ссылки на текущую активити
	private CameraActivity activity;
	// для хранения текущего отображаемого фото
	private Bitmap currentPhoto;

	// диалог с прогрессом отправки
	private SendPhotoProgressDialog progressDialog;
	/**
	 * Built once in onCreate and passed to every takePicture call.
	 */
	private Camera.PictureCallback pictureCallback;
	
	/**
	 * Read once in onCreate; sendPhoto reads the intent extra again rather than using this field.
	 */
	private int replyPhotoId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);

		appContext = (ApplicationContext) getApplicationContext();

		// Start in preview with shooting allowed; activity gives the anonymous listeners and
		// callback a handle on this screen.
		currentState = STATE_PREVIEW;
		isFocused = true;
		activity = this;
		replyPhotoId = getReplyPhotoId();
		findViews();
		setListeners();
		drawBackground();
		hideSendPhotoPanel();
		progressDialog = new SendPhotoProgressDialog(this);

		// callback метод для создания фотки после нажатия кнопки
		pictureCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
				Bitmap res = null;
				// Of these sizes only the picture size decides where the crop lands and how large
				// it is.
				Camera.Size prevSize = camera.getParameters().getPreviewSize();
				Camera.Size pictSize = camera.getParameters().getPictureSize();
				// Decoding may yield null, in which case nothing is cropped or shown.
				Bitmap tempBitMap = appContext.getBitmapFromBlob(data);
				if (tempBitMap != null) {
					// вырезаем из основного фото
					res = getImgFromBorder(tempBitMap, prevSize.width,
							prevSize.height, pictSize.width, pictSize.height);
				}
				// стоит ли закрывать
				if (tempBitMap != null) {
					tempBitMap.recycle();
				}
				// res is null when decoding failed or the crop fell outside the source, and then
				// the screen stays out of the send state.
				if (res != null) {
					activity.setPhotoImg(res);
					activity.setCurrentState(STATE_SEND);
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// A focus started before the pause may never call back: its camera was released with the
		// surface, so shooting and switching are let through again.
		isFocused = true;
		// Reapplies the buttons and borders for the saved state, e.g. the send layout if a photo
		// was taken before the pause.
		setCurrentState(currentState);
	}

	@Override
	public void onPause() {
		super.onPause();
		hideDialogs();
	}

	// находим все вью во фрейме
	private void findViews() {
		background = findViewById(R.id.activity_camera_background);
		surface = findViewById(R.id.activity_camera_surface);

		buttonSend = findViewById(R.id.activity_camera_b_send_photo);
		buttonMake = findViewById(R.id.activity_camera_b_make_photo);
		buttonClose = findViewById(R.id.activity_camera_b_camera_close);
		buttonBack = findViewById(R.id.activity_camera_b_camera_back);
		buttonChange = findViewById(R.id.activity_camera_b_camera_change);
		borderRed = findViewById(R.id.activity_camera_iv_border_red);
		borderGreen = findViewById(R.id.activity_camera_iv_border_green);

		photo = findViewById(R.id.activity_camera_iv_photo);

		sendPhotoPanel = findViewById(R.id.activity_camera_send_photo_panel);
	}

	// навешиваем события на вьюхи
	private void setListeners() {
		buttonSend.setOnClickListener(buttonSendListener());
		buttonMake.setOnClickListener(buttonMakeListener());
		buttonClose.setOnClickListener(buttonCloseListener());
		buttonBack.setOnClickListener(buttonBackListener());
		buttonChange.setOnClickListener(buttonChangeListener());
		borderRed.setOnClickListener(redBorderListener());
	}

	// задаем кнопочки и бордеры для режима превью
	@SuppressWarnings("deprecation")
	private void setPreviewState() {
		currentState = STATE_PREVIEW;
		// The switch-camera button appears only when more than one camera exists, so it is hidden
		// on a device with one camera.
		if (Camera.getNumberOfCameras() <= 1) {
			buttonChange.setVisibility(View.GONE);
		} else {
			buttonChange.setVisibility(View.VISIBLE);
		}
		buttonClose.setVisibility(View.GONE);
		buttonBack.setVisibility(View.VISIBLE);
		buttonSend.setVisibility(View.GONE);
		buttonMake.setVisibility(View.VISIBLE);
		// Puts back the still shutter image in place of the animation started by
		// startButtonMakeAnimation.
		buttonMake.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_make_photo_1));
		borderRed.setVisibility(View.VISIBLE);
		borderGreen.setVisibility(View.GONE);
		// Clears the previous shot so the live preview shows through.
		photo.setImageBitmap(null);
	}

	// переключаем на отображение кнопок для режима отправки сообщения
	@SuppressWarnings("deprecation")
	private void setSendState() {
		currentState = STATE_SEND;

		buttonChange.setVisibility(View.GONE);
		buttonClose.setVisibility(View.VISIBLE);
		buttonBack.setVisibility(View.GONE);
		// The static send image replaces any send animation left over from an earlier upload.
		buttonSend.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_send_photo_5));
		buttonSend.setVisibility(View.VISIBLE);
		buttonMake.setVisibility(View.GONE);
		borderRed.setVisibility(View.GONE);
		borderGreen.setVisibility(View.VISIBLE);
	}

	// размеры сайза
	private Rect getDisplayRect(View v) {
		Rect ret = new Rect();
		// Fills ret with the visible area of the window that holds v; its size is right-left by
		// bottom-top.
		v.getWindowVisibleDisplayFrame(ret);
		return ret;
	}

	// отображаем фон
	private void drawBackground() {
		// Converts the 232×322 dp border to pixels, e.g. 464×644 at density 2.0; getImgFromBorder
		// repeats the same conversion.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 232, getResources()
						.getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 322, getResources()
						.getDisplayMetrics());

		Rect displayRect = getDisplayRect(background);
		int displayWidth = displayRect.right - displayRect.left;
		int displayHeight = displayRect.bottom - displayRect.top;

		// Create the transperent rectangle
		transparentRect = new Rect(displayWidth, displayHeight, width, height);
		background.drawTransparentRect(transparentRect);

	}

	// переключаем состояния активити
	public void setCurrentState(int state) {
		// Only preview and send have a layout; STATE_CHOOSE or any other value reaches default and
		// changes nothing, including currentState.
		switch (state) {
		case STATE_PREVIEW:
			setPreviewState();
			break;
		case STATE_SEND:
			setSendState();
			break;
		default:
			break;
		}

	}

	private int getReplyPhotoId(){
		// Returns 0 when there is no intent or no such extra; that 0 is what gets sent to the
		// server.
		int ret = 0;
		Intent intent = getIntent();
		if(intent!=null){
			ret = intent.getIntExtra("replyPhotoId", 0);
		}
		return  ret;
	}
	
	private int getAlbomPhotoId(){
		int ret = 0;
		Intent intent = getIntent();
		if(intent!=null){
			ret = intent.getIntExtra("albomPhotoId", 0);
		}
		return ret;
	}
	
	// отображаем сфоткнаное фото
	public void setPhotoImg(Bitmap bitmap) {
		Bitmap resBitmap;
		// Front-camera shots are flipped left to right: the matrix {-1,0,0,0,1,0,0,0,1} negates x,
		// and createBitmap with filter true smooths the result.
		if (CameraSurfaceView.CURRENT_CAMERA == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Matrix matrix = new Matrix();
			Matrix matrixMirrorY = new Matrix();
			matrixMirrorY.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
			matrix.postConcat(matrixMirrorY);
			Bitmap bitPicFinal = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The unflipped original is freed once the flipped copy exists.
			bitmap.recycle();
			resBitmap = bitPicFinal;
		} else
			resBitmap = bitmap;

		// The on-screen preview shows the unrotated image, while the copy kept for upload is
		// turned 90 degrees.
		photo.setImageBitmap(appContext.getBitmapForPhotoPreview(resBitmap));
		// сэйвим фотку для отправки на сервер

		currentPhoto = rotateBitmap(resBitmap);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(SendPhotoTask sendTask){
		sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	private View.OnClickListener buttonSendListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling send and close blocks a second upload or a return to preview while
				// this upload runs.
				startButtonSendAnimation();
				setEnabledButtons(false);
				sendPhoto();
			}
		};
	}

	private View.OnClickListener buttonMakeListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no open camera the tap is ignored entirely.
				if (surface.getCamera() != null) {

					startButtonMakeAnimation();

					// While a focus started by a border tap is pending (isFocused is false), no
					// picture is taken.
					if (isFocused) {
						try {
							// In auto focus mode the shot waits for a new focus pass and is taken
							// whether or not it succeeded; in other modes it is taken at once.
							if (surface.getCamera().getParameters()
									.getFocusMode()
									.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
								surface.getCamera().autoFocus(
										new Camera.AutoFocusCallback() {

											@Override
											public void onAutoFocus(
													boolean success, Camera camera) {
												surface.getCamera()
														.takePicture(null,
																null, null,
																pictureCallback);
											}
										});
							} else {
								surface.getCamera().takePicture(null, null,
										null, pictureCallback);
							}
						} catch (RuntimeException re) {
							re.printStackTrace();
							// no picture comes: the shutter's animation stops
							setPreviewState();
						}
					}
				}
			}
		};
	}

	private View.OnClickListener buttonCloseListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentState(STATE_PREVIEW);
				if (surface.getCamera() != null) {
					// takePicture stops the preview, so it must be restarted to return to the live
					// view.
					surface.getCamera().startPreview();
				}
			}
		};
	}

	private View.OnClickListener buttonBackListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	private View.OnClickListener buttonChangeListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFocused) {
					surface.changeCamera();
				}
			}
		};
	}

	private View.OnClickListener redBorderListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the red border refocuses only in auto mode; isFocused stays false until
				// the callback runs, which blocks shooting and camera switching in the meantime.
				if (surface.getCamera() != null) {
					if (surface.getCamera().getParameters().getFocusMode()
							.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						isFocused = false;
						try {
							surface.getCamera().autoFocus(
									new Camera.AutoFocusCallback() {
										@Override
										public void onAutoFocus(boolean success,
												Camera camera) {
											isFocused = true;
										}
									});
						} catch (RuntimeException re) {
							// the focus failed to start, so no callback will come
							re.printStackTrace();
							isFocused = true;
						}
					}
				}
			}
		};
	}

	// запускаем анимацию на кнопке сфоткать
	@SuppressWarnings("deprecation")
	private void startButtonMakeAnimation() {
		buttonMake.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_photo_make_animation));

		// The cast requires the drawable resource to be an animation list; it is started right
		// after being set so the frames play on the button.
		AnimationDrawable animation = (AnimationDrawable) buttonMake
				.getBackground();
		animation.start();
	}

	// запускаем анимацию на кнопке отправить фото
	@SuppressWarnings("deprecation")
	private void startButtonSendAnimation() {
		buttonSend.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_photo_send_animation));

		AnimationDrawable animation = (AnimationDrawable) buttonSend
				.getBackground();
		animation.start();
	}

	// возвращаем повернутое фото на 90 градусов
	private Bitmap rotateBitmap(Bitmap source) {
		Matrix matrix = new Matrix();
		// A 90-degree rotation swaps the dimensions, e.g. 808×1115 becomes 1115×808.
		matrix.postRotate(90);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	// возвращаем только заданный участок
	public Bitmap getImgFromBorder(Bitmap source, double previewW,
			double previewH, int pictureW, int pictureH) {
		Display display = getWindowManager().getDefaultDisplay();
		double displayWidth = display.getWidth();
		double displayHeight = display.getHeight();

		double wOffset = 1.045;
		double hOffset = 1.38;

		int borderWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 232, getResources()
						.getDisplayMetrics());
		int borderHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 322, getResources()
						.getDisplayMetrics());

		// Integer halves build a box of the border's size centred on the display: with a display
		// 720 wide and a border 464 wide, left is 360-232=128 and right is 128+464=592.
		RectF innerRectangle = new RectF(
				(transparentRect.left / 2) - (transparentRect.right / 2),
				(transparentRect.top / 2) - (transparentRect.bottom / 2),
				(transparentRect.left / 2) - (transparentRect.right / 2)
						+ transparentRect.right,
				(transparentRect.top / 2) - (transparentRect.bottom / 2)
						+ transparentRect.bottom);

		double innerRectX = innerRectangle.left / background.getWidth();
		double innerRectY = innerRectangle.top / background.getHeight();

		// The share of the background's width that the border covers, e.g. 464/720 ≈ 0.644 when
		// the background is 720 px wide.
		double procW = (innerRectangle.right - innerRectangle.left)
				/ background.getWidth();
		double procH = (innerRectangle.bottom - innerRectangle.top)
				/ background.getHeight();

		double screenHeight = background.getHeight();
		double screenBorderImgHeight = photo.getHeight();
		double scaledBorderImgHeight = screenBorderImgHeight
				* (previewH / screenHeight);

		// The crop scales the picture width by that share and by fixed factors: pictureW 1200
		// gives (int)(1200×0.644×1.045)=808 wide and (int)(808×1.38)=1115 high.
		int photoBorderImgWidth = (int) (pictureW * procW * wOffset);
		int photoBorderImgHeight = (int) (photoBorderImgWidth * hOffset);
		// The crop is centred on a pictureW×pictureH frame, e.g. for 1200×1600, x=600-404=196 and
		// y=800-557=243.
		int photoBorderImgX = pictureW / 2 - photoBorderImgWidth / 2;
		int photoBorderImgY = pictureH / 2 - photoBorderImgHeight / 2;

		Bitmap res = null;
		try {
			// If the box reaches past the edges of source, createBitmap throws
			// IllegalArgumentException and null is returned.
			res = Bitmap.createBitmap(source, photoBorderImgX,
					photoBorderImgY, photoBorderImgWidth, photoBorderImgHeight,
					null, false);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			res = null;
		}
		// source is recycled here on both paths, so callers must not draw it afterwards.
		source.recycle();
		return res;
	}

	public void hideDialogs() {
	}

	// закрываем активити
	@Override
	public void finishActivity(int res) {
		Bundle msg = new Bundle();
		msg.putInt("SEND_PHOTO_RES", res);
		Intent intent = new Intent();
		intent.putExtras(msg);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// игнорируем или принимаем нажатия на кнопки
	public void setEnabledButtons(boolean flag) {
		buttonSend.setEnabled(flag);
		buttonClose.setEnabled(flag);
	}

	// отображение плашки отправки фото
	public void showSendPhotoPanel() {
		sendPhotoPanel.setVisibility(View.VISIBLE);
	}

	// скрываем плашку отправки фото
	public void hideSendPhotoPanel() {
		sendPhotoPanel.setVisibility(View.GONE);
	}

	/**
	 * This can only run from the send button, which becomes visible only after setPhotoImg has set
	 * currentPhoto.
	 */
	private void sendPhoto() {
		// Location may be null; then 0 is sent for both lat and lon.
		Location location = appContext.getLocation();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality setting of 100 is ignored; data becomes the byte body
		// given to SendPhotoTask.
		currentPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] data = stream.toByteArray();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone_id", appContext.getPhoneId());
		// Along with the bytes, a path obtained from the main activity for the same bitmap is sent
		// as the photo parameter.
		params.put("photo", appContext.getMainActivity().getTempPhotoPath(currentPhoto));

		if (location == null) {
			params.put("lat", String.valueOf(0));
			params.put("lon", String.valueOf(0));
		} else {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("lon", String.valueOf(location.getLongitude()));
		}
		// The ids are read again from the launching intent and are 0 when absent.
		params.put("reply_photo_id", String.valueOf(getReplyPhotoId()));
		params.put("albom_photo_id", String.valueOf(getAlbomPhotoId()));
		SendPhotoTask sendTask = new SendPhotoTask(appContext, params, data,
				activity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			execute(sendTask);
		} else {
			sendTask.execute(new Void[0]);
		}
	}

}
