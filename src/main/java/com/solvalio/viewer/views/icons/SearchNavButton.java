package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.solvalio.viewer.util.ViewerUtils;

/**
 * Toolbar button that shows the icon its subclass gives for the screen, with its content
 * description as a word over it. A selected button gets a light background; a disabled one is faded.
 */
public abstract class SearchNavButton extends ImageButton {

	/**
	 * Button size in dp; closestSize picks the icon of about two thirds of it.
	 */
	private static final int BUTTON_SIZE = 45;

	private static final int[] ICON_SIZES = { 24, 30, 40, 50, 60, 70, 80 };

	private static Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		wordPaint.setColor(Color.BLACK);
		wordPaint.setTextAlign(Paint.Align.CENTER);
		wordPaint.setFakeBoldText(true);
	}

	public SearchNavButton(Context context) {
		super(context);
		setupAppearance();
	}

	public SearchNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAppearance();
	}

	private void setupAppearance() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.argb(170, 255, 255, 255)));
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		setBackgroundDrawable(background);
		int pad = ViewerUtils.dpToPx(4, getContext());
		setPadding(pad, pad, pad, pad);
	}

	protected abstract Bitmap getCustomDrawable(int iconSize);

	/**
	 * The icon is loaded here rather than in the constructor, so a subclass's own fields are set.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getDrawable() == null) {
			setImageBitmap(getCustomDrawable(ViewerUtils.closestSize(getContext(), BUTTON_SIZE, ICON_SIZES)));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setImageAlpha(enabled ? 255 : 70);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getContentDescription() != null) {
			wordPaint.setTextSize(ViewerUtils.dpToPx(10, getContext()));
			wordPaint.setAlpha(isEnabled() ? 255 : 90);
			canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
					(getHeight() + wordPaint.getTextSize()) / 2f, wordPaint);
		}
	}
}
