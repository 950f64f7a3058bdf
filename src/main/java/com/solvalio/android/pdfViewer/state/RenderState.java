/*
 * Holds the graphics and text state values together with two Paint objects that carry colour,
 * alpha and line style for stroking and filling. The setters translate PDF operands into those
 * paints, keeping each side's alpha apart from its colour. clone gives a copy with its own
 * matrices and paints, so later changes to one do not show in the other.
 */
package com.solvalio.android.pdfViewer.state;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfViewer.fonts.PDFFont;

/**
 * The graphics and text state that q saves and Q restores. textMatrix is the text line matrix;
 * offsetX / offsetY are the advance since the line started.
 */
public class RenderState implements Cloneable {
	public Matrix ctm = new Matrix();
	public PdfDictionary strokePattern, fillPattern;
	public PdfColorSpace strokeSpace = PdfColorSpace.GRAY, fillSpace = PdfColorSpace.GRAY;
	public String clipOperator;
	public Matrix textMatrix = new Matrix();
	public double offsetX, offsetY, rise, horizontalScale = 1;
	public float charSpacing, wordSpacing, leading;
	public int renderMode;
	public PDFFont font;
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Kept apart because setColor replaces the paint's whole colour and must put the alpha back.
	 */
	private int fillAlpha = 255, strokeAlpha = 255;

	public RenderState() {
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
		strokePaint.setStrokeMiter(10);
		fillPaint.setColor(0xFF000000);
		strokePaint.setColor(0xFF000000);
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	/** Sets the fill (or stroke) colour, 0xRRGGBB, keeping its alpha. */
	public void setColor(boolean fill, int rgb) {
		// With fill alpha 128, rgb 0xFF0000 gives 0x80FF0000; any bits above the low 24 of rgb are
		// dropped.
		if (fill)
			fillPaint.setColor((rgb & 0xFFFFFF) | (fillAlpha << 24));
		else
			strokePaint.setColor((rgb & 0xFFFFFF) | (strokeAlpha << 24));
	}

	public void setAlpha(boolean fill, float alpha) {
		// Clamped to 0..1 and rounded, so 0.5 gives 128.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		if (fill) {
			fillAlpha = a;
			fillPaint.setAlpha(a);
		} else {
			strokeAlpha = a;
			strokePaint.setAlpha(a);
		}
	}

	public void setLineCap(int cap) {
		// Cap 1 is round, 2 square; 0 and any other value give butt.
		strokePaint.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
	}

	public void setLineJoin(int join) {
		// Join 1 is round, 2 bevel; 0 and any other value give miter.
		strokePaint.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
	}

	/** An empty or all-zero array draws solid lines; an odd count repeats itself, as PDF reads it. */
	public void setDash(float[] dash, float phase) {
		float sum = 0;
		for (float d : dash)
			sum += d;
		if (sum <= 0) {
			strokePaint.setPathEffect(null);
			return;
		}
		// DashPathEffect needs an even count, so an odd array is repeated: [3] becomes [3 3] and
		// [2 1 4] becomes [2 1 4 2 1 4].
		float[] intervals = new float[dash.length % 2 == 0 ? dash.length : dash.length * 2];
		for (int i = 0; i < intervals.length; i++)
			intervals[i] = dash[i % dash.length];
		strokePaint.setPathEffect(new DashPathEffect(intervals, phase));
	}

	@Override
	public RenderState clone() {
		try {
			RenderState s = (RenderState) super.clone();
			// Matrices and paints are mutable, so the copy gets its own; the font, pattern
			// dictionaries and colour spaces stay shared between both states.
			s.ctm = new Matrix(ctm);
			s.textMatrix = new Matrix(textMatrix);
			s.strokePaint = new Paint(strokePaint);
			s.fillPaint = new Paint(fillPaint);
			return s;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
