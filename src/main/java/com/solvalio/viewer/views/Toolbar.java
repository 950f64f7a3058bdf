/*
 * Builds every child once, in the constructor; the order of the addView calls is the left-to-right
 * (or top-to-bottom) order of the bar. Each icon button goes through addButton, and the getters
 * hand out these same instances, so any listener or text set through them reaches the views shown
 * here.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.icons.FindButton;
import com.solvalio.viewer.views.icons.FolderButton;
import com.solvalio.viewer.views.icons.NextButton;
import com.solvalio.viewer.views.icons.PrevButton;
import com.solvalio.viewer.views.icons.SearchNavButton;
import com.solvalio.viewer.views.icons.ZoomInButton;
import com.solvalio.viewer.views.icons.ZoomOutButton;

/**
 * The viewer's buttons in a row (or a column): open, search, zoom out, zoom in, previous page, the
 * page label "n / count" and next page.
 */
public class Toolbar extends LinearLayout {

	private FolderButton ibOpen;
	private FindButton ibShowSearch;
	private ZoomOutButton ibZoomOut;
	private ZoomInButton ibZoomIn;
	private PrevButton ibPrev;
	private TextView tvPages;
	private NextButton ibNext;

	public Toolbar(Context context) {
		super(context);
		// Centers the children on both axes when they take less room than the bar.
		setGravity(Gravity.CENTER);

		// Each field keeps its exact button type because addButton returns the argument it was
		// given, with no cast.
		ibOpen = addButton(new FolderButton(context), "Open");
		ibShowSearch = addButton(new FindButton(context), "Find");
		ibZoomOut = addButton(new ZoomOutButton(context), "Out");
		ibZoomIn = addButton(new ZoomInButton(context), "In");
		ibPrev = addButton(new PrevButton(context), "Prev");

		// The label gets no text here; it shows only what is later set through getTvPages.
		tvPages = new TextView(context);
		tvPages.setTextColor(Color.WHITE);
		tvPages.setGravity(Gravity.CENTER);
		// Padding is given in dp and converted, so the label's spacing matches across screen
		// densities.
		int pad = ViewerUtils.dpToPx(8, context);
		tvPages.setPadding(pad, pad, pad, pad);
		// Added between the Prev and Next buttons, so the page label sits between them.
		addView(tvPages);

		ibNext = addButton(new NextButton(context), "Next");
	}

	/**
	 * Appends a button with the word it shows.
	 */
	protected <T extends SearchNavButton> T addButton(T button, String word) {
		// SearchNavButton.onDraw paints this content description as the word over the icon, and it
		// also serves as the accessibility label.
		button.setContentDescription(word);
		addView(button);
		return button;
	}

	public FolderButton getIbOpen() {
		return ibOpen;
	}

	public FindButton getIbShowSearch() {
		return ibShowSearch;
	}

	public ZoomInButton getIbZoomIn() {
		return ibZoomIn;
	}

	public ZoomOutButton getIbZoomOut() {
		return ibZoomOut;
	}

	public PrevButton getIbPrev() {
		return ibPrev;
	}

	public NextButton getIbNext() {
		return ibNext;
	}

	public TextView getTvPages() {
		return tvPages;
	}
}
