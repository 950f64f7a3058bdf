/*
 * Interprets PDF content streams. processContent reads operands and operators one at a time,
 * stacks the operands, and hands each operator to runOperator. runOperator updates the RenderState
 * in textState (colour, line style, text parameters, font) or calls the drawing hooks a subclass
 * implements. q and Q save and restore clones of that state; floor keeps Q and the end-of-stream
 * cleanup from popping states a caller saved. Marked-content sections form a MarkedContent chain,
 * and inside hidden optional content paths only clip and sh is skipped. processForm runs a form by
 * swapping resources around a nested processContent.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfFile;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReal;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdf.util.TextUtil;
import com.solvalio.android.pdfViewer.fonts.PDFFont;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.FormXObject;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;
import com.solvalio.android.pdfViewer.state.PdfColorSpace;
import com.solvalio.android.pdfViewer.state.RenderState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Reads a content stream operator by operator. The graphics and text state is kept here; what
 * is drawn (paths, text, images, forms) goes to the hooks a subclass implements.
 */
public abstract class ContentProcessor {
	/**
	 * Pairs of inline-image short key and full key: each even index holds a short name, and the
	 * odd index after it holds its expansion.
	 */
	private static final List<String> ABBREVIATIONS = Arrays.asList("BPC", "BitsPerComponent", "CS", "ColorSpace",
			"D", "Decode", "DP", "DecodeParms", "F", "Filter", "H", "Height", "IM", "ImageMask", "I", "Interpolate",
			"W", "Width", "AHx", "ASCIIHexDecode", "A85", "ASCII85Decode", "LZW", "LZWDecode", "Fl", "FlateDecode",
			"RL", "RunLengthDecode", "CCF", "CCITTFaxDecode", "DCT", "DCTDecode");

	protected PageResources resources;
	protected PageContext graphicsState;
	/**
	 * The current graphics and text state, which every operator reads or changes.
	 */
	protected RenderState textState = new RenderState();
	/** The innermost marked-content section; not visible inside a hidden optional content group. */
	protected MarkedContent clip;
	/**
	 * Clones pushed by q, newest on top.
	 */
	private Stack<RenderState> savedStates = new Stack<RenderState>();
	/**
	 * Size of savedStates when the current stream began; neither Q nor the end-of-stream cleanup
	 * pops below it.
	 */
	private int floor;

	public static class MarkedContent {
		private MarkedContent parent;
		private boolean visible;

		MarkedContent(MarkedContent parent, boolean visible) {
			this.parent = parent;
			this.visible = visible;
		}

		public boolean isVisible() {
			// Visible only if this section and every enclosing one are visible, so a visible
			// section inside a hidden one is hidden.
			return visible && (parent == null || parent.isVisible());
		}
	}

	public ContentProcessor(PageResources resources, PageContext graphicsState) {
		this.resources = resources;
		this.graphicsState = graphicsState;
	}

	protected abstract void concatMatrix(Matrix transform);

	protected abstract void buildPath(PdfKeyword operator, Stack operands) throws PDFException;

	protected abstract void endPath(PdfKeyword operator, Stack operands) throws PDFException;

	protected abstract void drawTextArray(PdfArray textArray) throws PDFException;

	protected abstract void drawText(char[] text);

	protected abstract void drawForm(FormXObject form) throws PDFException;

	protected abstract void drawImage(PdfImage image);

	protected abstract Matrix getCanvasMatrix();

	protected void saveState() {
		// A clone, so changes made after q do not reach the saved copy.
		savedStates.push(textState.clone());
	}

	/** The text matrix is not part of the saved state, so it stays as it is. */
	protected void restoreState() {
		RenderState state = savedStates.pop();
		// The offsets travel with the text matrix, so the position reached in the current line is
		// kept as well.
		state.textMatrix = textState.textMatrix;
		state.offsetX = textState.offsetX;
		state.offsetY = textState.offsetY;
		textState = state;
	}

	protected void beginMarkedContent(String tag) {
	}

	protected void endMarkedContent() {
	}

	/** d0 / d1 of a Type 3 glyph: its advance width and, for d1, its bounding box. */
	protected void beginPicture(float width, RectF bounds) {
	}

