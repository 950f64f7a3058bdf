package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Icon loaded from classpath resources. A new Bitmap is decoded on every call.
 */
public class NextButton extends SearchNavButton {

	public NextButton(Context context) {
		super(context);
	}

	public NextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		// Only exact sizes 24, 30, 40, 50, 60, 70 and 80 have images. Any other size, such as 36,
		// is not rounded; it gets the 50 image.
		switch (iconSize) {
		case 24:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next24.png"));
		case 30:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next30.png"));
		case 40:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next40.png"));
		case 50:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next50.png"));
		case 60:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next60.png"));
		case 70:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next70.png"));
		case 80:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next80.png"));
		default:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/next50.png"));
		}
	}


}
