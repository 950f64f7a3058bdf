/*
 * Gives a SearchNavButton its folder icon by decoding a PNG bundled on the classpath under
 * /images, choosing the file whose name ends in the requested icon size.
 */
package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.util.ViewerUtils;

public class FolderButton extends SearchNavButton {

	public FolderButton(Context context) {
		super(context);
	}

	public FolderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		// Only sizes 24, 30, 40, 50, 60, 70 and 80 have their own file, and each call decodes the
		// stream again through ViewerUtils with no caching here.
		switch (iconSize) {
		case 24:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder24.png"), null);
		case 30:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder30.png"), null);
		case 40:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder40.png"), null);
		case 50:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder50.png"), null);
		case 60:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder60.png"), null);
		case 70:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder70.png"), null);
		case 80:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder80.png"), null);
		// Any other size, such as 45, gets the 50 image rather than the nearest size.
		default:
			return ViewerUtils.decodeAndClose(getClass().getResourceAsStream("/images/folder50.png"), null);
		}
	}

}
