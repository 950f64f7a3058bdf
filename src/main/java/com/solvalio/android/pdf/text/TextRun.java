/*
 * Models a run of text in its own text space, where characters advance along x, or down along -y
 * for vertical runs, with one start offset per character, plus a Matrix that maps that space onto
 * the page. The constructor builds the local box from width, ascent and descent, and
 * computeCorners maps it through the matrix to get page corners, the angle and the baseline;
 * applyMatrix must be called for these to follow a new matrix. The static search methods find a
 * phrase in each run's text with indexOfMatch, cut each hit out with subRun, and turn it into a
 * position carrying a quad and a PathShape. mergeRuns joins same-line neighbours through
 * appendWithSpace, and compareTo orders runs by angle and then by baseline position.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

import com.solvalio.android.geometry.Geometry;
import com.solvalio.android.geometry.LineSegment;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.util.TextUtil;

import java.util.Vector;

/**
 * compareTo casts its argument to TextRun, so comparing against any other type throws
 * ClassCastException.
 */
public class TextRun implements Comparable {

	/**
	 * Page-space segment from box.left to box.right at local y = 0, rebuilt on every
	 * computeCorners call.
	 */
	private LineSegment baseline;
	private String text;
	private double width;
	/**
	 * Start of each character along the advance direction in text space; entry i belongs to text
	 * character i, though the lengths can differ, which is why mergeCloseChars checks the index
	 * against the size.
	 */
	private Vector<Double> charOffsets;
	/**
	 * Local text-space rectangle, not page space; the page-space shape lives in the corner fields.
	 */
	private RectF box;
	private float ascent, descent;
	private Matrix matrix;
	/**
	 * Radians, from atan2 of the mapped bottom edge, so an identity matrix gives 0.
	 */
	private float angle;
	private PointF bottomRight, bottomLeft, topRight, topLeft;
	private float fontSize;
	private boolean vertical;

	/**
	 * An overlap of 8 between runs 10 and 20 high gives max(0.8, 0.4) = 0.8, which passes, so the
	 * test is measured against the shorter run.
	 */
	private static final float OVERLAP_RATIO = 0.75f;
	
	public TextRun(String text, double width, Vector charOffsets, 
			float ascent, float descent, float fontSize) {
		this(text, width, charOffsets, ascent, descent, fontSize, false);
	}

	public TextRun(String text, double width, Vector charOffsets, 
			float ascent, float descent, float fontSize, boolean vertical) {
		this.text = text;
		this.width = width;
		this.ascent = ascent;
		this.descent = descent;
		this.fontSize = fontSize;
		this.matrix = new Matrix();
		// Copies the caller's offsets so later appends and removals leave the caller's vector
		// unchanged; any element that is not a Double fails later on the floatValue calls.
		this.charOffsets = new Vector<Double>(charOffsets);
		this.vertical = vertical;
		// The box must exist before computeCorners, which maps its four corners through the
		// matrix.
		this.box = computeBox();
		
		computeCorners();
	}
	
	
	/**
	 * Only text is normalized here, so callers pass an already normalized match. For whole-word
	 * search a hit touching a word character on either side is rejected and the search resumes one
	 * index later, e.g. "cat" in "concat cat" first hits 3 after 'n', retries from 4 and returns
	 * 7.
	 */
	private static int indexOfMatch(String match, String text, boolean matchCase, boolean wholeWord, int fromIndex) {
		text = normalizeQuotes(text);
		int ix = match == null || text == null ? -1 : 
			matchCase ? 
					text.indexOf(match, fromIndex) : 
					text.toLowerCase().indexOf(match.toLowerCase(), fromIndex);
		if (ix < 0 || !wholeWord)
			return ix;
		if ((ix > 0 && isWordChar(text.charAt(ix - 1))) ||
				(match.length() + ix < text.length() && isWordChar(text.charAt(ix + match.length())))) {
			return indexOfMatch(match, text, matchCase, wholeWord, ix + 1);
		} else {
			return ix;
		}
	}
	
	
	/**
	 * Horizontal: x from 0 to width, y from -descent to |ascent|, e.g. width 50, ascent 8, descent
	 * 2 gives (0, -2) to (50, 8). Vertical: x from -(ascent + descent) / 2 to |ascent| and y from
	 * -width to width.
	 */
	private RectF computeBox() {
		if (vertical) {
			return new RectF(-(ascent + descent) / 2.0f, (float)-width, Math.abs(ascent), (float)width);
		} else {
			return new RectF(0, -descent, (float)width, Math.abs(ascent));
		}
	}


