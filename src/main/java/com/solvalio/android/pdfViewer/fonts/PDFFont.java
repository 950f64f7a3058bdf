/*
 * Turns a font dictionary into what is needed to draw, measure and extract text. create reads the
 * dictionary once. It collects widths from /Widths or /W, or measures them from the typeface, and
 * picks a typeface from /BaseFont and the descriptor flags. It builds a 256-entry code-to-text
 * table from the encoding and /Differences, and reads /ToUnicode mappings that take precedence
 * over it. withSize clones the font for one size, sharing every table. drawText, measureText and
 * createTextRun each split the string into codes, look up text and width, and advance by width
 * times size plus spacing. Type 3 glyphs are recorded into Pictures once and cached.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Typeface;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PdfObjectParser;
import com.solvalio.android.pdf.content.PictureRecorder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfFile;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;
import com.solvalio.android.pdfViewer.state.RenderState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A font of a page. No font program is read: glyphs are drawn with an Android Typeface chosen
 * from the font's name and flags and advanced by the font's widths; character codes map to text
 * through the encoding, /Differences and /ToUnicode. Type 0 fonts take two-byte codes (Identity)
 * and /W widths; Type 3 glyphs are drawn from their recorded glyph procedures.
 */
public class PDFFont implements Cloneable {
	/** Glyph names of WinAnsiEncoding, codes 32 to 255 ("-" where no glyph is assigned). */
	private static final String[] WIN_NAMES = ("space exclam quotedbl numbersign dollar percent ampersand quotesingle "
			+ "parenleft parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
			+ "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W "
			+ "X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r "
			+ "s t u v w x y z braceleft bar braceright asciitilde - Euro - quotesinglbase florin quotedblbase ellipsis "
			+ "dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE - Zcaron - - quoteleft quoteright "
			+ "quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe - zcaron "
			+ "Ydieresis space exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine "
			+ "guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu "
			+ "paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
			+ "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute "
			+ "Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde "
			+ "Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute "
			+ "acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute "
			+ "icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute "
			+ "ucircumflex udieresis yacute thorn ydieresis").split(" ");
	/** StandardEncoding where it differs from ASCII, as code (hex) and glyph name. */
	private static final String STANDARD = "27 quoteright 60 quoteleft A1 exclamdown A2 cent A3 sterling A4 fraction "
			+ "A5 yen A6 florin A7 section A8 currency A9 quotesingle AA quotedblleft AB guillemotleft AC guilsinglleft "
			+ "AD guilsinglright AE fi AF fl B1 endash B2 dagger B3 daggerdbl B4 periodcentered B6 paragraph B7 bullet "
			+ "B8 quotesinglbase B9 quotedblbase BA quotedblright BB guillemotright BC ellipsis BD perthousand "
			+ "BF questiondown C1 grave C2 acute C3 circumflex C4 tilde C5 macron C6 breve C7 dotaccent C8 dieresis "
			+ "CA ring CB cedilla CD hungarumlaut CE ogonek CF caron D0 emdash E1 AE E3 ordfeminine E8 Lslash "
			+ "E9 Oslash EA OE EB ordmasculine F1 ae F5 dotlessi F8 lslash F9 oslash FA oe FB germandbls";
	/**
	 * Pairs of glyph name and text for names outside WinAnsi; ligature names keep their letters,
	 * so fi maps to the text fi.
	 */
	private static final String OTHER_NAMES = "fi fi fl fl ff ff ffi ffi ffl ffl fraction \u2044 breve \u02d8 "
			+ "dotaccent \u02d9 ring \u02da hungarumlaut \u02dd ogonek \u02db caron \u02c7 Lslash \u0141 "
			+ "lslash \u0142 dotlessi \u0131 minus \u2212 nbspace \u00a0";
	/**
	 * Glyph name to text, filled once from the two tables above.
	 */
	private static final HashMap<String, String> NAMES = new HashMap<String, String>();

