package com.renmetec.bendy.universe.complete;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: one tab for each group of the guide.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("Articles").setIndicator("Articles")
				.setContent(new Intent(this, ArticleGroup.class)));
		tabHost.addTab(tabHost.newTabSpec("Bookmarks").setIndicator("Bookmarks")
				.setContent(new Intent(this, Bookmark.class)));
		tabHost.addTab(tabHost.newTabSpec("About").setIndicator("About")
				.setContent(new Intent(this, AboutGroup.class)));
	}
}
