/*
 * Builds a focusable dropdown popup of tappable text rows. Each addActionItem call appends one row
 * to a LinearLayout held by a white PopupWindow, and show places the window below its anchor. A
 * tap reports the row's position and action id to the current listener, then dismisses the window.
 * The listener is read at tap time, so it may be set before or after the items are added.
 */
package com.renmetec.bendy.universe.complete;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup shown under its anchor that lists action items; a tap reports the item, then dismisses.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private Context context;
	private LinearLayout track;
	private PopupWindow window;
	private OnActionItemClickListener itemClickListener;

	/**
	 * @param orientation LinearLayout.HORIZONTAL or LinearLayout.VERTICAL, the direction of the items
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		// The final true makes the popup focusable, and wrap-content sizes it to its rows.
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void addActionItem(ActionItem action) {
		// The position is the child count before this row is added, so the first row is 0 and the
		// second is 1; it is fixed for each row when the row is added.
		final int pos = track.getChildCount();
		final int actionId = action.actionId;
		TextView item = new TextView(context);
		item.setText(action.title);
		item.setTextColor(Color.BLACK);
		item.setPadding(24, 24, 24, 24);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				// Dismissal comes after the callback, so the listener runs while the popup is
				// still showing.
				window.dismiss();
			}
		});
		track.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Each call replaces the window's dismiss listener. The listener is called with no null check,
	 * so it must not be null.
	 */
	public void setOnDismissListener(final OnDismissListener listener) {
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