	static {
		// Index i of WIN_NAMES is code 32 + i, so decoding codes 32 to 255 as windows-1252 gives
		// each slot's text.
		byte[] codes = new byte[224];
		for (int i = 0; i < codes.length; i++)
			codes[i] = (byte) (32 + i);
		String text = new String(codes, Charset.forName("windows-1252"));
		// Walking backwards lets the earliest slot win for names listed twice, so space keeps code
		// 32 rather than 160, and hyphen keeps 45 rather than 173.
		for (int i = WIN_NAMES.length - 1; i >= 0; i--)
			NAMES.put(WIN_NAMES[i], text.substring(i, i + 1));
		String[] other = OTHER_NAMES.split(" ");
		for (int i = 0; i < other.length; i += 2)
			NAMES.put(other[i], other[i + 1]);
	}

	/**
	 * Text size in text-space units; 1 until withSize sets another.
	 */
	private float size = 1;
	private Typeface typeface;
	private boolean twoByte, type3;
	private int writingMode;
	/**
	 * widthScale turns glyph-space widths into ems. It is 0.001 except for Type 3, where it
	 * becomes the FontMatrix x scale. Ascent and descent are fractions of an em.
	 */
	private float widthScale = 0.001f, defaultWidth, ascent = 0.8f, descent = 0.2f, averageWidth;
	private float[] widths;
	/**
	 * Two-byte code to width in ems, from /W; codes absent here use defaultWidth.
	 */
	private HashMap<Integer, Float> cidWidths = new HashMap<Integer, Float>();
	/**
	 * encoding holds the text per single-byte code, and glyphNames the names that Type 3 glyphs
	 * are looked up by.
	 */
	private String[] encoding = new String[256];
	private String[] glyphNames = new String[256];
	private HashMap<Integer, String> toUnicode = new HashMap<Integer, String>();
	private Matrix fontMatrix;
	private PdfDictionary charProcs;
	private PageResources type3Resources;
	/**
	 * Unreadable or missing glyphs are cached as null, so they are not recorded again.
	 */
	private HashMap<Integer, Picture> glyphs = new HashMap<Integer, Picture>();

	public static PDFFont create(PdfDictionary dict, PageContext context) {
		PDFFont font = new PDFFont();
		try {
			font.read(dict == null ? new PdfDictionary() : dict, context);
		} catch (PDFException e) {
			// What was read is kept; glyphs without a mapping are not drawn.
		}
		return font;
	}

