/*
 * A TextView whose three constructors each load the same script font from assets, so every
 * instance, whether built in code or inflated from XML, draws with that typeface.
 */
package com.dortevel.tactrick.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	public static final String TAG = "TextView";

	public MyTextView(Context context) {
		super(context);
		// Each construction reads the asset file again; nothing here caches the Typeface.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Andantino-script.ttf"));
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Andantino-script.ttf"));
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Andantino-script.ttf"));
	}
}
