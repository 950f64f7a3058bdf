/*
 * A swatch button whose background is either a rounded white-to-gray gradient tinted by the chosen
 * color, or, after setNoColor, a recorded picture of the same gradient crossed by a red X.
 * noColorMode records which background is showing, so setColor can put the tinted drawable back.
 * Both backgrounds are longSize by shortSize dp, taken from ViewerUtils.
 */
package com.solvalio.notes.views.swatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TableRow;

import com.solvalio.viewer.util.ViewerUtils;

public class ColorSwatchButton extends Button {

	/**
	 * Built once in setupAppearance and kept, so its color filter holds the last color set.
	 */
	PaintDrawable mDrawable = null;

	PictureDrawable mNoColorDrawable = null;
	
	/**
	 * setNoColor leaves this unchanged, so getColor still returns the previous color in no-color
	 * mode.
	 */
	private int color;

	private boolean noColorMode = false;

	public ColorSwatchButton(Context context) {
		super(context);
		setupAppearance(context);
	}

	public ColorSwatchButton(Context context, int initialColor) {
		// Chaining to this(context) builds mDrawable first, which setColor needs.
		this(context);
		setColor(initialColor);
	}

	public ColorSwatchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAppearance(context);
	}

	private void setupAppearance(Context context) {
		int long_size = ViewerUtils.dpToPx(ViewerUtils.longSize, getContext());
		int short_size = ViewerUtils.dpToPx(ViewerUtils.shortSize, getContext());

		// With the default sizes this is 50 by 45 dp converted to pixels, with a 3 dp margin on
		// every side.
		TableRow.LayoutParams params = new TableRow.LayoutParams(long_size, short_size);
		int margin = ViewerUtils.dpToPx(3, context);
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);

		mDrawable = new PaintDrawable();

		mDrawable.getPaint().setColor(Color.WHITE);

		mDrawable.setCornerRadius(1.0f);
		mDrawable.setBounds(0, 0, long_size, short_size);
		// The gradient runs down the vertical center line, white at the top edge and gray at the
		// bottom edge.
		mDrawable.getPaint().setShader(new LinearGradient(long_size / 2, 0f, long_size / 2, short_size, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));
		setBackgroundDrawable(mDrawable);
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setColor(int color) {
		if (noColorMode) {
			noColorMode = false;
			setBackgroundDrawable(mDrawable);
		}
		this.color = color;
		// MULTIPLY keeps the chosen color where the gradient is white and darkens it toward the
		// gray bottom.
		this.mDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		// Both the background drawable and the view are invalidated so the new tint is redrawn.
		getBackground().invalidateSelf();
		invalidate();
	}

	public void setNoColor() {
		// The crossed-out picture is recorded on the first call only and reused afterwards.
		if (mNoColorDrawable == null) {
			Picture pict = new Picture();
			int long_size = ViewerUtils.dpToPx(ViewerUtils.longSize, getContext());
			int short_size = ViewerUtils.dpToPx(ViewerUtils.shortSize, getContext());

			Canvas canvas = pict.beginRecording(long_size, short_size);

			PaintDrawable noColorDrawable = new PaintDrawable();
			noColorDrawable.getPaint().setColor(Color.WHITE);
			noColorDrawable.setCornerRadius(1.0f);
			noColorDrawable.setBounds(0, 0, long_size, short_size);
			noColorDrawable.getPaint().setShader(new LinearGradient(long_size / 2, 0f, long_size / 2, short_size, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));
			noColorDrawable.draw(canvas);

			Paint xPaint = new Paint();
			xPaint.setAntiAlias(true);
			xPaint.setStrokeWidth(ViewerUtils.dpToPx(3, getContext()));
			int padding = ViewerUtils.dpToPx(2, getContext());
			xPaint.setColor(Color.RED);
			// Two diagonals inset 2 dp from the corners form the red X, drawn 3 dp thick.
			canvas.drawLine(padding, padding, long_size - padding, short_size - padding, xPaint);
			canvas.drawLine(long_size - padding, padding, padding, short_size - padding, xPaint);

			pict.endRecording();

			mNoColorDrawable = new PictureDrawable(pict);
		}

		this.noColorMode = true;
		setBackgroundDrawable(mNoColorDrawable);
	}

}
