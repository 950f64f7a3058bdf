/*
 * Builds the toolbar's buttons at construction: two action buttons, then twelve tool buttons made
 * through addTool, which ties a long press to a colour picker for that tool's key. The picker is
 * an AlertDialog holding one row of swatches; tapping a swatch passes its colour and the key to
 * AnnotDrawingTool.setColor and closes the dialog. The getters hand each button out as a View.
 */
package com.solvalio.notes.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.icons.NewDocIconView;
import com.solvalio.notes.views.icons.SaveIconView;
import com.solvalio.notes.views.icons.ToolIconView;
import com.solvalio.notes.views.swatch.ColorSwatchButton;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.icons.SearchNavButton;

/**
 * The viewer's toolbar with new document, save and the drawing tools' buttons. A long press on a
 * tool button shows a row of colour swatches; the one tapped becomes that tool's colour.
 */
public class NotesToolbar extends Toolbar {

	/**
	 * Shown in this order in every picker; Square and Circle add a seventh, no-colour swatch after
	 * them.
	 */
	private static final int[] SWATCHES = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };

	private final SearchNavButton ibNewDoc, ibSave, ibSquare, ibCircle, ibLine, ibInk, ibNote, ibFreetext, ibTypewriter,
			ibFreeHighlight, ibHighlight, ibUnderline, ibStrikethrough, ibSignature;

	public NotesToolbar(Context context) {
		super(context);
		ibNewDoc = addButton(new NewDocIconView(context), "New");
		ibSave = addButton(new SaveIconView(context), "Save");
		// The first argument is the label shown, the second the key passed to
		// AnnotDrawingTool.setColor; they differ for several tools, e.g. "Marker" uses
		// "FreeHighlight".
		ibSquare = addTool("Square", "Square");
		ibCircle = addTool("Circle", "Circle");
		ibLine = addTool("Line", "Line");
		ibInk = addTool("Ink", "Ink");
		ibNote = addTool("Note", "Note");
		ibFreetext = addTool("Text", "FreeText");
		ibTypewriter = addTool("Type", "TypeWriter");
		ibFreeHighlight = addTool("Marker", "FreeHighlight");
		ibHighlight = addTool("Highlight", "Highlight");
		ibUnderline = addTool("Underline", "Underline");
		ibStrikethrough = addTool("Strike", "StrikeOut");
		ibSignature = addTool("Sign", "Signature");
	}

	private SearchNavButton addTool(String word, final String key) {
		SearchNavButton button = addButton(new ToolIconView(getContext()), word);
		// Returning true consumes the long press so it is not also taken as a click.
		button.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				showSwatches(key);
				return true;
			}
		});
		return button;
	}

	/** Square and circle fill with the colour chosen, and have a no-fill swatch too. */
	private void showSwatches(final String key) {
		TableLayout table = new TableLayout(getContext());
		TableRow row = new TableRow(getContext());
		table.addView(row);
		// The row scrolls sideways where the screen is narrower than its swatches.
		HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		scroll.addView(table);
		// The dialog is final so each swatch's listener can dismiss it; it is built before the
		// swatches and shown only once all are added.
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(scroll).create();
		// fills adds one pass: i runs 0 to 6 for Square and Circle, and at 6 the swatch is made
		// with colour 0, then marked as no colour.
		boolean fills = key.equals("Square") || key.equals("Circle");
		for (int i = 0; i < SWATCHES.length + (fills ? 1 : 0); i++) {
			final ColorSwatchButton swatch = new ColorSwatchButton(getContext(), i < SWATCHES.length ? SWATCHES[i] : 0);
			if (i == SWATCHES.length)
				swatch.setNoColor();
			swatch.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The colour is read from the swatch at tap time, so the no-colour swatch
					// passes whatever it reports after setNoColor.
					AnnotDrawingTool.setColor(key, swatch.getColor());
					dialog.dismiss();
				}
			});
			row.addView(swatch);
		}
		dialog.show();
	}

	/**
	 * Each getter returns the same button made in the constructor, typed as a View.
	 */
	public View getIbNewDoc() { return ibNewDoc; }
	public View getIbSave() { return ibSave; }
	public View getIbToolSquare() { return ibSquare; }
	public View getIbToolCircle() { return ibCircle; }
	public View getIbToolLine() { return ibLine; }
	public View getIbToolInk() { return ibInk; }
	public View getIbToolNote() { return ibNote; }
	public View getIbToolFreetext() { return ibFreetext; }
	public View getIbToolTypewriter() { return ibTypewriter; }
	public View getIbToolFreeHighlight() { return ibFreeHighlight; }
	public View getIbToolHighlight() { return ibHighlight; }
	public View getIbToolUnderline() { return ibUnderline; }
	public View getIbToolStrikethrough() { return ibStrikethrough; }
	public View getIbToolSignature() { return ibSignature; }
}
