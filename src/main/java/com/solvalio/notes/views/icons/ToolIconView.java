package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.viewer.views.icons.SearchNavButton;

/**
 * A drawing tool's toolbar button: a plain light square, under the word the button shows.
 */
public class ToolIconView extends SearchNavButton {

	public ToolIconView(Context context) {
		super(context);
	}

	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(200, 220, 240));
		new Canvas(bitmap).drawRoundRect(0, 0, iconSize, iconSize, iconSize / 6f, iconSize / 6f, paint);
		return bitmap;
	}
}
