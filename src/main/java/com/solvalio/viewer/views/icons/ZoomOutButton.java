package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Icon loaded from classpath resources. A new Bitmap is decoded on every call.
 */
public class ZoomOutButton extends SearchNavButton {

	public ZoomOutButton(Context context) {
		super(context);
	}

	public ZoomOutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		// Only exact sizes 24, 30, 40, 50, 60, 70 and 80 have images. Any other size, such as 36,
		// is not rounded; it falls back to the 50 image.
		switch (iconSize) {
		case 24:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout24.png"));
		case 30:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout30.png"));
		case 40:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout40.png"));
		case 50:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout50.png"));
		case 60:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout60.png"));
		case 70:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout70.png"));
		case 80:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout80.png"));
		default:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/zoomout50.png"));
		}
	}


}
