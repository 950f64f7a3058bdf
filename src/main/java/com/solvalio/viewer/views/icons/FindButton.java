package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Icon loaded from classpath resources. A new Bitmap is decoded on every call.
 */
public class FindButton extends SearchNavButton {

	public FindButton(Context context) {
		super(context);
	}

	public FindButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		// Only exact sizes 24, 30, 40, 50, 60, 70 and 80 have images. Any other size, such as 36,
		// is not rounded; it gets the 50 image.
		switch (iconSize) {
		case 24:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find24.png"));
		case 30:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find30.png"));
		case 40:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find40.png"));
		case 50:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find50.png"));
		case 60:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find60.png"));
		case 70:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find70.png"));
		case 80:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find80.png"));
		default:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/find50.png"));
		}
	}

}
