package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.viewer.views.icons.SearchNavButton;

/**
 * A drawing tool's toolbar button: a plain icon with the tool's word on it.
 */
public class ToolIconView extends SearchNavButton {

	private String label;

	public ToolIconView(Context context, String label) {
		super(context);
		this.label = label;
	}

	@Override
	protected Bitmap getCustomDrawable(int iconSize) {
		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(70, 110, 160));
		canvas.drawRoundRect(0, 0, iconSize, iconSize, iconSize / 6f, iconSize / 6f, paint);
		if (label != null) {
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(iconSize / 4f);
			canvas.drawText(label, iconSize / 2f, iconSize * 0.6f, paint);
		}
		return bitmap;
	}
}
