package com.solvalio.notes.views;

import android.content.Context;
import android.view.View;

import com.solvalio.notes.views.icons.NewDocIconView;
import com.solvalio.notes.views.icons.SaveIconView;
import com.solvalio.notes.views.icons.ToolIconView;
import com.solvalio.viewer.views.Toolbar;

/**
 * The viewer's toolbar with new document, save and the drawing tools' buttons.
 */
public class NotesToolbar extends Toolbar {

	private final View ibNewDoc, ibSave, ibSquare, ibCircle, ibLine, ibInk, ibNote, ibFreetext, ibTypewriter,
			ibFreeHighlight, ibHighlight, ibUnderline, ibStrikethrough, ibSignature;

	public NotesToolbar(Context context) {
		super(context);
		ibNewDoc = add(new NewDocIconView(context));
		ibSave = add(new SaveIconView(context));
		ibSquare = add(new ToolIconView(context, "Square"));
		ibCircle = add(new ToolIconView(context, "Circle"));
		ibLine = add(new ToolIconView(context, "Line"));
		ibInk = add(new ToolIconView(context, "Ink"));
		ibNote = add(new ToolIconView(context, "Note"));
		ibFreetext = add(new ToolIconView(context, "Text"));
		ibTypewriter = add(new ToolIconView(context, "Type"));
		ibFreeHighlight = add(new ToolIconView(context, "Marker"));
		ibHighlight = add(new ToolIconView(context, "Highlight"));
		ibUnderline = add(new ToolIconView(context, "Underline"));
		ibStrikethrough = add(new ToolIconView(context, "Strike"));
		ibSignature = add(new ToolIconView(context, "Sign"));
	}

	private View add(View v) {
		addView(v);
		return v;
	}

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
