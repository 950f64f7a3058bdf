package com.renmetec.bendy.universe.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppShadows.NoSandbox.class, AppShadows.RealTabActivity.class, AppShadows.RealTabHost.class,
		AppShadows.RealTabSpec.class })
public class AppTest {

	MainActivity launcher;

	@Before
	public void launch() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	Activity child(Activity group, String id) {
		return ((android.app.ActivityGroup) group).getLocalActivityManager().getActivity(id);
	}

	@Test
	public void threeTabsAndTheArticleList() {
		TabWidget tabs = launcher.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		Activity titles = child(child(launcher, "Articles"), "Titles");
		ListView list = titles.findViewById(R.id.mylist);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(Constant.ARTICLE_TITLES[7], list.getAdapter().getItem(7));

		list.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		Activity article = child(ArticleGroup.group, "Articles");
		assertEquals("Walktrough Bendy 3", ((TextView) article.findViewById(R.id.title)).getText().toString());
		assertEquals("file:///android_asset/guide03.html",
				shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