	private void read(PdfDictionary dict, PageContext context) throws PDFException {
		String subtype = dict.getName("Subtype");
		PdfDictionary desc = dict;
		twoByte = "Type0".equals(subtype);
		type3 = "Type3".equals(subtype);
		if (twoByte) {
			// Only the first descendant is read; the descriptor, /BaseFont, /DW and /W all come
			// from it.
			desc = (PdfDictionary) dict.getArray("DescendantFonts").get(0);
			// An encoding name ending in -V, such as Identity-V, selects vertical writing; a
			// missing name gives the string null and horizontal writing.
			writingMode = String.valueOf(dict.getName("Encoding")).endsWith("-V") ? 1 : 0;
			// /DW defaults to 1000 glyph units, which is 1 em at the 0.001 scale.
			defaultWidth = desc.getFloat("DW", 1000) * widthScale;
			PdfArray w = desc.getArray("W");
			// /W mixes two forms, "c [w1 w2 ...]" and "cfirst clast w". For example [1 [500 600]
			// 10 12 250] gives code 1 0.5, code 2 0.6 and codes 10 to 12 0.25. In the range form,
			// ++i plus the loop's += 2 steps past all three entries.
			for (int i = 0; w != null && i + 1 < w.size(); i += 2) {
				int first = w.get(i).intValue();
				if (w.get(i + 1) instanceof PdfArray) {
					float[] list = ((PdfArray) w.get(i + 1)).toFloatArray();
					for (int j = 0; j < list.length; j++)
						cidWidths.put(first + j, list[j] * widthScale);
				} else {
					// c - first < 65536 caps one range at 65536 codes.
					for (int c = first, last = w.get(++i).intValue(); c <= last && c - first < 65536; c++)
						cidWidths.put(c, w.get(i + 1).floatValue() * widthScale);
				}
			}
		}
		PdfDictionary fd = desc.getDictionary("FontDescriptor");
		// Flag bits used below: 1 fixed pitch, 2 serif, 64 italic, 1 << 18 force bold.
		int flags = fd == null ? 0 : fd.getInt("Flags", 0);
		if (fd != null) {
			// An Ascent of 0 keeps the 0.8 default; Descent is stored as a positive fraction, 0.2
			// when absent.
			if (fd.getFloat("Ascent", 0) != 0)
				ascent = Math.abs(fd.getFloat("Ascent", 0)) / 1000;
			descent = Math.abs(fd.getFloat("Descent", -200)) / 1000;
			averageWidth = fd.getFloat("AvgWidth", 0) / 1000;
		}
		// Drops a subset tag of six capitals and a plus, so ABCDEF+Times-Bold becomes times-bold.
		// A missing BaseFont gives the string null, which matches no family word.
		String name = String.valueOf(desc.getName("BaseFont")).replaceFirst("^[A-Z]{6}\\+", "").toLowerCase();
		// Monospace is checked first. Times, georgia or garamond always give serif, while the word
		// serif or the serif flag give serif only when sans is not in the name. Everything else is
		// sans-serif, with bold and italic taken from words or flags.
		typeface = Typeface.create(
				name.contains("courier") || name.contains("mono") || (flags & 1) != 0 ? Typeface.MONOSPACE
						: name.contains("times") || name.contains("georgia") || name.contains("garamond")
								|| (name.contains("serif") || (flags & 2) != 0) && !name.contains("sans")
								? Typeface.SERIF : Typeface.SANS_SERIF,
				(name.contains("bold") || name.contains("black") || name.contains("heavy") || (flags & (1 << 18)) != 0
						? Typeface.BOLD : 0)
						| (name.contains("italic") || name.contains("oblique") || (flags & 64) != 0 ? Typeface.ITALIC : 0));
		// Type 0 fonts skip the single-byte encoding, so their text comes only from ToUnicode.
		// Type 1, MMType1 and Type 3 fonts without a base encoding fall back to StandardEncoding;
		// other fonts keep the WinAnsi names.
		if (!twoByte)
			readEncoding(dict.get("Encoding"), type3 || "Type1".equals(subtype) || "MMType1".equals(subtype));
		if (type3) {
			// widthScale must be set before the width loop below, which multiplies every /Widths
			// entry and MissingWidth by it.
			float[] m = dict.getArray("FontMatrix").toFloatArray();
			fontMatrix = PageContext.toMatrix(dict.getArray("FontMatrix"));
			widthScale = m[0];
			charProcs = dict.getDictionary("CharProcs");
			type3Resources = new PageResources(dict.getDictionary("Resources"), context);
		}
		PdfObject cmap = dict.get("ToUnicode");
		if (cmap instanceof PdfStream)
			readToUnicode(((PdfStream) cmap).getData());
		widths = new float[256];
		PdfArray w = dict.getArray("Widths");
		float missing = fd == null ? 0 : fd.getFloat("MissingWidth", 0) * widthScale;
		int first = dict.getInt("FirstChar", 0);
		Paint measure = new Paint();
		measure.setTypeface(typeface);
		measure.setTextSize(1000);
		// Codes outside FirstChar to FirstChar + size - 1 get MissingWidth. Without /Widths, each
		// code that has text is measured in the chosen typeface at size 1000 and scaled to ems, so
		// a measured 556 becomes 0.556.
		for (int c = 0; c < 256; c++) {
			if (w != null)
				widths[c] = c >= first && c - first < w.size() ? w.get(c - first).floatValue() * widthScale : missing;
			else if (text(c) != null)
				widths[c] = measure.measureText(text(c)) / 1000;
		}
	}

