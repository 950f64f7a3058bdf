/*
 * Wraps the Android Canvas that a PathRenderer draws on and passes save, restore, concat and clip
 * straight to it. It also fills paths with PDF patterns. drawPatternPath clips to the path, or to
 * the outline of a stroke, and moves the canvas back to pattern space. It then fills the whole
 * clip with a shader: tile builds one for tiling patterns and gradient builds one for axial and
 * radial shadings. A tile is drawn by a nested PathRenderer onto its own bitmap, through a second
 * RenderContext that shares the same PageContext.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;
import com.solvalio.android.pdfViewer.state.PdfColorSpace;
import com.solvalio.android.pdfViewer.state.PdfFunction;

/** The canvas PathRenderer draws on, with the drawing of patterns, shadings and images. */
public class RenderContext {
	/**
	 * Number of samples taken from a shading's function; the gradient gets this many evenly spaced
	 * colour stops.
	 */
	private static final int GRADIENT_STOPS = 64;
	public Canvas canvas;
	private PageContext pageContext;

	public RenderContext(Canvas canvas, PageContext pageContext) {
		this.canvas = canvas;
		this.pageContext = pageContext;
	}

	public void save() {
		canvas.save();
	}

	public void restore() {
		canvas.restore();
	}

	public void concat(Matrix matrix) {
		canvas.concat(matrix);
	}

	public void clipPath(Path path) {
		canvas.clipPath(path);
	}

	public void drawImage(PdfImage image, Paint paint) {
		new ClippedImage(image, new Object[0], paint).draw(canvas);
	}

	/**
	 * Paints the path (its outline, for a stroke paint) with a tiling or shading pattern. The
	 * pattern space is the page's space (ctm undone) under the pattern's /Matrix.
	 */
	public void drawPatternPath(Path path, PdfDictionary pattern, Matrix ctm, Paint paint) throws PDFException {
		Path area = path;
		// A stroke's pattern must fill the stroke's outline, so getFillPath turns the path plus
		// the paint's width, joins and caps into a fillable area.
		if (paint.getStyle() == Paint.Style.STROKE) {
			area = new Path();
			paint.getFillPath(path, area);
		}
		// The save/restore pair brackets the clip and both matrix changes, so none of them carry
		// over to later drawing.
		canvas.save();
		canvas.clipPath(area);
		// Undoing ctm leaves the canvas in the page's space, where the pattern's /Matrix applies;
		// if ctm is singular, invert returns false and inverse stays the identity.
		Matrix inverse = new Matrix();
		ctm.invert(inverse);
		canvas.concat(inverse);
		canvas.concat(PageContext.toMatrix(pattern.getArray("Matrix")));
		// Only the alpha of the incoming paint carries over; the colour comes from the shader.
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setAlpha(paint.getAlpha());
		// A /PatternType of 1, or none, selects a tiling pattern; any other value is read as a
		// shading pattern. A null shader leaves the clip unpainted.
		Shader shader = pattern.getInt("PatternType", 1) == 1 ? tile((PdfStream) pattern, paint, fill)
				: gradient(pattern.getDictionary("Shading"));
		if (shader != null) {
			fill.setShader(shader);
			// drawPaint covers the whole clip, so the repeated or clamped shader shows only inside
			// the path's area.
			canvas.drawPaint(fill);
		}
		canvas.restore();
	}

