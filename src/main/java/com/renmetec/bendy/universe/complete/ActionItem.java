package com.renmetec.bendy.universe.complete;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {

	int actionId;
	String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