	protected void setFontName(String name) {
	}

	/**
	 * Hook called at the start of every processContent.
	 */
	protected void reset() {
	}

	public void renderContent(PDFInputStream input) throws PDFException {
		processContent(input, true);
	}

	/** Draws a form's content: its matrix and bounding-box clip apply, and its resources are used. */
	public void processForm(PageResources formResources, Matrix matrix, RectF bbox, byte[] content) throws PDFException {
		PageResources saved = resources;
		resources = formResources;
		// The form matrix is joined to the current one before the clip is set, so the bbox is
		// taken in form space. Nothing here undoes it, so a caller that needs the old matrix back
		// must save state around this call.
		concatMatrix(matrix);
		if (bbox != null) {
			Stack operands = new Stack();
			// The bbox becomes an re rectangle, then W and n make it a clip with nothing painted.
			pushNumbers(operands, bbox.left, bbox.top, bbox.width(), bbox.height());
			buildPath(new PdfKeyword("re"), operands);
			buildPath(new PdfKeyword("W"), operands);
			endPath(new PdfKeyword("n"), operands);
		}
		processContent(PageContext.open(content), true);
		resources = saved;
	}

	/** With isSingle, states the stream saved and left open are restored at its end. */
	protected void processContent(PDFInputStream input, boolean isSingle) throws PDFException {
		// Saves the outer floor and sets a new one so this stream's Q cannot pop states saved
		// before it; finally puts the outer floor back even on error.
		int outerFloor = floor;
		floor = savedStates.size();
		reset();
		Stack operands = new Stack();
		try {
			// Operands pile up until an operator arrives. The stack is cleared after each
			// operator, so leftover operands never reach the next one.
			for (PdfObject o; !((o = next(input)) instanceof PdfEndOfFile);) {
				if (!(o instanceof PdfKeyword)) {
					operands.push(o);
				} else {
					runOperator((PdfKeyword) o, operands, input);
					operands.clear();
				}
			}
		} finally {
			// Without isSingle, states this stream left open stay on the stack after the floor
			// returns to the outer one.
			if (isSingle)
				while (savedStates.size() > floor)
					restoreState();
			floor = outerFloor;
		}
	}

	/** The next operand or operator; arrays and dictionaries come whole. */
	private static PdfObject next(PDFInputStream input) throws PDFException {
		PdfObject o = PdfObjectParser.parseObject(input);
		// Arrays and dictionaries nest through the recursion. One left unclosed ends at end of
		// input with what was read.
		if (o.matches("[")) {
			PdfArray array = new PdfArray();
			while (!((o = next(input)) instanceof PdfEndOfFile) && !o.matches("]"))
				array.add(o);
			return array;
		} else if (o.matches("<<")) {
			PdfDictionary dict = new PdfDictionary();
			while (!((o = next(input)) instanceof PdfEndOfFile) && !o.matches(">>"))
				dict.put(o.toString(), next(input));
			return dict;
		}
		return o;
	}

