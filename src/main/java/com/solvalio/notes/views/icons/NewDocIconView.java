/*
 * Picks the new-document icon PNG that matches the pixel size the SearchNavButton base asks for
 * through getCustomDrawable, and returns it decoded as a Bitmap.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.icons.SearchNavButton;

import java.io.InputStream;

public class NewDocIconView extends SearchNavButton {

	public NewDocIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewDocIconView(Context context) {
		super(context);
	}

	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		InputStream stream = null;
		// Only sizes 24, 30, 40, 50, 60, 70 and 80 have their own file; any other size, such as
		// 45, takes the default branch and gets newdoc50.png.
		switch (iconSize) {
		case 60:
			stream = getClass().getResourceAsStream("/images/newdoc60.png");
			break;
		case 50:
			stream = getClass().getResourceAsStream("/images/newdoc50.png");
			break;
		case 40:
			stream = getClass().getResourceAsStream("/images/newdoc40.png");
			break;
		case 70:
			stream = getClass().getResourceAsStream("/images/newdoc70.png");
			break;
		case 80:
			stream = getClass().getResourceAsStream("/images/newdoc80.png");
			break;
		case 30:
			stream = getClass().getResourceAsStream("/images/newdoc30.png");
			break;
		case 24:
			stream = getClass().getResourceAsStream("/images/newdoc24.png");
			break;
		default:
			stream = getClass().getResourceAsStream("/images/newdoc50.png");
		}

		// decodeAndClose closes the stream after decoding; a missing resource gives a null stream
		// and so a null bitmap.
		return ViewerUtils.decodeAndClose(stream, null);
	}

}
