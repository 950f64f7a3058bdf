package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same button as SearchNavButton, under the name FindButton uses.
 */
public abstract class IconButton extends SearchNavButton {

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