	private void runOperator(PdfKeyword op, Stack s, PDFInputStream input) throws PDFException {
		// Read once at entry; the cases below change that state object in place.
		RenderState st = textState;
		String k = op.getKeyword();
		switch (k) {
		case "q":
			saveState();
			break;
		case "Q":
			// A Q with nothing saved in this stream is ignored.
			if (savedStates.size() > floor)
				restoreState();
			break;
		case "cm":
			concatMatrix(popMatrix(s));
			break;
		case "w":
			st.getStrokePaint().setStrokeWidth(popFloat(s));
			break;
		case "J":
			st.setLineCap((int) popFloat(s));
			break;
		case "j":
			st.setLineJoin((int) popFloat(s));
			break;
		case "M":
			st.getStrokePaint().setStrokeMiter(popFloat(s));
			break;
		case "d": {
			float phase = popFloat(s);
			// The operands are [array] phase; phase is on top, so it is popped first.
			st.setDash(((PdfArray) s.pop()).toFloatArray(), phase);
			break;
		}
		case "gs":
			setExtGState(resources.getDictionary("ExtGState", name(s)));
			break;
		case "m": case "l": case "c": case "v": case "y": case "h": case "re": case "W": case "W*":
			buildPath(op, s);
			break;
		case "S": case "s": case "f": case "F": case "f*": case "B": case "B*": case "b": case "b*": case "n":
			// inside hidden optional content a path still clips but is not painted
			endPath(clip != null && !clip.isVisible() ? new PdfKeyword("n") : op, s);
			break;
		case "g": case "G":
			setColor(k.equals("g"), PdfColorSpace.GRAY, s);
			break;
		case "rg": case "RG":
			setColor(k.equals("rg"), PdfColorSpace.RGB, s);
			break;
		case "k": case "K":
			setColor(k.equals("k"), PdfColorSpace.CMYK, s);
			break;
		case "cs": case "CS": {
			// The named space takes its initialColor components as operands. A pattern space gets
			// none, so setColor only switches the space. The clear drops any extra operands.
			PdfColorSpace cs = resources.getColorSpace((PdfObject) s.pop());
			s.clear();
			if (!cs.isPattern())
				for (float c : cs.initialColor())
					s.push(new PdfReal(c));
			setColor(k.equals("cs"), cs, s);
			break;
		}
		case "sc": case "scn": case "SC": case "SCN":
			// sc and scn set the fill; SC and SCN set the stroke. A null space means the current
			// one for that side is kept.
			setColor(k.startsWith("s"), null, s);
			break;
		case "BT":
			// BT starts a text object at the identity matrix.
			st.textMatrix = new Matrix();
			st.offsetX = st.offsetY = 0;
			break;
		case "Tc":
			st.charSpacing = popFloat(s);
			break;
		case "Tw":
			st.wordSpacing = popFloat(s);
			break;
		case "Tz":
			// Tz is a percentage: 100 gives 1.0.
			st.horizontalScale = popFloat(s) / 100.0;
			break;
		case "TL":
			st.leading = popFloat(s);
			break;
		case "Tr":
			st.renderMode = (int) popFloat(s);
			break;
		case "Ts":
			st.rise = popFloat(s);
			break;
		case "Tf": {
			float size = popFloat(s);
			String name = name(s);
			setFontName(name);
			st.font = resources.getFont(name).withSize(size);
			break;
		}
		case "Td": case "TD": {
			// Operands pop in reverse, so ty is on top.
			float ty = popFloat(s), tx = popFloat(s);
			if (k.equals("TD"))
				st.leading = -ty;
			nextLine(tx, ty);
			break;
		}
		case "Tm":
			st.textMatrix = popMatrix(s);
			st.offsetX = st.offsetY = 0;
			break;
		case "T*":
			nextLine(0, -st.leading);
			break;
		case "Tj":
			drawText(((PdfString) s.pop()).getChars());
			break;
		case "TJ":
			drawTextArray((PdfArray) s.pop());
			break;
		// The operands are aw ac string. The string is popped first, then ac as char spacing, then
		// aw as word spacing.
		case "'": case "\"": {
			char[] text = ((PdfString) s.pop()).getChars();
			if (k.equals("\"")) {
				st.charSpacing = popFloat(s);
				st.wordSpacing = popFloat(s);
			}
			nextLine(0, -st.leading);
			drawText(text);
			break;
		}
		case "Do": {
			// Unknown names and other XObject kinds are ignored.
			Object x = resources.getXObject(name(s));
			if (x instanceof PdfImage)
				drawImage((PdfImage) x);
			else if (x instanceof FormXObject)
				drawForm((FormXObject) x);
			break;
		}
		case "BI":
			// The image's dictionary and data are read straight from the content input, not from
			// the operand stack.
			drawInlineImage(input);
			break;
		case "BMC": case "BDC": {
			boolean visible = true;
			// For BDC the properties are on top and the tag is below them; BMC has only the tag.
			PdfObject props = k.equals("BDC") ? (PdfObject) s.pop() : null;
			String tag = name(s);
			if ("OC".equals(tag))
				visible = graphicsState.isVisible(props instanceof PdfName
						? resources.getDictionary("Properties", props.toString()) : (PdfDictionary) props);
			// Each BMC or BDC pushes a section and each EMC pops one; an EMC with none open leaves
			// clip null.
			clip = new MarkedContent(clip, visible);
			beginMarkedContent(tag);
			break;
		}
		case "EMC":
			if (clip != null)
				clip = clip.parent;
			endMarkedContent();
			break;
		case "d0": case "d1": {
			// d0 has wx wy and d1 adds llx lly urx ury, so v[0] is the advance width and d0 gives
			// no box.
			float[] v = floats(s);
			RectF box = v.length < 6 ? null : new RectF(v[2], v[3], v[4], v[5]);
			if (box != null)
				box.sort();
			beginPicture(v[0], box);
			break;
		}
		case "sh":
			fillShading(resources.getDictionary("Shading", name(s)));
			break;
		}
	}

