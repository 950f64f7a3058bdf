/*
 * Draws content-stream graphics onto the canvas of a RenderContext. Path operators build an
 * android Path point by point, and a path-ending operator paints it with the fill or stroke paint
 * (or a pattern) and applies any pending clip. Text operators draw glyphs through the current font
 * under the text matrix. Save and restore are mirrored on both the inherited state and the
 * context, and concatMatrix updates the canvas and the tracked ctm together, so pattern drawing
 * sees the same transform as the canvas. A path lives from its first construction operator until
 * endPath, which discards it.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdf.util.TextUtil;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.FormXObject;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;
import com.solvalio.android.pdfViewer.state.RenderState;

import java.util.Stack;

public class PathRenderer extends ContentProcessor {
	private static final int SMALL_BUFFER_LIMIT = 51200;
	private static final int LARGE_BUFFER_LIMIT = 1048576;
	public RenderContext context;
	private Path path;
	/**
	 * Kept for the v operator, which uses it as its first control point.
	 */
	private PointF currentPoint;//The current point for each path
	private int pendingCount = 0;

	public PathRenderer(PageResources resources, PageContext graphicsState,
			RenderContext context) {
		super(resources, graphicsState);

		this.context = context;
	}

	@Override
	protected void restoreState() {
		super.restoreState();
		// Restored after the superclass state so the canvas save stack stays paired with the
		// graphics state stack that saveState pushes.
		context.restore();
	}
	
	@Override
	protected void concatMatrix(Matrix transform) {
		context.concat(transform);
		// The ctm copy is what pattern drawing receives in paintPath, so it must follow every
		// canvas concat.
		textState.ctm.preConcat(transform);
	}

	/**
	 * Closes the subpath for s, F, f, f*, b and b* only, picks the fill rule, then paints. For
	 * example, b* closes, fills even-odd and then strokes, while B fills and strokes the path
	 * unclosed. n paints nothing and any other keyword throws.
	 */
	protected void paintPath(Path path, PdfKeyword elemento) throws PDFException {
		if (elemento.matches("s") || elemento.matches("F") || elemento.matches("f") || elemento.matches("f*")
				|| elemento.matches("b") || elemento.matches("b*")) {
			path.close();
		}

		if (elemento.matches("f*") || elemento.matches("b*") || elemento.matches("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (elemento.matches("F") || elemento.matches("f") || elemento.matches("B") || elemento.matches("b")) {
			path.setFillType(Path.FillType.WINDING);
		}
		
		if (elemento.matches("S") || elemento.matches("s")) {
			if (textState.strokePattern == null)
				context.canvas.drawPath(path, textState. getStrokePaint());
			else
				context.drawPatternPath(path, textState.strokePattern, textState.ctm, textState. getStrokePaint());
		} else if (elemento.matches("f") ||elemento.matches("F") || elemento.matches("f*")) {
			if (textState.fillPattern != null) {
				context.drawPatternPath(path, textState.fillPattern, textState.ctm, textState.getFillPaint());
			} else
				context.canvas.drawPath(path, textState.getFillPaint());

		} else if (elemento.matches("B*") || elemento.matches("b*") || elemento.matches("B") || elemento.matches("b")) {
			if (textState.fillPattern == null)
				context.canvas.drawPath(path, textState.getFillPaint());
			else
				context.drawPatternPath(path, textState.fillPattern, textState.ctm, textState.getFillPaint());

			if (textState.strokePattern == null)
				context.canvas.drawPath(path, textState.getStrokePaint());
			else
				context.drawPatternPath(path, textState.strokePattern, textState.ctm, textState.getStrokePaint());
		} else if (elemento.matches("n")) {
			// no paint here
		} else
			throw new PDFException("Unrecognized path command: " + elemento.getKeyword());
	}

	@Override
	protected void buildPath(PdfKeyword operator, Stack operands) throws PDFException {
		// The first construction operator starts a new path at (0, 0) and drops any clip still
		// marked from earlier.
		if (path == null) {
			if (operator.matches("h"))// closing without a current path does nothing
				return;
			
			path = new Path();
			currentPoint = new PointF(0, 0);
			textState.clipOperator = null;
		}

		if (operator.matches("m")) {
			// Operands come off the stack in reverse: for 10 20 m, 20 is popped as y first, then
			// 10 as x.
			float y = TextUtil.toFloat(operands.pop());
			float x = TextUtil.toFloat(operands.pop());
			path.moveTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (operator.matches("l")) {
			float y = TextUtil.toFloat(operands.pop());
			float x = TextUtil.toFloat(operands.pop());
			path.lineTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (operator.matches("c")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y2 = TextUtil.toFloat(operands.pop());
			float x2 = TextUtil.toFloat(operands.pop());
			float y1 = TextUtil.toFloat(operands.pop());
			float x1 = TextUtil.toFloat(operands.pop());
			
			path.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("v")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y2 = TextUtil.toFloat(operands.pop());
			float x2 = TextUtil.toFloat(operands.pop());
			
			// v takes the current point as its first control point.
			path.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("y")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y1 = TextUtil.toFloat(operands.pop());
			float x1 = TextUtil.toFloat(operands.pop());
			
			// y repeats the end point as the second control point.
			path.cubicTo(x1, y1, x3, y3, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (operator.matches("h")) {
			path.close();
			// Returns before the current point update, so a close leaves currentPoint unchanged.
			return;
		} else if (operator.matches("re")) {
			float height = TextUtil.toFloat(operands.pop());
			float width = TextUtil.toFloat(operands.pop());
			float y = TextUtil.toFloat(operands.pop());
			float x = TextUtil.toFloat(operands.pop());
			
			path.moveTo(x, y);
			path.lineTo(x+width, y);
			path.lineTo(x+width, y+height);
			path.lineTo(x, y+height); 
			path.close();
			// After re the current point is the rectangle's starting corner, e.g. 0 0 50 20 re
			// leaves it at (0, 0).
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (operator.matches("W*") || operator.matches("W")) {
			// W and W* only record the clip rule; the clip is applied when endPath runs.
			textState.clipOperator = operator.getKeyword();
			return;
		} else
			throw new PDFException("Unrecognized path command: " + operator.getKeyword());
	}

	@Override
	protected void drawTextArray(PdfArray textArray) throws PDFException {
		// Text under a clip reported as invisible is skipped entirely, offsets included, so later
		// text positions are not advanced.
		if (clip != null && !clip.isVisible()) {
			return;
		}
		
		context.canvas.save();

		// The canvas is put into text space (text matrix, then line offset, rise and horizontal
		// scale) so the font draws at the origin. Save and restore keep this from reaching later
		// operators.
		context.canvas.concat(textState.textMatrix);
		context.canvas.translate((float)textState.offsetX, (float)textState.offsetY);//offset due to coordinate advance "move to next line"
		context.canvas.translate(0, (float)textState.rise);//offset due to text rise "super / subscript"
		context.canvas.scale((float) textState.horizontalScale, 1);//horizontal scaling
		
		for (int i = 0; i < textArray.size(); i++) {
			PdfObject element = textArray.get(i);
			
			if (element instanceof PdfString) {
				float advance = textState.font.drawText(((PdfString)element).getChars(), context.canvas, textState);
				// The canvas translation positions later strings in this array. offsetX (offsetY
				// in writing mode 1) keeps the position after the restore for later operators.
				// Writing mode 1 advances downward along -y instead of along x.
				if (textState.font.getWritingMode() == 1) {
					textState.offsetY -= advance;
					context.canvas.translate(0, -advance);
				} else {
					// Canvas translation is in scaled units while offsetX is applied before the
					// horizontal scale, hence the multiply.
					textState.offsetX += advance * textState.horizontalScale;
					context.canvas.translate(advance, 0);
				}
			} else {
				double offsetOneThousanth = TextUtil.toDouble(element);
				double offset = offsetOneThousanth / 1000.0;
				// A number is thousandths of the font size and moves backward: -250 at size 12
				// gives advance -3, so offsetX rises by 3 times horizontalScale and the next
				// string moves right.
				float advance = (float) (offset * textState.font.getSize());
				
				if (textState.font.getWritingMode() == 1) {
					textState.offsetY -= advance;
					context.canvas.translate(0, -advance);
				} else {
					textState.offsetX -= advance * textState.horizontalScale;
					context.canvas.translate(-advance, 0);
				}
			}		
		}
		
		context.canvas.restore();
	}

	@Override
	protected void beginMarkedContent(String str) {
		// not used now
	}

	@Override
	protected void drawForm(FormXObject form) throws PDFException {
		boolean shouldPrint = form.isVisible();
		
		if (clip != null)
			shouldPrint &= clip.isVisible();
		
		if (shouldPrint) {
			// Bracketing form processing with save and restore keeps the form's matrix, clip and
			// state changes from reaching the page content that follows.
			saveState();
			
			form.process(this);
			
			restoreState();
		}
	}

	public void setTextState(RenderState state) {
		this.textState = state;
	}

	@Override
	protected void drawImage(PdfImage img) {
		boolean shouldPrint = img.isVisible();
		
		if (clip != null)
			shouldPrint &= clip.isVisible();
		
		if (shouldPrint)
			context.drawImage(img, textState.getFillPaint());
	}

	@Override
	protected void drawText(char []text) {	
		if (clip != null && !clip.isVisible()){
			return;
		}
		
		context.canvas.save();
		
		context.canvas.concat(textState.textMatrix);
		context.canvas.translate((float)textState.offsetX, (float)textState.offsetY);//offset due to coordinate advance "move to next line"
		context.canvas.translate(0, (float)textState.rise);//offset due to text rise "super / subscript"
		context.canvas.scale((float) textState.horizontalScale, 1);//horizontal scaling
		
		
		// The returned advance moves offsetX (scaled) or, in writing mode 1, lowers offsetY, so
		// the next text operator starts after this text.
		double advance = textState.font.drawText(text, context.canvas, textState);
		if (textState.font.getWritingMode() == 1)
			textState.offsetY -= advance;
		else
			textState.offsetX += advance * textState.horizontalScale;
		context.canvas.restore();
	}

	@Override
	protected void endMarkedContent() {
	}
	
	public void drawContent(PDFInputStream input, boolean isSingle) throws PDFException {
		super.processContent(input, isSingle);
	}
	
	@Override
	protected Matrix getCanvasMatrix() {
		// Reports the context canvas's current matrix, which includes every concat applied through
		// concatMatrix.
		return context.canvas.getMatrix();
	}
	
	@Override
	public void renderContent(PDFInputStream input)
			throws PDFException {
		super.renderContent(input);
	}
	
	@Override
	protected void saveState() {
		super.saveState();
		context.save();
	}

	public RenderState getTextState() {
		return textState;
	}
	
	@Override
	protected void endPath(PdfKeyword operator, Stack operands) throws PDFException {
		if (path == null)
			return;
		
		// The marked clip rule is read and cleared before painting so it applies to this path
		// only.
		String clipType = textState.clipOperator;
		textState.clipOperator = null;
		
		// "n" ends the path without painting, leaving only the clip, if one was marked. The clip
		// is applied after painting, so it takes effect for later painting only.
		if (!operator.matches("n"))
			paintPath(path, operator);
		
		if (clipType != null) {		
			// The clip rule overrides the fill type set by paintPath; painting has already
			// happened, so only the clip uses it.
			if ("W".equals(clipType))
				path.setFillType(Path.FillType.WINDING);
			else
				path.setFillType(Path.FillType.EVEN_ODD);
			
			context.clipPath(path);
		}
		
		// Dropping the path makes the next construction operator start a fresh one.
		path = null;
	}
}
