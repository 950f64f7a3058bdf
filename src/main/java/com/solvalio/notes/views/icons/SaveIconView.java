/*
 * Chooses the save icon PNG for the size requested by the SearchNavButton base in
 * getCustomDrawable and returns it decoded as a Bitmap.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.icons.SearchNavButton;

import java.io.InputStream;

public class SaveIconView extends SearchNavButton {

	public SaveIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SaveIconView(Context context) {
		super(context);
	}

	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		InputStream stream = null;
		// A size other than 24, 30, 40, 50, 60, 70 or 80 falls to the default, so for example 36
		// gets save50.png.
		switch (iconSize) {
		case 60:
			stream = getClass().getResourceAsStream("/images/save60.png");
			break;
		case 50:
			stream = getClass().getResourceAsStream("/images/save50.png");
			break;
		case 40:
			stream = getClass().getResourceAsStream("/images/save40.png");
			break;
		case 70:
			stream = getClass().getResourceAsStream("/images/save70.png");
			break;
		case 80:
			stream = getClass().getResourceAsStream("/images/save80.png");
			break;
		case 30:
			stream = getClass().getResourceAsStream("/images/save30.png");
			break;
		case 24:
			stream = getClass().getResourceAsStream("/images/save24.png");
			break;
		default:
			stream = getClass().getResourceAsStream("/images/save50.png");
		}

		// The stream is closed inside decodeAndClose; if the resource is absent, the stream and
		// the returned bitmap are both null.
		return ViewerUtils.decodeAndClose(stream, null);
	}

}