	/**
	 * Starts from the WinAnsi names for codes 32 to 255. It then replaces the upper half for
	 * StandardEncoding or MacRomanEncoding, applies /Differences, and finally turns every name
	 * into text.
	 */
	private void readEncoding(PdfObject enc, boolean standard) {
		String base = enc instanceof PdfName ? enc.toString()
				: enc instanceof PdfDictionary ? ((PdfDictionary) enc).getName("BaseEncoding") : null;
		if (base == null && standard)
			base = "StandardEncoding";
		for (int c = 32; c < 256; c++)
			glyphNames[c] = WIN_NAMES[c - 32].equals("-") ? null : WIN_NAMES[c - 32];
		if ("StandardEncoding".equals(base)) {
			// StandardEncoding clears the upper half, then applies its listed codes, which also
			// change codes 0x27 and 0x60 in the lower half.
			for (int c = 128; c < 256; c++)
				glyphNames[c] = null;
			String[] s = STANDARD.split(" ");
			for (int i = 0; i < s.length; i += 2)
				glyphNames[Integer.parseInt(s[i], 16)] = s[i + 1];
		} else if ("MacRomanEncoding".equals(base)) {
			for (int c = 128; c < 256; c++)
				glyphNames[c] = null;
			// MacRoman text for codes 128 to 255 comes straight from the charset, and glyphNames
			// stays null there, so Type 3 lookups by name find nothing for those codes.
			try {
				for (int c = 128; c < 256; c++)
					encoding[c] = new String(new byte[] { (byte) c }, "x-MacRoman");
			} catch (java.io.UnsupportedEncodingException e) {
				// Only the ASCII half is then known.
			}
		}
		PdfArray diff = enc instanceof PdfDictionary ? ((PdfDictionary) enc).getArray("Differences") : null;
		// In /Differences a number sets the next code, and each name fills that code and advances
		// it. For example [128 /Euro /bullet 200 /a] sets 128, 129 and 200. Names past code 255
		// are dropped.
		for (int i = 0, c = 0; diff != null && i < diff.size(); i++) {
			if (diff.get(i) instanceof PdfName && c < 256)
				glyphNames[c++] = diff.get(i).toString();
			else if (!(diff.get(i) instanceof PdfName))
				c = diff.get(i).intValue();
		}
		// Only codes with a name are overwritten, so MacRoman text survives unless /Differences
		// names its code; an unknown name gives null text.
		for (int c = 0; c < 256; c++)
			if (glyphNames[c] != null)
				encoding[c] = fromGlyphName(glyphNames[c]);
	}

	/**
	 * Looks in the known-name table first. Failing that, uniXXXX gives one UTF-16 unit, so uni0041
	 * gives A, and u followed by four to six hex digits gives a code point, possibly as a
	 * surrogate pair.
	 */
	private static String fromGlyphName(String name) {
		String text = NAMES.get(name);
		if (text == null && name.matches("uni[0-9A-Fa-f]{4}"))
			text = String.valueOf((char) Integer.parseInt(name.substring(3), 16));
		else if (text == null && name.matches("u[0-9A-Fa-f]{4,6}"))
			text = new String(Character.toChars(Integer.parseInt(name.substring(1), 16)));
		return text;
	}

	/** bfchar and bfrange entries of a ToUnicode CMap. */
	private void readToUnicode(byte[] data) throws PDFException {
		// The whole CMap is tokenised with the object parser; keywords such as beginbfchar are
		// recognised through matches.
		PDFInputStream in = PageContext.open(data);
		List<PdfObject> t = new ArrayList<PdfObject>();
		for (PdfObject o; !((o = PdfObjectParser.parseObject(in)) instanceof PdfEndOfFile);)
			t.add(o);
		// The appended non-string end marker makes the string scans below stop at the end of the
		// token list.
		t.add(new PdfEndOfFile(false));
		for (int i = 0; i < t.size(); i++) {
			if (t.get(i).matches("beginbfchar")) {
				// Each bfchar entry is a source code string followed by its destination text.
				for (i++; t.get(i) instanceof PdfString && i + 1 < t.size(); i += 2)
					toUnicode.put(code(t.get(i)), utf16(t.get(i + 1), 0));
			} else if (t.get(i).matches("beginbfrange")) {
				for (i++; t.get(i) instanceof PdfString && i + 2 < t.size();) {
					int lo = code(t.get(i)), hi = code(t.get(i + 1));
					i += 2;
					// The array form maps each string to the next code from lo upward, and the
					// following i++ steps past the closing bracket.
					if (t.get(i).matches("[")) {
						for (i++; t.get(i) instanceof PdfString; i++)
							toUnicode.put(lo++, utf16(t.get(i), 0));
						i++;
					} else {
						// The single-destination form raises its last unit per code: <0041> <0043>
						// <0061> maps 0x41, 0x42 and 0x43 to a, b and c. A range is capped at
						// 65536 codes.
						for (int c = lo; c <= hi && c - lo < 65536; c++)
							toUnicode.put(c, utf16(t.get(i), c - lo));
						i++;
					}
				}
			}
		}
	}

