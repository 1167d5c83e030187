package com.dortevel.tactrick.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface; the camera is opened when the surface is created and released when it is
 * destroyed.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.ErrorCallback {

	private static final String TAG = "TestCameraPreview";
	/**
	 * Shared by all instances: the facing of the open camera, back or front, as changeCamera
	 * toggles it.
	 */
	public static int CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Context context;
	private static int BACK_CAMERA_INDEX;
	private static int FACE_CAMERA_INDEX;
	
	public static final int FLASH_MODE_OFF_SUPPORT = -1;
	public static final int FLASH_MODE_ON_OFF_NOT_SUPPORT = 0;
	public static final int FLASH_MODE_ON_SUPPORT = 1;

	@SuppressWarnings("deprecation")
	public CameraSurfaceView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older Android versions need this surface type to show a camera preview; newer ones
		// ignore it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
		this.context = context;
	}

	// after surface changed
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Changes can arrive before the camera is opened, or after a failed open left it null.
		if (mCamera == null || mHolder.getSurface() == null) {
			return;
		}
		// The preview may not be running yet, so a failure to stop it is ignored.
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// nothing to do
		}
		// Parameters are applied while the preview is stopped, then the preview restarts on the
		// same holder.
		setParameters(mCamera, false);
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	// on surface created
	public void surfaceCreated(SurfaceHolder holder) {
		// Null when no camera could be opened, and then the preview setup is skipped.
		mCamera = setCamera();
		if (mCamera != null) {
			mCamera.setErrorCallback(this);
			setParameters(mCamera, false);
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}
	}

	// on surface destroyed
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Set to null so later surface callbacks and getCamera see that no camera is held.
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Picks the preview size whose short/long ratio is closest to the display's. Example: a
	 * 1080x1920 display gives 0.5625, so 1280x720 (0.5625) wins over 640x480 (0.75). An empty list
	 * gives a 0x0 size.
	 */
	private Camera.Size getNearestSize(int w, int h,
			List<Camera.Size> supportedPreviewSizeList) {
		double deviceRatio = getProperRatio(w, h);
		double nearestRatio = 0;
		int resWidth = 0;
		int resHeight = 0;

		// Walks the list backwards; because of >= on ties, the size nearer the start of the list
		// wins.
		for (int i = supportedPreviewSizeList.size() - 1; i >= 0; i--) {
			Camera.Size size = supportedPreviewSizeList.get(i);
			double currentRatio = getProperRatio(size.width, size.height);

			// nearestRatio is 0 only before the first candidate, so the first size checked is
			// always taken.
			if ((Math.abs(deviceRatio - nearestRatio) >= Math.abs(deviceRatio
					- currentRatio)) || nearestRatio == 0) {
				nearestRatio = currentRatio;
				resWidth = size.width;
				resHeight = size.height;
			}
		}

		return mCamera.new Size(resWidth, resHeight);
	}

	private String getFocusMode(List<String> supportedFocusModeList,
			String currentFocusMode) {
	    String ret = currentFocusMode;
		String autoFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		if (supportedFocusModeList != null
				&& supportedFocusModeList.contains(autoFocusMode)) {
			ret = autoFocusMode;
		}
		return ret;
	}

	private Camera.Size getPictureSize(List<Camera.Size> supportedCameraSizes,
			Camera.Size currentCameraSize) {
		Camera.Size ret = currentCameraSize;
		// target pixel count (1280 x 1024)
		int photoSizelimit = 1310720;
		int retWidth = 0;
		int retHeight = 0;
		// A diff of 1 marks that nothing is chosen yet, so the first size is always taken. Ties go
		// to the later size. Example: 1280x960 is 81920 pixels off, while 1280x1024 is an exact
		// match.
		int diff = 1;

		// pick the size whose pixel count is closest to the target
		for (Camera.Size size : supportedCameraSizes) {
			int currentDiff = Math.abs(photoSizelimit - (size.width * size.height));
			if(currentDiff<=diff || diff==1){
				diff = currentDiff;
				retWidth = size.width;
				retHeight = size.height;
			}
		}
		// If the list gave no positive size, the camera's current picture size is kept.
		if(retWidth > 0 && retHeight > 0){
			ret = mCamera.new Size(retWidth, retHeight);
		}

		return ret;
	}

	public Camera getCamera() {
		return mCamera;
	}

	@SuppressWarnings("deprecation")
	private void setParameters(Camera camera, boolean flash) {
	    //Set Parameters
	    Camera.Parameters parameters = camera.getParameters();
	    
		//Set focus mode
	    String focusMode = getFocusMode(parameters.getSupportedFocusModes(), 
	    																		parameters.getFocusMode());
		parameters.setFocusMode(focusMode);
		
		// get window dimention
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
	    
		// set preview size
	    Camera.Size previewSize =  getNearestSize(width, height, parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		
		// set picture size
        Camera.Size pictureSize = getPictureSize(parameters.getSupportedPictureSizes(), parameters.getPictureSize());
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
	    
		// set picture format JPEG
		if (parameters.getSupportedPictureFormats().contains(PixelFormat.JPEG)) {
			parameters.setPictureFormat(PixelFormat.JPEG);
		}

		// flash on or off, where the camera supports that mode
		String flashMode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		
    	camera.setParameters(parameters);
	}

	@Override
	public void onError(int error, Camera camera) {
		Toast.makeText(context, "Error-> " + error, Toast.LENGTH_SHORT).show();
	}
	
	public void setFlashEnabled(boolean flag){
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// nothing to do
			}
			setParameters(mCamera, flag);
			try {
				mCamera.startPreview();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns short side over long side, so the value is at most 1 and ignores orientation:
	 * 1920x1080 gives 0.5625.
	 */
	private double getProperRatio(int width, int height) {
		double res;
		if (height > width) {
			res = (double) width / (double) height;
		} else {
			res = (double) height / (double) width;
		}

		return res;
	}

	// method that return set camera
	private Camera setCamera() {
	    Camera ret = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();

		// if device has only one camera
		if (cameraCount <= 1) {
			try {
				ret = Camera.open(0); // try opened camera
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		} else {

			// check all cameras
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);

				// only the first back camera that opens is held; a later one is not opened over it
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && ret == null) {
					CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
					BACK_CAMERA_INDEX = i;
					try {
						ret = Camera.open(i);
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				} else if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
					FACE_CAMERA_INDEX = i;
				}

			}
		}
		return ret;
	}

	// switch between back and front camera
	@SuppressWarnings("deprecation")
	public void changeCamera()
	{
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();

			// Opens the camera recorded by setCamera for the other facing and flips CURRENT_CAMERA
			// to match. If it can't be opened (busy), no camera is held, as after a failed setCamera.
			try {
				switch (CURRENT_CAMERA) {
				case Camera.CameraInfo.CAMERA_FACING_BACK:
					mCamera = Camera.open(FACE_CAMERA_INDEX);
					CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;
					break;
				case Camera.CameraInfo.CAMERA_FACING_FRONT:
					mCamera = Camera.open(BACK_CAMERA_INDEX);
					CURRENT_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
					break;
				}
			} catch (RuntimeException re) {
				re.printStackTrace();
				mCamera = null;
				return;
			}
			try {
				mCamera.setPreviewDisplay(mHolder);
				setParameters(mCamera, false);
				mCamera.startPreview();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
