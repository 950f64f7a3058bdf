/*
 * Draws PDF content stream operations onto an Android Canvas for ContentProcessor. Each saveState
 * and restoreState is matched by a canvas save or restore, so the two stacks stay paired. Path
 * operators grow currentPath until endPath paints it and may clip with it, using the W or W* rule
 * that buildPath left in textState.clipOperator. Text is drawn inside a temporary canvas save from
 * the text matrix, offsets, rise and horizontal scale, with the advance written back to textState;
 * forms and images are skipped when they or the clip are not visible.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.TextUtil;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.FormXObject;
import com.solvalio.android.pdfViewer.page.PageResources;

import java.util.Stack;

public class StreamCanvasRenderer extends ContentProcessor {

	protected Canvas canvas;

	/**
	 * Null between paths; the first path operator creates it and endPath clears it.
	 */
	private Path currentPath;
	/**
	 * End point of the last segment, used by v as its first control point.
	 */
	private PointF currentPoint = new PointF();
	
	
	public StreamCanvasRenderer(PageResources resources, PageContext graphicsState, Canvas _canvas) {
		super(resources, graphicsState);
		this.canvas = _canvas;
	}
	
	@Override
	protected void restoreState() {
		super.restoreState();
		canvas.restore();
	}
	
	/**
	 * Only the canvas transform changes; the superclass is not called.
	 */
	@Override
	protected void concatMatrix(Matrix m) {
		canvas.concat(m);
	}
	
	@Override
	protected void buildPath(PdfKeyword op, Stack operands) throws PDFException {
		if (currentPath == null) {
			//If we're using the h command without m,l,c,v,y then we won't have drawn a point yet, so
			//the next line isn't valid, so we might as well ignore it and onto the next commands and
			//build a legit path.
			if (op.matches("h"))
				return;
			
			// A new path also clears a clip rule left from before.
			currentPath = new Path();
			textState.clipOperator = null;
		}
		
		
		if (op.matches("m")) {
			// Operands come off the stack in reverse: for "10 20 m", y is popped first as 20, then
			// x as 10.
			float y = TextUtil.toFloat(operands.pop());
			float x = TextUtil.toFloat(operands.pop());
			currentPath.moveTo(x, y);
			currentPoint.set(x, y);
		} else if (op.matches("l")) {
			float y = TextUtil.toFloat(operands.pop());
			float x = TextUtil.toFloat(operands.pop());
			currentPath.lineTo(x, y);			
			currentPoint.set(x, y);
		} else if (op.matches("c")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y2 = TextUtil.toFloat(operands.pop());
			float x2 = TextUtil.toFloat(operands.pop());
			float y1 = TextUtil.toFloat(operands.pop());
			float x1 = TextUtil.toFloat(operands.pop());
			
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("v")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y2 = TextUtil.toFloat(operands.pop());
			float x2 = TextUtil.toFloat(operands.pop());
			
			// v uses the current point as its first control point.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("y")) {
			float y3 = TextUtil.toFloat(operands.pop());
			float x3 = TextUtil.toFloat(operands.pop());
			float y1 = TextUtil.toFloat(operands.pop());
			float x1 = TextUtil.toFloat(operands.pop());
			
			// y repeats the end point as its second control point.
			currentPath.cubicTo(x1, y1, x3, y3, x3, y3);
			currentPoint.set(x3, y3);
		} else if (op.matches("h")) {
			currentPath.close();
		} else if (op.matches("re")) {		
			// re takes x, y, width, height: "0 0 100 50 re" adds the closed rectangle (0,0),
			// (100,0), (100,50), (0,50) and leaves the current point at (0,0).
			float heightD = TextUtil.toFloat(operands.pop());
			float widthD = TextUtil.toFloat(operands.pop());
			
			float upD = TextUtil.toFloat(operands.pop());
			float leftD = TextUtil.toFloat(operands.pop());
			
			//Process the bottom left point
			currentPath.moveTo(leftD, upD);
			currentPath.lineTo(leftD + widthD, upD);
			currentPath.lineTo(leftD + widthD, upD + heightD);
			currentPath.lineTo(leftD, upD + heightD);
			currentPath.close();
			currentPoint.set(leftD, upD);
		} else if (op.matches("W") || op.matches("W*")) {
			//Remember the clip rule; the clip is applied when the path is ended
			textState.clipOperator = op.getKeyword();
		} else {
			throw new PDFException("Unrecognized path command: " + op.getKeyword());
		}
	}


	@Override
	protected void drawTextArray(PdfArray arr) throws PDFException {
		if (clip != null && !clip.isVisible())
			return;
		
		canvas.save();
		canvas.concat(textState.textMatrix);
		
		// Drawing happens inside save/restore, so the canvas transform does not leak; the advance
		// is kept in textState.offsetX (offsetY in writing mode 1).
		canvas.translate((float)textState.offsetX, (float)textState.offsetY);
		canvas.translate(0, (float)textState.rise);
		canvas.scale((float)textState.horizontalScale, 1);

		for (int i = 0; i < arr.size(); i++) {
			PdfObject o = arr.get(i);
			float tx = 0;
			if (o instanceof PdfString) {

				char[] chars = ((PdfString) o).getChars();
				tx = textState.font.drawText(chars, canvas, textState);

				//if vertical text, then move down instead of right
				if (textState.font.getWritingMode() == 1) {
					tx = -tx;
					//adjust the position for the next text object 
					textState.offsetY += tx;
					canvas.translate(0, tx);
				} else {
					// The canvas is already scaled by horizontalScale, so translating by tx moves
					// tx*horizontalScale in unscaled units; offsetX stays in those units because
					// the next call translates by it before scaling.
					textState.offsetX += tx * textState.horizontalScale;
					canvas.translate(tx, 0);
				}
			} else {
				// A number n moves the pen back by n/1000 of the font size: -250 at size 12 gives
				// tx = 3, a step forward of 3. In writing mode 1 it is not negated as string
				// advances are.
				tx = (float) (-(TextUtil.toDouble(o) / 1000.0) * textState.font.getSize());
				if (textState.font.getWritingMode() == 1) {
					//adjust the position for the next text object 
					textState.offsetY += tx;
					canvas.translate(0, tx);
				} else {
					textState.offsetX += tx * textState.horizontalScale;
					canvas.translate(tx, 0);
				}
			}			
		}
		
		canvas.restore();
	}

	
	/**
	 * The form runs through this same renderer between saveState and restoreState, so its clips
	 * and transforms end with it.
	 */
	@Override
	protected void drawForm(FormXObject xobject) throws PDFException {
		boolean render = xobject.isVisible();
		render &= clip == null ? true : clip.isVisible();
		
		if (render) {
			saveState();
			xobject.process(this);
			restoreState();
		}
	}
	

	/**
	 * The matrix maps the image onto the unit square upside down, as in ClippedImage: for 200x100,
	 * pixel (0,0) lands at (0,1).
	 */
	@Override
	protected void drawImage(PdfImage image) {
		boolean render = image.isVisible();
		render &= clip == null ? true : clip.isVisible();
		
		if (render) {
			int pushcount = this.canvas.save();
					
			Matrix mat = new Matrix();
			mat.preScale(1.0F / image.getWidth(), -1.0F / image.getHeight());
			mat.preTranslate(0, -image.getHeight());
			
			this.canvas.concat(mat);
			image.draw(this.canvas, textState.getFillPaint());
			
			this.canvas.restoreToCount(pushcount);
		}
		

	}


	@Override
	protected void drawText(char[] chars) {
		if (clip != null && !clip.isVisible())
			return;
		
		canvas.save();
		canvas.concat(textState.textMatrix);
		
		canvas.translate((float)textState.offsetX, (float)textState.offsetY);
		canvas.translate(0, (float)textState.rise);
		canvas.scale((float)textState.horizontalScale, 1);

		double tx = textState.font.drawText(chars, canvas, textState);
		// In writing mode 1 the advance is subtracted from offsetY, as drawTextArray does.
		if (textState.font.getWritingMode() == 1)
			textState.offsetY -= tx;
		else
			textState.offsetX += tx * textState.horizontalScale;

		canvas.restore();
	}	

	
	/**
	 * Star variants use even-odd filling, F, f, B and b nonzero winding; b and B variants fill
	 * first, then stroke on top. Any other operator than these and n throws.
	 */
	protected void paintPath(Path path, PdfKeyword op) throws PDFException {
		//If stroke isn't set, path shouldn't close
		if (op.matches("s") || op.matches("F") || op.matches("f") || op.matches("f*") || op.matches("b") || op.matches("b*")) {
			path.close();
		}

		if (op.matches("f*") || op.matches("b*") || op.matches("B*")) {
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (op.matches("F") || op.matches("f") || op.matches("B") || op.matches("b")) {
			path.setFillType(Path.FillType.WINDING);
		}

		//stroke and fill
		if (op.matches("S") || op.matches("s")) {
			canvas.drawPath(path, textState.getStrokePaint());
		} else if (op.matches("f") || op.matches("F") || op.matches("f*")) {
			canvas.drawPath(path, textState.getFillPaint());
		} else if (op.matches("B*") || op.matches("b*") || op.matches("B") || op.matches("b")) {
			canvas.drawPath(path, textState.getFillPaint());
			canvas.drawPath(path, textState.getStrokePaint());
		} else if (op.matches("n")) {
			//End the path without painting it
		} else {
			throw new PDFException("Unrecognized path command: " + op.getKeyword());
		}
	}


	

	
	@Override
	protected void setFontName(String name) {
	}

	@Override
	protected void reset() {
		
	}



	@Override
	protected Matrix getCanvasMatrix() {
		return canvas.getMatrix();
	}

	
	@Override
	protected void saveState() {
		super.saveState();
		canvas.save();
	}
	
	@Override
	protected void endPath(PdfKeyword op, Stack operands) throws PDFException {
		if (currentPath == null) {
			return;
		}
		
		//Reset the clip rule right away so that it doesn't influence a future clip.
		String clip = textState.clipOperator;
		textState.clipOperator = null;

		// The path is painted before the new clip is applied, so the clip affects later painting only.
		if (!op.matches("n"))
			paintPath(currentPath, op);

		// The fill type is set after painting, so it only shapes the clip, which lasts until
		// restoreState pops the current canvas level.
		if (clip != null) {
			if ("W".equals(clip)) {
				currentPath.setFillType(Path.FillType.WINDING);
			} else {
				currentPath.setFillType(Path.FillType.EVEN_ODD);
			}
			
			canvas.clipPath(currentPath);
		}
		
		currentPath = null;
	}
}