	/**
	 * Bytes read big-endian: <0102> gives 258.
	 */
	private static int code(PdfObject s) {
		int c = 0;
		for (byte b : ((PdfString) s).getBytes())
			c = c << 8 | (b & 0xFF);
		return c;
	}

	/** The UTF-16BE text of s, its last unit raised by add (bfrange). */
	private static String utf16(PdfObject s, int add) {
		byte[] b = ((PdfString) s).getBytes();
		// Fewer than two bytes are taken as one char, so <41> with add 2 gives C.
		if (b.length < 2)
			return String.valueOf((char) ((b.length == 0 ? 0 : b[0] & 0xFF) + add));
		char[] c = new String(b, Charset.forName("UTF-16BE")).toCharArray();
		c[c.length - 1] += add;
		return new String(c);
	}

	public PDFFont withSize(float size) {
		try {
			// The shallow clone shares the width tables, encodings and glyph cache with the
			// original; only size differs.
			PDFFont f = (PDFFont) clone();
			f.size = size;
			return f;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public float getSize() {
		return size;
	}

	public int getWritingMode() {
		return writingMode;
	}

	/**
	 * Single-byte fonts take the low 8 bits of each char, which holds one byte. Two-byte fonts
	 * pair chars big-endian, and an odd trailing char is dropped.
	 */
	private int[] codes(char[] chars) {
		if (!twoByte) {
			int[] codes = new int[chars.length];
			for (int i = 0; i < chars.length; i++)
				codes[i] = chars[i] & 0xFF;
			return codes;
		}
		int[] codes = new int[chars.length / 2];
		for (int i = 0; i < codes.length; i++)
			codes[i] = (chars[2 * i] & 0xFF) << 8 | (chars[2 * i + 1] & 0xFF);
		return codes;
	}

	/** The glyph's width for a font size of 1. */
	private float width(int code) {
		if (twoByte) {
			Float w = cidWidths.get(code);
			return w == null ? defaultWidth : w;
		}
		return widths[code];
	}

	private String text(int code) {
		String s = toUnicode.get(code);
		// ToUnicode comes first; Type 0 fonts have no encoding fallback, so unmapped codes give
		// null text.
		return s != null || twoByte ? s : encoding[code];
	}

	/** The advance in text space: width, character and word spacing (not horizontal scaling). */
	private float advance(int code, RenderState state) {
		// Word spacing applies only to single-byte code 32. Width 0.25 at size 12 with charSpacing
		// 1 and wordSpacing 2 gives 3 + 1 + 2 = 6.
		return width(code) * size + state.charSpacing + (code == 32 && !twoByte ? state.wordSpacing : 0);
	}

	public float getCharWidth(char c) {
		// The low byte of c is the code, looked up as in width.
		return width(c & 0xFF) * size;
	}

	public float getAverageWidth() {
		if (averageWidth > 0)
			return averageWidth * size;
		float sum = 0;
		int n = 0;
		for (float w : widths)
			if (w > 0) {
				sum += w;
				n++;
			}
		// Otherwise uses the mean of the positive widths, or half an em when there are none.
		return (n == 0 ? 0.5f : sum / n) * size;
	}

	public float measureText(char[] chars, RenderState state) {
		float x = 0;
		for (int code : codes(chars))
			x += advance(code, state);
		return x;
	}

	/**
	 * Draws the glyphs with their origin at the canvas origin (text space, y up) and returns
	 * their advance.
	 */
	public float drawText(char[] chars, Canvas canvas, RenderState state) {
		// The low two bits of the render mode give 0 fill, 1 stroke, 2 both and 3 invisible; the
		// clipping modes 4 to 7 paint as 0 to 3.
		int mode = state.renderMode & 3;
		// Copies are changed, so the typeface and size never reach the state's own paints.
		Paint fill = new Paint(state.getFillPaint()), stroke = new Paint(state.getStrokePaint());
		for (Paint p : new Paint[] { fill, stroke }) {
			p.setTypeface(typeface);
			p.setTextSize(size);
		}
		float x = 0;
		for (int code : codes(chars)) {
			// In vertical writing each glyph sits half an em left of the pen and one ascent below
			// it, and the pen moves down as x turns negative.
			float dx = writingMode == 1 ? -size / 2 : x, dy = writingMode == 1 ? x - size * ascent : 0;
			if (type3) {
				Picture glyph = glyph(code);
				if (glyph != null && mode != 3) {
					int saved = canvas.save();
					canvas.translate(dx, dy);
					// Scaling by size and then applying FontMatrix takes glyph space to text
					// space.
					canvas.scale(size, size);
					canvas.concat(fontMatrix);
					// A d1 glyph (recorded with its bounds) is a shape in the fill colour; d0 keeps its own.
					if (glyph.getHeight() > 0)
						canvas.saveLayer(null, null);
					canvas.drawPicture(glyph);
					if (glyph.getHeight() > 0)
						canvas.drawColor(fill.getColor(), android.graphics.PorterDuff.Mode.SRC_IN);
					canvas.restoreToCount(saved);
				}
			} else {
				String s = text(code);
				// Control characters and space draw nothing but still advance the pen.
				if (s != null && mode != 3 && s.charAt(0) > ' ') {
					canvas.save();
					// Flipping y makes Android's y-down text draw upright in y-up text space,
					// which is why dy is negated.
					canvas.scale(1, -1);
					if (mode == 0 || mode == 2)
						canvas.drawText(s, dx, -dy, fill);
					if (mode == 1 || mode == 2)
						canvas.drawText(s, dx, -dy, stroke);
					canvas.restore();
				}
			}
			x += advance(code, state) * (writingMode == 1 ? -1 : 1);
		}
		// The absolute value makes vertical runs report a positive advance too.
		return Math.abs(x);
	}

	private Picture glyph(int code) {
		// containsKey is used instead of a null check, so a cached null is not recorded again.
		if (!glyphs.containsKey(code)) {
			Picture picture = null;
			// A Type 3 glyph is found by its code's glyph name in CharProcs; a code without a name
			// has no glyph.
			PdfObject proc = glyphNames[code] == null || charProcs == null ? null : charProcs.get(glyphNames[code]);
			if (proc instanceof PdfStream) {
				try {
					picture = PictureRecorder.recordPicture(type3Resources, type3Resources.getContext(),
							PageContext.open(((PdfStream) proc).getData()));
				} catch (PDFException e) {
					// a glyph that cannot be read is left out
				}
			}
			glyphs.put(code, picture);
		}
		return glyphs.get(code);
	}

	/**
	 * The glyphs as a text run in units of the font size (multiplied out by the caller's
	 * matrix); a code mapped to several characters shares its advance among them.
	 */
	public TextRun createTextRun(char[] chars, RenderState state) {
		StringBuilder text = new StringBuilder();
		Vector<Double> offsets = new Vector<Double>();
		double x = 0;
		for (int code : codes(chars)) {
			String s = text(code);
			// Dividing by size gives advances in ems, as the run expects; size 0 gives zero
			// advances.
			double adv = size == 0 ? 0 : advance(code, state) / size;
			for (int i = 0; s != null && i < s.length(); i++) {
				// A code whose text has several characters splits its advance evenly: text fi with
				// advance 0.55 gives offsets x and x + 0.275.
				offsets.add(x + adv * i / s.length());
				text.append(s.charAt(i));
			}
			x += adv;
		}
		return new TextRun(text.toString(), x, offsets, ascent, descent, 1f, writingMode == 1);
	}
}
