package com.renmetec.bendy.universe.complete;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: one tab for each group of the guide. Bookmark reads its file in onCreate, so its tab
 * clears the old one to list the file anew on each visit.
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("Articles").setIndicator("Articles")
				.setContent(new Intent(this, ArticleGroup.class)));
		tabHost.addTab(tabHost.newTabSpec("Bookmarks").setIndicator("Bookmarks")
				.setContent(new Intent(this, Bookmark.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		tabHost.addTab(tabHost.newTabSpec("About").setIndicator("About")
				.setContent(new Intent(this, AboutGroup.class)));
	}
}