	private void nextLine(float tx, float ty) {
		// preTranslate applies the move in text space, before the current text matrix, so Td
		// distances are scaled by it.
		textState.textMatrix.preTranslate(tx, ty);
		textState.offsetX = textState.offsetY = 0;
	}

	/**
	 * Sets the fill (or stroke) colour from the operands; space is the one the operator names,
	 * null for sc / scn, which use the current one. A pattern name as last operand selects that
	 * pattern, and components before it colour an uncoloured pattern.
	 */
	private void setColor(boolean fill, PdfColorSpace space, Stack s) {
		RenderState st = textState;
		if (space == null)
			space = fill ? st.fillSpace : st.strokeSpace;
		PdfDictionary pattern = null;
		// A trailing name is a pattern; it is popped before the numeric components are read.
		if (!s.isEmpty() && s.peek() instanceof PdfName)
			pattern = resources.getDictionary("Pattern", name(s));
		float[] comps = floats(s);
		// In a pattern space the components colour in its base space; with no base space no colour
		// is set.
		PdfColorSpace colorSpace = space.isPattern() ? space.getBase() : space;
		// Too few components leave the colour unchanged, but the space and pattern are still
		// recorded. Example: "1 0 0 rg" sets red, while "/P1 scn" in a coloured pattern space
		// keeps the colour and selects P1.
		if (colorSpace != null && comps.length >= colorSpace.getNumComponents())
			st.setColor(fill, colorSpace.toRGB(comps));
		// Without a pattern name, pattern is null, so any earlier pattern on that side is cleared.
		if (fill) {
			st.fillSpace = space;
			st.fillPattern = pattern;
		} else {
			st.strokeSpace = space;
			st.strokePattern = pattern;
		}
	}

	private void setExtGState(PdfDictionary gs) {
		// A missing ExtGState name changes nothing, and keys not listed below are ignored.
		if (gs == null)
			return;
		RenderState st = textState;
		for (String key : gs.keySet()) {
			PdfObject v = gs.get(key);
			if (key.equals("LW"))
				st.getStrokePaint().setStrokeWidth(v.floatValue());
			else if (key.equals("LC"))
				st.setLineCap(v.intValue());
			else if (key.equals("LJ"))
				st.setLineJoin(v.intValue());
			else if (key.equals("ML"))
				st.getStrokePaint().setStrokeMiter(v.floatValue());
			else if (key.equals("D"))
				st.setDash(((PdfArray) ((PdfArray) v).get(0)).toFloatArray(), ((PdfArray) v).get(1).floatValue());
			else if (key.equals("CA") || key.equals("ca"))
				st.setAlpha(key.equals("ca"), v.floatValue());
			else if (key.equals("Font"))
				st.font = PDFFont.create((PdfDictionary) ((PdfArray) v).get(0), graphicsState)
						.withSize(((PdfArray) v).get(1).floatValue());
		}
	}