	/**
	 * Same cross extent as computeBox but limited to start..end along the advance; vertical runs
	 * use -start as the top.
	 */
	private RectF boxBetween(float start, float end) {
		if (vertical) {
			return new RectF(-(ascent + descent) / 2.0f, -start, Math.abs(ascent), end);
		} else {
			return new RectF(start, -descent, end, Math.abs(ascent));
		}
	}
	
	
	/**
	 * The quad outline runs bottomLeft, bottomRight, topRight, topLeft, and its bounds size the
	 * PathShape; the corners array uses the getCorners order.
	 */
	private TextPositionWithContext toContextPosition(int pageNumber, String precedingContext, String matchingText, String followingContext) {
		PointF [] corners = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };

		
		Path path = new Path();
		path.moveTo(bottomLeft.x, bottomLeft.y);
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(topLeft.x, topLeft.y);
		path.close();
		RectF bounds =  new RectF();
	    path.computeBounds(bounds, false);
	    PathShape pathShape = new PathShape(path, bounds.width(), bounds.height());
		return new TextPositionWithContext(pageNumber, precedingContext, matchingText, followingContext, pathShape, corners, angle);
	}


	/**
	 * Find matches of a phrase in a vector of TextRun objects
	 * 
	 * @param phrase
	 *            The phrase to find
	 * @param pageNumber
	 *            The page number to associate with positions found
	 * @param matchCase whether the search is case sensitive
	 * @param wholeWord whether only whole words match
	 * @param textRuns
	 *            A vector of TextRun objects to scan for the supplied phrase
	 * @return A vector of TextPosition objects whose text is the supplied
	 *         phrase
	 */
	public static Vector findMatches(String phrase, Vector textRuns,
			int pageNumber, boolean matchCase, boolean wholeWord) {
		Vector result = new Vector();

		// A null or empty vector yields an empty result, and null elements are skipped.
		if (textRuns != null && textRuns.size() > 0) {
			// Replace curly quotes in our phrase with straight quotes.
			phrase = normalizeQuotes(phrase);
			
			for (int runIx = 0; runIx < textRuns.size(); runIx++) {
				TextRun currentRun = (TextRun) textRuns.get(runIx);
				if (currentRun != null) {
					String text = currentRun.getText();
					int start = indexOfMatch(phrase, text, matchCase, wholeWord, 0);
					// The next search starts at start + 1, so overlapping hits count, e.g. "aa" in
					// "aaa" matches at 0 and 1 when wholeWord is false.
					while (start >= 0) {
						int end = start + phrase.length();
						String precedingText = contextBefore(text, start);
						String suffixText = contextAfter(text, end);
						
						// Preceding text is prefixed with the page number
		            	precedingText = "(P" + pageNumber + ") " + precedingText;
		            	
		            	// Indexes found in the quote-normalized text are valid here because each
		            	// replacement swaps one character for one, and the substring keeps the
		            	// run's original casing.
		            	String matchText = text.substring(start, end);
						
						// The sub-run's matrix is shifted to the match start, so its corners
						// enclose only the matched characters.
						TextRun matchedSubRun = currentRun.subRun(start, end);
						result.add(matchedSubRun.toContextPosition(pageNumber, precedingText, matchText, suffixText));
						start = indexOfMatch(phrase, text, matchCase, wholeWord, start + 1);
					}
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Same scan as findMatches, but each hit becomes a shaped position with no page number or
	 * context.
	 */
	public static Vector findMatchingRuns(String phrase, Vector textRuns, boolean matchCase, boolean wholeWord) {
		Vector result = new Vector();

		if (textRuns != null && textRuns.size() > 0) {
			phrase = normalizeQuotes(phrase);

			for (int runIx = 0; runIx < textRuns.size(); runIx++) {
				TextRun currentRun = (TextRun) textRuns.get(runIx);
				if (currentRun != null) {
					String text = currentRun.getText();
					int start = indexOfMatch(phrase, text, matchCase, wholeWord, 0);
					while (start >= 0) {
						int end = start + phrase.length();
						TextRun matchedSubRun = currentRun.subRun(start, end);
						result.add(matchedSubRun.toShapedPosition());
						start = indexOfMatch(phrase, text, matchCase, wholeWord, start + 1);
					}
				}
			}
		}

		return result;
	}


	/**
	 * Input runs are changed in place, since each one has its doubled characters collapsed and
	 * merged runs are appended into the kept run, so the result shares objects with the input; the
	 * first run is always kept.
	 */
	public static Vector mergeRuns(Vector textRuns, boolean negativeKernOK) {
		Vector result = new Vector();
		TextRun lastRun = null;
		if (textRuns != null && textRuns.size() > 0) {

			lastRun = (TextRun)textRuns.get(0);
			result.add(lastRun);
			// Doubles are collapsed before comparing, so the duplicate check and the offsets use
			// the cleaned text.
			lastRun.mergeCloseChars();

			//kern all the text together if it is adjacent
			for (int i = 1; i < textRuns.size(); i++) {
				TextRun currentRun = (TextRun)textRuns.get(i);
				currentRun.mergeCloseChars();
								
				// only kern if we're on the same line
				boolean kern = false;
				boolean duplicate = false;
				// isSameLine compares only angles, so runs on other lines with the same angle also
				// reach the overlap test.
				if (isSameLine(currentRun, lastRun)) {

					LineSegment currentBaseline = currentRun
							.getBaseline();
					LineSegment lastBaseLine = lastRun.getBaseline();

					// skip a run whose text matches the last run and that
					// starts within a small fraction of the font size of it
					if (TextUtil.isSameText(currentRun.getText(),
							lastRun.getText())) {
						// The tolerance is in page units, e.g. a page font size of 12 allows
						// starts up to 1.8 apart.
						if (Geometry.distance(currentBaseline.getStart(), lastBaseLine.getStart()) <= 
								lastRun.getFontSize() * .15) {
							duplicate = true;
						}
					}
					if (!duplicate && overlapsVertically(currentRun, lastRun)) {
						// Gap along page x from the end of the kept run's baseline to the start of
						// this one.
						float distFromLast = currentBaseline.getStart().x
								- lastBaseLine.getEnd().x;
						// unless negative distances are allowed, compare
						// by magnitude
						float absoluteDistance = negativeKernOK ? 
								distFromLast : Math.abs(distFromLast);

						// With font size 10 the limit is 18; when negativeKernOK is false a run
						// starting 18 left of the last end also merges, and when true any negative
						// gap passes.
						if (absoluteDistance <= lastRun.getFontSize() * 1.8) {
							kern = true;
							// append, inserting a space if the gap is wide
							lastRun.appendWithSpace(currentRun,
									absoluteDistance);
						}
					}

				}
				if (!kern) {
					if (!duplicate) {
						result.add(currentRun);
						// A dropped duplicate does not become lastRun, so the next run is measured
						// from, and merged into, the kept run.
						lastRun = currentRun;
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * ASCII letters and digits only, so accented letters act as word boundaries.
	 */
	private static boolean isWordChar(char c) {
		return ('a' <= c && c <= 'z')
			|| ('A' <= c && c <= 'Z') 
			|| ('0' <= c && c <= '9');
	}


	/**
	 * Compares page y of the left edges only, so it fits runs that are close to horizontal.
	 */
	private static boolean overlapsVertically(TextRun r1, TextRun r2) {
		float bottom1 = Math.min(r1.bottomLeft.y, r1.topLeft.y);
		float top1 = Math.max(r1.bottomLeft.y, r1.topLeft.y);
		float bottom2 = Math.min(r2.bottomLeft.y, r2.topLeft.y);
		float top2 = Math.max(r2.bottomLeft.y, r2.topLeft.y);
		float botIntersect = Math.max(bottom1, bottom2);
		float topIntersect = Math.min(top1, top2);
		if (botIntersect < topIntersect) {
			float intersectionHeight = topIntersect - botIntersect;
			float height1 = Math.abs(r1.topLeft.y - r1.bottomLeft.y);
			float height2 = Math.abs(r2.topLeft.y - r2.bottomLeft.y);
			float overlapRatio = Math.max(intersectionHeight / height1, intersectionHeight / height2);
			return overlapRatio >= OVERLAP_RATIO;
		}
		
		return false;
	}


	/**
	 * Curly double quotes become " and curly single quotes become ', one character each, so string
	 * lengths and indexes are unchanged.
	 */
	private static String normalizeQuotes(String s) {
		return s != null ? s.replaceAll("[\u201c\u201d]", "\"").replaceAll("[\u2018\u2019]", "'") : s;
	}


	/**
	 * Takes up to 30 characters from start and, when cut short, drops back to the last space so no
	 * partial word trails; a string ending within 30 returns its whole tail.
	 */
	private static String contextAfter(String s, int start) {
		int end = start + 30;
		if (end >= s.length()) {
			return s.substring(start, s.length());
		} else {
			String ret = s.substring(start, end);
			int space = ret.lastIndexOf(" ");
			if (space >= 0)
				return ret.substring(0, space);
			else
				return ret;
		}
	}


	/**
	 * Filter out those TextRuns whose text does not contain the supplied phrase
	 * 
	 * @param phrase
	 *            The phrase to match against
	 * @param textRuns
	 *            A vector of TextRun objects to scan against
	 * @return A vector of TextRun objects whose text contains the supplied
	 *         phrase
	 */
	public static Vector filterMatching(String phrase, Vector textRuns, boolean matchCase, boolean wholeWord) {
		Vector result = new Vector();

		// Returns the matching run objects themselves, not sub-runs or positions.
		if (textRuns == null || textRuns.size() <= 0)
			return result;

		// Replace curly quotes in our phrase with straight quotes.
		phrase = normalizeQuotes(phrase);

		TextRun currentRun;
		for (int i = 0; i < textRuns.size(); i++) {
			currentRun = (TextRun) textRuns.get(i);
			if (currentRun != null && indexOfMatch(phrase, currentRun.getText(), matchCase, wholeWord, 0) > -1)
				result.add(currentRun);
		}

		return result;
	}


	/**
	 * Both ends use local y = 0, so for horizontal runs the baseline lies between descent and
	 * ascent.
	 */
	private void computeBaseline() {

		PointF p1 = new PointF(box.left, 0);
		PointF p2 = new PointF(box.right, 0);

		float[] points = new float[] { p1.x, p1.y };
		matrix.mapPoints(points, points);
		p1 = new PointF(points[0], points[1]);

		points = new float[] { p2.x, p2.y };
		matrix.mapPoints(points, points);
		p2 = new PointF(points[0], points[1]);
		baseline = new LineSegment(p1, p2);
	}

	private boolean isNearZero(float f) {
		// Tolerance of 0.01 radians.
		return Math.abs(f) < .01;
	}

	public static boolean isSameLine(TextRun t1, TextRun t2) {
		// Angles within 0.05 radians count as one line, whatever the positions.
		return Math.abs(t1.angle - t2.angle) < 0.05;
	}

	/**
	 * Must run after any change to box or matrix, since corners, angle and baseline are all
	 * derived here.
	 */
	private void computeCorners() {
		bottomLeft = new PointF(box.left, box.bottom);
		bottomRight = new PointF(box.right, box.bottom);
		topLeft = new PointF(box.left, box.top);
		topRight = new PointF(box.right, box.top);

		// map to the page coordinates
		float[] dst = new float[] { bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y,
				topLeft.x, topLeft.y, topRight.x, topRight.y };

		matrix.mapPoints(dst, dst);
		bottomLeft = new PointF(dst[0], dst[1]);
		bottomRight = new PointF(dst[2], dst[3]);
		topLeft = new PointF(dst[4], dst[5]);
		topRight = new PointF(dst[6], dst[7]);
		angle = (float) (Math.atan2(bottomRight.y - bottomLeft.y,
				bottomRight.x - bottomLeft.x));

		computeBaseline();
	}


	private static String contextBefore(String s, int end) {
		// Takes up to 10 characters before end; a window that starts after 0 is trimmed through
		// its first space so it begins on a word start, and a window reaching 0 returns the whole
		// prefix.
		int start = end - 10;
		if (start <= 0) {
			return s.substring(0, end);
		} else {
			String ret = s.substring(start, end);
			int space = ret.indexOf(" ");
			if (space >= 0) {
				ret = ret.substring(space + 1);
			}
			return ret;
		}
	}
	
	
	/**
	 * Detect repeated characters and merge them together
	 */
	private void mergeCloseChars() {

		// Uses the unscaled font size, e.g. 10 gives a limit of 1.5, so "ll" at offsets 20.0 and
		// 21.0 loses the second 'l'; j-- rechecks the same index so three in a row collapse to
		// one. Width is left unchanged.
		for (int j = 1; j < this.text.length(); j++) {
			if (this.text.charAt(j) != this.text.charAt(j - 1) || j >= this.charOffsets.size())
				continue;
			Double currentOffset = this.charOffsets
					.get(j);
			Double lastOffset = this.charOffsets
					.get(j - 1);

			if ((new Double(currentOffset.floatValue() - lastOffset.floatValue()))
					.compareTo(new
							Double(this.fontSize * .15)) <= 0) {
				// remove this character from the text run
				this.charOffsets.remove(j);
				this.text = this.text.substring(0, j).concat(this.text.substring(j + 1,
						this.text.length()));
				j--;
			}
		}
	}


	public TextPosition toTextPosition(int index) {
        // Same quad and shape as toShapedPosition, with an index added.
        PointF [] corners = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };

		Path path = new Path();
		path.moveTo(bottomLeft.x, bottomLeft.y);
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(topLeft.x, topLeft.y);
		path.close();
		RectF bounds =  new RectF();
	    path.computeBounds(bounds, false);
	    PathShape pathShape = new PathShape(path, bounds.width(), bounds.height());
        return new TextPosition(text, pathShape, corners, angle, index);
	}

	/**
	 * Returns a text position for the portion of text in this run contained in
	 * the supplied rectangle, null if no such overlap
	 * 
	 * @param rect the rectangle to test against
	 * @return the text position, or null
	 */
	public TextPosition positionInRect(RectF rect) {

		String selectedText = null;
		PointF[] pointQuads = null; // the resulting quad for this run
		float minX = -1f, maxX = -1f;
		RectF runBoundingBox = new RectF();
		int firstChar = -1, lastChar = -1;
		// Each character is probed with a small rectangle, for horizontal runs the middle third of
		// its advance over the lower half of the ascent, e.g. offsets 0, 10, 20 give character 1 x
		// from 13.33 to 16.67. Selection starts at the first probe hitting rect and ends before
		// the next probe that misses, so only the first contiguous span counts.
		for (int i = 0; i < this.charOffsets.size(); i++) {
			float currentOffset = this.charOffsets.get(i).floatValue();
			// The last character's advance is the rest of the width.
			float nextOffset = (float) (width - currentOffset);
			if (i < this.charOffsets.size() - 1)
				nextOffset = this.charOffsets.get(i + 1).floatValue() - currentOffset;
			if (vertical) {
				runBoundingBox.left = -(ascent + descent) / 2f;
				runBoundingBox.right = (ascent + descent) / 2f;
				runBoundingBox.top = -currentOffset - (nextOffset / 3f); 
				runBoundingBox.bottom = runBoundingBox.top + (nextOffset / 3f);
			} else {
				runBoundingBox.left = currentOffset + (nextOffset / 3f);
				runBoundingBox.right = runBoundingBox.left + (nextOffset / 3f);
				runBoundingBox.top = 0f;
				runBoundingBox.bottom = runBoundingBox.top + .5f * Math.abs(ascent); 
			}
			// mapRect replaces the probe with the axis-aligned bounds of its mapped shape, so
			// rotated probes grow.
			matrix.mapRect(runBoundingBox);

			// see if the run intersects the drawing bounds
			boolean intersects = runBoundingBox.intersect(rect);
			if (minX == -1f) {
				// first char in the run to lie in the drawing bounds
				if (intersects) {
					firstChar = i;
					minX = currentOffset;
				}
			} else if (!intersects) {
				// last char in the run to lie in the drawing bounds
				lastChar = i;
				maxX = currentOffset;
				break;
			}
		}
		if (minX != -1f) {
			// found overlap between text run and supplied rect
			if (maxX == -1f) {
				// run goes to end
				maxX = (float) width;
				// No miss after the first hit means the selection runs to the end of the text.
				lastChar = text.length();
			}
			selectedText = text.substring(firstChar, lastChar);
			
			if (vertical)
				runBoundingBox = new RectF(-(ascent + descent) / 2f, -(float)width, (descent + ascent) / 2f, 0);
			else 
				runBoundingBox = new RectF(minX, -descent, maxX, descent + Math.abs(ascent));
			
			float[] points = new float[] { runBoundingBox.left, runBoundingBox.bottom,
					runBoundingBox.right, runBoundingBox.bottom,
					runBoundingBox.left, runBoundingBox.top,
					runBoundingBox.right, runBoundingBox.top };
			// map to the page coordinates
			matrix.mapPoints(points);
			
			pointQuads = new PointF[] { new PointF(points[0], points[1]),
					new PointF(points[2], points[3]),
					new PointF(points[4], points[5]),
					new PointF(points[6], points[7]) };
			return new TextPosition(selectedText, null, pointQuads, angle);
		}
		return null;
	}

	/**
	 * Offsets are rebased so the first character sits at 0, e.g. offsets 0, 5, 11, 18 and width 24
	 * with subRun(1, 3) give 0, 6 and width 18 - 5 = 13, shifted by 5. start must index an offset
	 * and end must not exceed the text length.
	 */
	public TextRun subRun(int start, int end) {

		Vector<Double> subOffsets = new Vector<Double>();

		// replicate offsets for just the matched section of this run
		float startOffset = charOffsets.get(start).floatValue();
		subOffsets.add(new Double(0));
		for (int i = start + 1; i < end; i++) {
			float offset = charOffsets.get(i).floatValue() - startOffset;
			subOffsets.add(new Double(offset));
		}

		float subWidth = charOffsets.size() >= end + 1 ? 
				charOffsets.get(end).floatValue() - startOffset
				: (float)(width - startOffset);

		// Copies the matrix so this run is untouched; preTranslate applies the shift in text
		// space, so it follows the run's direction even when rotated.
		Matrix translation = new Matrix(getMatrix());
		// A vertical run advances down along -y.
		translation.preTranslate(vertical ? 0 : startOffset, vertical ? -startOffset : 0);
		
		TextRun subRun = new TextRun(getText().substring(start, end),
				subWidth, subOffsets, ascent, descent, fontSize, vertical);
		subRun.applyMatrix(translation);		
		return subRun;
	}

	public Vector<TextPositionWithContext> findWithContext(String phrase, int pageNumber) {
		TextPositionWithContext tp;
		Vector<TextPositionWithContext> spots = new Vector<TextPositionWithContext>();
		// Only the run text is lowercased, so the phrase must already be lowercase to match
		// case-insensitively.
		String runText = getText().toLowerCase();
		int index = runText.indexOf(phrase);
		PointF[] pointQuads = null; // the resulting quad for this run
		RectF runBoundingBox = new RectF();
		while (index > -1) {
			// found the text, build a text position
			String matchedText = text.substring(index, index +
					phrase.length());
			float minX = charOffsets.get(index).floatValue();
			float maxX;
			if (index + phrase.length() < charOffsets.size()) {
				maxX = charOffsets.get(index + phrase.length())
						.floatValue();
			} else {
				maxX = (float) width;
			}
			runBoundingBox = boxBetween(minX, maxX);
			float[] points = new float[] { runBoundingBox.left,
					runBoundingBox.bottom, runBoundingBox.right,
					runBoundingBox.bottom, runBoundingBox.left,
					runBoundingBox.top, runBoundingBox.right,
					runBoundingBox.top };
			matrix.mapPoints(points); // map to the page coordinates
			pointQuads = new PointF[] { new PointF(points[0], points[1]),
					new PointF(points[2], points[3]),
					new PointF(points[4], points[5]),
					new PointF(points[6], points[7]) };
			
			// These fields are overwritten on each hit and end up holding the last match.
			this.matchedText = matchedText;
			precedingText = contextBefore(text, index);
			followingText = contextAfter(text, index + phrase.length());
			
			tp = new TextPositionWithContext(pageNumber, precedingText,
					matchedText, followingText, null, pointQuads, angle);
			spots.add(tp);
			index = runText.indexOf(phrase, index + 1);
		}
		return spots;
	}

	/**
	 * Null until findWithContext finds a match.
	 */
	String matchedText;
	String followingText;
	String precedingText;

	/**
	 * The new character starts at the old width and width grows by its advance, e.g. width 20 and
	 * offset 6 give start 20 and width 26. Corners and baseline follow only after applyMatrix.
	 */
	public void appendChar(char c, float offset) {
		charOffsets.add(new Double(width));

		width = width + offset;
		box = computeBox();
		text += c;
	}

	/**
	 * Moves the end without adding a character or rebuilding the box.
	 */
	public void advance(float offset) {
		width += offset;

	}

	/**
	 * Keeps the given Matrix object itself, so later changes to it shift the mapping without
	 * refreshing the corners.
	 */
	public void applyMatrix(Matrix matrix) {
		this.matrix = matrix;
		computeCorners();
	}


	/**
	 * Offsets are shifted by this run's width, so both runs are treated as sharing one text space.
	 */
	public void appendRun(TextRun otherRun) {
		for (int i = 0; i < otherRun.charOffsets.size(); i++) {
			float newOffset = otherRun.charOffsets.get(i).floatValue();
			charOffsets.add(new Double(newOffset + width));
		}
		width += otherRun.width;
		this.box = computeBox();
		text = text + otherRun.text;
	}


	/**
	 * dist is a page-space gap. In this space a space is added when it exceeds 0.3 of the page
	 * font size, and the other run's offsets and end point are mapped through its matrix and then
	 * through this run's inverse. E.g. identity here, other translated by 50 with width 20 and
	 * offsets 0, 10, dist 10 and font 12: a space at 40, offsets 50, 60, width 70.
	 */
	public void appendWithSpace(TextRun otherRun, float dist) {

		Matrix inv = new Matrix();
		// Computed before the box and corners change below.
		matrix.invert(inv);

		float maxDescent = Math.max(Math.abs(descent),
				Math.abs(otherRun.descent));
		float maxAscent = Math.max(Math.abs(ascent),
				Math.abs(otherRun.ascent));
		float totalWidth = (float) (width + otherRun.width);

		// Provisional box from the summed widths; it is replaced once the mapped end point fixes
		// the real width.
		this.box = new RectF(0, -maxDescent, totalWidth, maxAscent);
		this.computeCorners();

		// map the distance into this run's text space
		float[] dst = new float[] { dist, 0 };
		inv.mapVectors(dst);
		float adjustedDist = dst[0];

		if (dist > getFontSize() * 0.3) {
			this.text += ' ';
			charOffsets.add(new Double(this.width));
		}
		this.width += adjustedDist;

		// map the other run's offsets into this run's text space
		for (int i = 0; i < otherRun.charOffsets.size(); i++) {
			float newOffset = otherRun.charOffsets.get(i).floatValue();

			float[] points = new float[] { newOffset, 0 };
			otherRun.matrix.mapVectors(points);
			inv.mapVectors(points);
			charOffsets.add(new Double(points[0] + this.width));
		}

		float[] dst2 = new float[] { otherRun.getWidth(), 0 };
		otherRun.matrix.mapPoints(dst2, dst2);
		inv.mapPoints(dst2, dst2);

		// Width becomes the other run's end mapped into this text space, not a sum of widths.
		this.width = dst2[0];
		this.box = new RectF(0, -maxDescent, (float) width, maxAscent);
		this.computeCorners();

		this.text += otherRun.text;
	}

	public void setText(String text) {
		this.text = text;
	}


	/**
	 * Runs on the same line are ordered by the x of their baseline start when they overlap
	 * vertically, and by its y when they do not; equal values compare as 0. Otherwise runs with a
	 * near-zero angle come first, then the rest by ascending angle.
	 */
	@Override
	public int compareTo(Object object) {

		// Only runs on one line are compared by position; other runs are ordered by angle alone.
		TextRun other = (TextRun) object;
		if (isSameLine(this, other)) {
			LineSegment thisBaseline = getBaseline();
			LineSegment otherBaseline = other.getBaseline();
			if (overlapsVertically(this, other)) {
				return Float.compare(thisBaseline.getStart().x, otherBaseline.getStart().x);
			} else {
				return Float.compare(thisBaseline.getStart().y, otherBaseline.getStart().y);
			}
		} else {
			if (isNearZero(angle) && !isNearZero(other.angle)) {
				return -1;
			} else if (!isNearZero(angle) && isNearZero(other.angle)) {
				return 1;
			}
			return Float.compare(this.angle, other.angle);
		}
	}


	/**
	 * Same scan as findWithContext, with pageNumber passed in the slot toTextPosition fills with
	 * its index.
	 */
	public Vector<TextPosition> findPositions(String phrase, int pageNumber) {
		TextPosition tp;
		Vector<TextPosition> spots = new Vector<TextPosition>();
		String runText = getText().toLowerCase();
		int index = runText.indexOf(phrase);
		PointF[] pointQuads = null; // the resulting quad for this run
		RectF runBoundingBox = new RectF();
		while (index > -1) {
			// found the text, build a text position
			String matchedText = text.substring(index, index +
					phrase.length());
			float minX = charOffsets.get(index).floatValue();
			float maxX;
			if (index + phrase.length() < charOffsets.size()) {
				maxX = charOffsets.get(index + phrase.length())
						.floatValue();
			} else {
				maxX = (float) width;
			}
			runBoundingBox = boxBetween(minX, maxX);
			float[] points = new float[] { runBoundingBox.left,
					runBoundingBox.bottom, runBoundingBox.right,
					runBoundingBox.bottom, runBoundingBox.left,
					runBoundingBox.top, runBoundingBox.right,
					runBoundingBox.top };
			matrix.mapPoints(points); // map to the page coordinates
			pointQuads = new PointF[] { new PointF(points[0], points[1]),
					new PointF(points[2], points[3]),
					new PointF(points[4], points[5]),
					new PointF(points[6], points[7]) };
			tp = new TextPosition(matchedText, null, pointQuads, angle, pageNumber);
			spots.add(tp);
			index = runText.indexOf(phrase, index + 1);
		}
		return spots;
	}

	public String getText() {
		return text;
	}

	/**
	 * Page-space outline of the run's quad, without bounds or a shape.
	 */
	public Path toPath() {
        Path path = new Path();
        path.moveTo(bottomLeft.x, bottomLeft.y);
        path.lineTo(bottomRight.x, bottomRight.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(topLeft.x, topLeft.y);
        path.close();
        return path;
	}
	
	public LineSegment getBaseline() {
		return baseline;
	}

	public TextPosition toShapedPosition() {
		PointF [] corners = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
		Path path = new Path();
		path.moveTo(bottomLeft.x, bottomLeft.y);
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(topLeft.x, topLeft.y);
		path.close();
		RectF bounds =  new RectF();
	    path.computeBounds(bounds, false);
	    PathShape pathShape = new PathShape(path, bounds.width(), bounds.height());
        return new TextPosition(text, pathShape, corners, angle);
	}

	public float getHeight() {
		// Measured in page space, so it includes the matrix's scaling.
		return Geometry.distance(bottomLeft, topLeft);
	}


	public float getAngle() {
		return angle;
	}


	public float getFontSize() {
		// Translation cancels in the difference of the two mapped points, so a scale of 2 with
		// font size 10 gives 20.
		float[] vec = new float[] { 0, 0, fontSize, 0 };
		matrix.mapPoints(vec, vec);

		return Geometry.distance(vec[0], vec[1],
				vec[2], vec[3]);
	}


	public PointF getStart() {
		return baseline.getStart();
	}


	public Matrix getMatrix() {
		return matrix;
	}


	public float getWidth() {
		return (float) width;
	}


	public PointF[] getCorners() {
		// A new array, but the PointF objects are the run's own, so changing them changes this
		// run's corners.
		return new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
	}


	@Override
	public String toString() {
		return "m_Text=" + text + " ,m_StringWidth=" + width
				+ " ,m_OrigRect=" + box;
	}
}
