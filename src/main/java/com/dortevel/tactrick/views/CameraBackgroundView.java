/*
 * Draws a background bitmap stretched over the whole view with a transparent rectangular hole cut
 * in its middle. Nothing is drawn until drawTransparentRect has built the overlay bitmap, the
 * clearing paint and the hole rectangle.
 */
package com.dortevel.tactrick.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dortevel.tactrick.R;

public class CameraBackgroundView extends View {
	
	
	private Bitmap overlayDefault;
	private Paint clearPaint;
	private Canvas overlayCanvas;
	private Rect innerRectangle;

	public CameraBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The Rect is read unconventionally: left and top are the overlay's width and height, and
	 * right and bottom are the hole's width and height. For example, (1080, 1920, 800, 600) gives
	 * a 1080x1920 overlay with a hole from (140, 660) to (940, 1260), centred.
	 */
	public void drawTransparentRect(Rect rect) {
		Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.backgraund);
		Bitmap overlayToCopy = Bitmap.createScaledBitmap(overlay, rect.left, rect.top, true);
		overlay.recycle();
		// Canvas needs a mutable bitmap, so the scaled image is copied into a mutable ARGB_8888
		// one and the intermediates are recycled.
		overlayDefault = overlayToCopy.copy(Bitmap.Config.ARGB_8888, true);
		overlayToCopy.recycle();
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// SRC_OUT with a transparent source sets every pixel the paint covers to fully
		// transparent, which cuts the hole.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		clearPaint.setColor(Color.TRANSPARENT);
		overlayCanvas = new Canvas(overlayDefault);
		innerRectangle = new Rect(((rect.left / 2) - (rect.right / 2)), ((rect.top / 2) - (rect.bottom / 2)), ((rect.left / 2) - (rect.right / 2)) + rect.right, ((rect.top / 2) - (rect.bottom / 2)) + rect.bottom);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (innerRectangle != null) {
			Rect scaleRect = new Rect();
			canvas.getClipBounds(scaleRect);
			// The hole is cleared into the overlay on every draw, and the overlay is then scaled
			// to the clip bounds, so its coordinates map proportionally onto the view.
			overlayCanvas.drawRect(innerRectangle, clearPaint);
			canvas.drawBitmap(overlayDefault, null, scaleRect, null);
		}
	}

}
