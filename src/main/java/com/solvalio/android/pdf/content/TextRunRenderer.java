package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.TextUtil;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.PDFFont;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.FormXObject;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;

import java.util.Stack;
import java.util.Vector;

/**
 * Collects positioned text runs instead of painting. The canvas only tracks the current transform
 * so each run can be placed in page space.
 */
public class TextRunRenderer extends ContentProcessor {
	private Vector<TextRun> collectedRuns = new Vector<TextRun>();
	public Canvas canvas;
	/**
	 * Set inside a marked-content section with the tag checked in beginMarkedContent. Text,
	 * transforms and forms are skipped while it is set.
	 */
	private boolean suppressed = false;
	private Matrix baseMatrix;

	public TextRunRenderer(PageResources resources, PageContext graphicsState, Matrix baseMatrix) {
		super(resources, graphicsState);
		this.baseMatrix = baseMatrix;
		canvas = new Canvas();
	}

	@Override
	protected void restoreState() {
		super.restoreState();
		// Pairs with the canvas save in saveState, so the tracked transform stack stays in step
		// with the graphics state stack.
		canvas.restore();
	}
	
	@Override
	protected void concatMatrix(Matrix transform) {
		// While suppressed, transforms are not added to the tracked matrix.
		if (!suppressed)
			canvas.concat(transform);
	}

	@Override
	protected void buildPath(PdfKeyword operator, Stack operandStack) throws PDFException {
		// Paths are not collected, so their operands are only dropped from the stack.
		operandStack.clear();
	}

	@Override
	protected void drawTextArray(PdfArray textArray) throws PDFException {
		if (clip != null && !clip.isVisible())
			return;

		if (suppressed)
			return;
		
		PDFFont font = textState.font;

		TextRun run = null;
		double spaceWidth = font.getCharWidth(' ');
		double fontSize = font.getSize();
		
		// Space width per unit of font size, compared against text-space advances from the array.
		// For example, a space width of 6 at size 12 gives 0.5.
		float averageSpace = (float) (spaceWidth / fontSize);
		// Fonts that report a zero space width fall back to the average glyph width.
		if (averageSpace == 0)
			averageSpace = font.getAverageWidth() / font.getSize();

		for (int i = 0; i < textArray.size(); i++) {
			PdfObject element = textArray.get(i);
			if (element instanceof PdfString) {
				TextRun str = font.createTextRun(((PdfString)element).getChars(), textState);
				str.getWidth();
				if (run == null)
					run = str;
				else
					run.appendRun(str);
				
			} else {
				double offsetOneThousanth = TextUtil.toDouble(element);
				double offset = offsetOneThousanth / 1000.0;
				// Array numbers are in thousandths, and positive values move left, so the sign
				// flips: -250 gives an advance of 0.25.
				float advance = (float) -offset;
				
				if (run != null) {
					// An advance of at least 60% of a space width is treated as a word gap.
					if (advance >= 0.60 * averageSpace && i < textArray.size() - 1) {// Need to make sure next character is not a space
						if (run.getText().length() > 0 && run.getText().charAt(run.getText().length() - 1) == ' ') { // If the last character of the previous run is a space, do nothing.
						} else {
							if (textArray.get(i + 1) instanceof PdfString) {
								PdfString nextElement = (PdfString) textArray.get(i+1);

								if (nextElement.getString().length() > 0 && nextElement.getString().charAt(0) == ' ') {
									// If the next character is a space, do nothing.
								} else {
									run.appendChar(' ', advance);
									continue;
								}
							} else {
								// If the next element is not a string, add a virtual space.
								run.appendChar(' ', advance);	
								continue;
							}

						}
					} else if (i >= textArray.size() - 1)
						continue;
					// Smaller gaps, and gaps next to an existing space, only shift the run without
					// adding a space.
					run.advance(advance);
				}
			}
		}

		// nothing to collect when the array held no strings
		if (run == null)
			return;
		
		// Glyph-space steps are applied first: line offset, rise, horizontal scale, then font
		// size.
		Matrix textTransform = new Matrix(textState.textMatrix);
		textTransform.preTranslate((float) textState.offsetX, (float) textState.offsetY);//offset due to coordinate advance "move to next line"
		textTransform.preTranslate(0, (float) textState.rise);//offset due to text rise "super / subscript"
		textTransform.preScale((float)textState.horizontalScale, 1);//horizontal scaling
		textTransform.preScale(font.getSize(), font.getSize()); // font scaling
		
		// Final mapping is base matrix, then the tracked canvas matrix, then the text transform.
		Matrix transform = new Matrix(baseMatrix);
		transform.preConcat(canvas.getMatrix());
		transform.preConcat(textTransform);

		run.applyMatrix(transform);
		collectedRuns .add(run);
		// Writing mode 1 moves down: a string by its advance, a number by its thousandths, as drawn.
		for (int i = 0; i < textArray.size(); i++)
			if (font.getWritingMode() == 1)
				textState.offsetY -= textArray.get(i) instanceof PdfString ? font.measureText(((PdfString) textArray.get(i)).getChars(), textState)
						: TextUtil.toDouble(textArray.get(i)) / 1000.0 * font.getSize();
			else
				textState.offsetX += (textArray.get(i) instanceof PdfString ? font.measureText(((PdfString) textArray.get(i)).getChars(), textState)
						: -TextUtil.toDouble(textArray.get(i)) / 1000.0 * font.getSize()) * textState.horizontalScale;
	}