	/** One tile drawn into a bitmap at the canvas's resolution, repeated by a shader. */
	private Shader tile(PdfStream pattern, Paint paint, Paint fill) throws PDFException {
		float[] box = pattern.getArray("BBox").toFloatArray();
		// Missing steps default to the box's width and height; abs drops the sign of a negative
		// step.
		float xStep = Math.abs(pattern.getFloat("XStep", box[2] - box[0]));
		float yStep = Math.abs(pattern.getFloat("YStep", box[3] - box[1]));
		float[] m = new float[9];
		canvas.getMatrix().getValues(m);
		// The tile's pixel size is the step times the canvas scale, the square root of the matrix
		// determinant's magnitude, clamped to 1..1024: XStep 20 at scale 3 gives 60 pixels, and
		// XStep 500 at scale 3 is capped at 1024.
		float scale = (float) Math.sqrt(Math.abs(m[0] * m[4] - m[1] * m[3]));
		int w = Math.max(1, Math.min(1024, Math.round(xStep * scale)));
		int h = Math.max(1, Math.min(1024, Math.round(yStep * scale)));
		if (xStep == 0 || yStep == 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas tileCanvas = new Canvas(bitmap);
		Matrix toTile = new Matrix();
		// toTile moves the box's lower-left corner to the origin, then scales one step to the
		// bitmap size: with box [10 10 30 30], step 20 and w 60, point (10,10) maps to (0,0) and
		// (30,30) to (60,60).
		toTile.setScale(w / xStep, h / yStep);
		toTile.preTranslate(-Math.min(box[0], box[2]), -Math.min(box[1], box[3]));
		tileCanvas.concat(toTile);
		// The tile's content stream is drawn with the pattern's own /Resources.
		PageResources res = new PageResources(pattern.getDictionary("Resources"), pageContext);
		PathRenderer renderer = new PathRenderer(res, pageContext, new RenderContext(tileCanvas, pageContext));
		renderer.drawContent(PageContext.open(pattern.getData()), true);
		// An uncoloured pattern takes the colour it is used with.
		if (pattern.getInt("PaintType", 1) == 2)
			fill.setColorFilter(new PorterDuffColorFilter(paint.getColor() | 0xFF000000, PorterDuff.Mode.SRC_IN));
		// REPEAT lays copies side by side in both directions; the local matrix is toTile's
		// inverse, so one bitmap spans exactly one step in pattern space.
		Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix local = new Matrix();
		toTile.invert(local);
		shader.setLocalMatrix(local);
		return shader;
	}

	/** Axial (2) and radial (3) shadings, their function sampled into gradient stops. */
	private Shader gradient(PdfDictionary shading) throws PDFException {
		// A missing shading, or any type other than axial (2) or radial (3), gives no shader.
		int type = shading == null ? 0 : shading.getInt("ShadingType", 0);
		if (type != 2 && type != 3)
			return null;
		float[] c = shading.getArray("Coords").toFloatArray();
		PdfArray d = shading.getArray("Domain");
		// Domain defaults to 0..1; each stop t in 0..1 is mapped linearly into the domain before
		// the function is evaluated.
		float[] domain = d == null ? new float[] { 0, 1 } : d.toFloatArray();
		PdfColorSpace cs = PdfColorSpace.get(shading.get("ColorSpace"), null);
		int[] colors = new int[GRADIENT_STOPS];
		float[] positions = new float[GRADIENT_STOPS];
		for (int i = 0; i < GRADIENT_STOPS; i++) {
			float t = i / (float) (GRADIENT_STOPS - 1);
			float[] comps = PdfFunction.eval(shading.get("Function"), domain[0] + t * (domain[1] - domain[0]));
			// When the function gives no components, the stop falls back to opaque mid grey.
			colors[i] = comps == null ? 0xFF808080 : cs.toRGB(comps);
			// RadialGradient starts at the centre, so radial stops are moved onto the outer
			// radius: with c[2] = 10 and c[5] = 40, t = 0 lands at 0.25 and t = 1 at 1. An outer
			// radius of 0 keeps plain t.
			positions[i] = type == 2 || c[5] == 0 ? t : (c[2] + t * (c[5] - c[2])) / c[5];
		}
		if (type == 2)
			return new LinearGradient(c[0], c[1], c[2], c[3], colors, positions, Shader.TileMode.CLAMP);
		// Only the second circle's centre (c[3], c[4]) and its radius are used; an outer radius of
		// zero or less gives no shader.
		return c[5] <= 0 ? null : new RadialGradient(c[3], c[4], c[5], colors, positions, Shader.TileMode.CLAMP);
	}
}