	/** sh: the shading fills the current clip, as a pattern whose space is the current user space. */
	private void fillShading(PdfDictionary shading) throws PDFException {
		// A null shading, or a shading inside hidden optional content, draws nothing.
		if (shading == null || clip != null && !clip.isVisible())
			return;
		PdfDictionary pattern = new PdfDictionary();
		pattern.put("PatternType", new PdfInteger(2));
		pattern.put("Shading", shading);
		float[] m = new float[9];
		textState.ctm.getValues(m);
		PdfArray matrix = new PdfArray();
		// Android's values are row-major (x' = v0 x + v1 y + v2, y' = v3 x + v4 y + v5), so
		// indices 0, 3, 1, 4, 2, 5 give PDF's [a b c d e f].
		for (int i : new int[] { 0, 3, 1, 4, 2, 5 })
			matrix.add(new PdfReal(m[i]));
		pattern.put("Matrix", matrix);
		// The area is the device plane mapped back into user space.
		Matrix inverse = new Matrix();
		getCanvasMatrix().invert(inverse);
		// A rectangle far larger than the canvas, mapped into user space, so filling it covers
		// everything the clip lets through.
		RectF area = new RectF(-1e4f, -1e4f, 1e5f, 1e5f);
		inverse.mapRect(area);
		// The pattern is swapped in only for this fill and put back afterwards, so later fills
		// keep their own.
		PdfDictionary saved = textState.fillPattern;
		textState.fillPattern = pattern;
		Stack operands = new Stack();
		pushNumbers(operands, area.left, area.top, area.width(), area.height());
		buildPath(new PdfKeyword("re"), operands);
		endPath(new PdfKeyword("f"), operands);
		textState.fillPattern = saved;
	}

	/** BI ... ID data EI: the dictionary's short names are written out, and the data ends at EI. */
	private void drawInlineImage(PDFInputStream input) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		// Keys are read until ID. Filter values also have their short names expanded; for example,
		// AHx becomes ASCIIHexDecode.
		for (PdfObject key; !((key = next(input)) instanceof PdfEndOfFile) && !key.matches("ID");) {
			String name = expand(key.toString());
			PdfObject value = next(input);
			if (name.equals("Filter"))
				value = expandNames(value);
			dict.put(name, value);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			// Skips the single whitespace byte that follows ID.
			input.read();
			int c, last = 'x' << 16;
			while ((c = input.read()) != -1) {
				data.write(c);
				last = (last << 8 | c) & 0xFFFFFF;
				if ((last & 0xFFFF) == ('E' << 8 | 'I') && PDFLexer.CHAR_TYPES[last >> 16] == PDFLexer.WHITESPACE
						&& (input.peek() == -1 || PDFLexer.CHAR_TYPES[input.peek()] != PDFLexer.REGULAR))
					break;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading inline image.", e);
		}
		byte[] bytes = data.toByteArray();
		// The final three bytes (the whitespace, E and I) are cut off; Math.max keeps the length
		// from going negative.
		drawImage(new PdfImage(new PdfStream(dict, Arrays.copyOf(bytes, Math.max(0, bytes.length - 3))), resources));
	}

	private static String expand(String name) {
		int i = ABBREVIATIONS.indexOf(name);
		// Only a match at an even index is a short name, so W becomes Width while a full name such
		// as Width is returned unchanged.
		return i >= 0 && i % 2 == 0 ? ABBREVIATIONS.get(i + 1) : name;
	}

	private static PdfObject expandNames(PdfObject value) {
		if (value instanceof PdfName)
			return new PdfName(expand(value.toString()));
		if (value instanceof PdfArray) {
			PdfArray a = new PdfArray();
			for (int i = 0; i < ((PdfArray) value).size(); i++)
				a.add(expandNames(((PdfArray) value).get(i)));
			return a;
		}
		return value;
	}

	private static void pushNumbers(Stack s, float... values) {
		for (float v : values)
			s.push(new PdfReal(v));
	}

	private static float popFloat(Stack s) {
		return TextUtil.toFloat(s.pop());
	}

	private static String name(Stack s) {
		return s.pop().toString();
	}

	/** All numbers on the stack, bottom first. */
	private static float[] floats(Stack s) {
		float[] v = new float[s.size()];
		// Filled from the end, since the top of the stack is the last operand. Example: a stack of
		// 1 2 3 gives {1, 2, 3}.
		for (int i = v.length - 1; i >= 0; i--)
			v[i] = popFloat(s);
		return v;
	}

	private static Matrix popMatrix(Stack s) {
		// Every operand on the stack is used, so cm is expected to carry exactly its six numbers.
		PdfArray a = new PdfArray();
		for (float v : floats(s))
			a.add(new PdfReal(v));
		return PageContext.toMatrix(a);
	}
}