	@Override
	protected void drawForm(FormXObject form) throws PDFException {
		if (!suppressed) {
			saveState();
			
			form.process(this);

			restoreState();
		}
	}

	@Override
	protected void drawImage(PdfImage img) {
		// images hold no text
	}

	public void setResources(PageResources resources) {
		this.resources = resources;
	}

	public void setGraphicsState(PageContext graphicsState) {
		this.graphicsState = graphicsState;
	}

	@Override
	protected void drawText(char[] text) {
		if (suppressed || clip != null && !clip.isVisible())
			return ;
		
		PDFFont font = textState.font;
		TextRun run = font.createTextRun(text, textState);
		
		Matrix textTransform = new Matrix(textState.textMatrix);
		textTransform.preTranslate((float) textState.offsetX, (float) textState.offsetY);//offset due to coordinate advance "move to next line"
		textTransform.preTranslate(0, (float) textState.rise);//offset due to text rise "super / subscript"
		textTransform.preScale((float)textState.horizontalScale, 1);//horizontal scaling
		textTransform.preScale(font.getSize(), font.getSize()); // font scaling
		
		Matrix transform = new Matrix(baseMatrix);
		transform.preConcat(canvas.getMatrix());
		transform.preConcat(textTransform);

		run.applyMatrix(transform);
		
		collectedRuns.add(run);

		font.measureText(text, textState);

		String s = new String();
		for (int i = 0; i < text.length; i++)
			s += text[i];

		// The measured width moves offsetX (offsetY down, in writing mode 1) so the next text
		// operator starts after this run.
		if (font.getWritingMode() == 1)
			textState.offsetY -= font.measureText(text, textState);
		else
			textState.offsetX += font.measureText(text, textState) * textState.horizontalScale;
	}

	@Override
	protected void beginMarkedContent(String str) {
		// Only this exact tag starts suppression. Any end of marked content clears it, and nesting
		// is not counted.
		if (str.equals("qsdw"))
			suppressed = true;
	}
	
	@Override
	protected void endMarkedContent() {
		suppressed  = false;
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

	public PageContext getGraphicsState() {
		return graphicsState;
	}

	public PageResources getResources() {
		return resources;
	}

	/**
	 * Returns the live list that later drawing keeps appending to.
	 */
	public Vector<TextRun> getTextRuns() {
		return collectedRuns;
	}

	@Override
	protected void endPath(PdfKeyword operator, Stack operandStack) throws PDFException {
		operandStack .clear();
	}
}
