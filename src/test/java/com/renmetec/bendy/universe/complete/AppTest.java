/*
 * Robolectric tests of the app's tab launcher, its article, bookmark and about screens, and the
 * PDF viewer reached from a bookmark. Each test builds a fresh MainActivity, runs AsyncTasks
 * inline and deletes the bookmark file. The helpers reach nested activities through their
 * LocalActivityManager ids, drain the main looper, and read the intents the app started. The
 * checks cover list contents, the bookmark file's JSON, share-popup intents, link dialogs, back
 * navigation and interstitial counting.
 */
package com.renmetec.bendy.universe.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppShadows.NoSandbox.class, AppShadows.RealTabActivity.class, AppShadows.RealTabHost.class,
		AppShadows.RealTabSpec.class })
public class AppTest {

	MainActivity launcher;
	File bookmarks;

	@Before
	public void launch() {
		// AsyncTask work then runs on the calling thread, so its results are in place after the
		// next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// bookmark.json in the app's files dir; deleting it gives each test an empty set of
		// bookmarks on disk.
		bookmarks = new File(launcher.getFilesDir(), "bookmark.json");
		bookmarks.delete();
	}

	static Activity child(Activity group, String id) {
		// Looks up the child activity registered under that id in the group's
		// LocalActivityManager.
		return ((ActivityGroup) group).getLocalActivityManager().getActivity(id);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as posted clicks and AsyncTask
		// completions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the article at the position in the Articles tab's list and returns the article shown. */
	Activity openArticle(int position) {
		// The launcher's "Articles" tab is itself a group, and its "Titles" child holds the list.
		ListView list = child(child(launcher, "Articles"), "Titles").findViewById(R.id.mylist);
		list.performItemClick(null, position, position);
		idle();
		// After the tap, the article runs in ArticleGroup.group under the id "Articles".
		return child(ArticleGroup.group, "Articles");
	}

	Intent started() {
		// Pops the next started intent in order, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	int drawableOf(Activity a, int id) {
		// Compares icons by the resource id each drawable was loaded from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherListsTheArticlesAndATapShowsOne() {
		TabWidget tabs = launcher.getTabHost().getTabWidget();
		assertEquals(3, tabs.getTabCount());
		assertTrue(child(launcher, "Articles") instanceof ArticleGroup);
		ListView list = child(child(launcher, "Articles"), "Titles").findViewById(R.id.mylist);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(Constant.ARTICLE_TITLES[7], list.getAdapter().getItem(7));

		// Position 2 is the third entry, so the expected title ends in 3 and the URL in guide03.
		Activity article = openArticle(2);
		assertEquals("Walktrough Bendy 3", text(article, R.id.title));
		assertEquals("file:///android_asset/guide03.html",
				shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void bookmarkOnThenOff() throws Exception {
		Activity article = openArticle(0);
		assertEquals(R.drawable.fav, drawableOf(article, R.id.imgbookmark));
		article.findViewById(R.id.imgbookmark).performClick();
		idle();
		// The file holds a JSON object mapping the page URL to its title, with "/" written as
		// "\/".
		assertEquals("{\"file:\\/\\/\\/android_asset\\/guide01.html\":\"Walktrough Bendy 1\"}",
				new String(Files.readAllBytes(bookmarks.toPath())));
		assertEquals(R.drawable.faved, drawableOf(article, R.id.imgbookmark));
		article.findViewById(R.id.imgbookmark).performClick();
		idle();
		// Removing the only bookmark leaves the file in place, holding an empty object.
		assertEquals("{}", new String(Files.readAllBytes(bookmarks.toPath())));
		assertEquals(R.drawable.fav, drawableOf(article, R.id.imgbookmark));
	}

	@Test
	public void bookmarksTabIsEmptyWithNoFileThenListsABookmarkAndOpensIt() {
		launcher.getTabHost().setCurrentTab(1);
		// With no bookmark file, the Bookmarks list is empty.
		assertEquals(0, ((ListView) child(launcher, "Bookmarks").findViewById(R.id.mylist)).getAdapter().getCount());
		launcher.getTabHost().setCurrentTab(0);
		// Position 4 is the fifth article, "Walktrough Bendy 5".
		openArticle(4).findViewById(R.id.imgbookmark).performClick();
		idle();
		launcher.getTabHost().setCurrentTab(1);
		Activity bookmark = child(launcher, "Bookmarks");
		ListView list = bookmark.findViewById(R.id.mylist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Walktrough Bendy 5", ((TextView) row.findViewById(R.id.name)).getText().toString());

		list.performItemClick(row, 0, 0);
		// The bookmark tap starts Articles through an intent, so the test builds the activity from
		// that intent.
		Intent intent = started();
		Activity article = Robolectric.buildActivity(Articles.class, intent).setup().get();
		assertEquals("Walktrough Bendy 5", text(article, R.id.title));
		assertEquals(Constant.ARTICLE_URLS[4], shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void bookmarkedPdfOpensTheViewerOnCv() throws Exception {
		// A bookmark pointing at a PDF asset makes Articles show a QPDFViewerView as its content,
		// and cv.pdf has 2 pages.
		Files.write(bookmarks.toPath(), "{\"file:///android_asset/cv.pdf\":\"CV\"}".getBytes());
		launcher.getTabHost().setCurrentTab(1);
		ListView list = child(launcher, "Bookmarks").findViewById(R.id.mylist);
		list.performItemClick(null, 0, 0);
		Activity article = Robolectric.buildActivity(Articles.class, started()).setup().get();
		View shown = ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, ((QPDFViewerView) shown).getDocument().getPageCount());
	}

	@Test
	public void shareItemsStartTheirIntents() throws Exception {
		Activity article = openArticle(0);
		// The expected prefixes follow the popup's item order: the Facebook sharer with the
		// URL-encoded title, the Twitter intent, then null for the SMS item, which is checked by
		// type and body.
		String[] expected = { "https://www.facebook.com/sharer/sharer.php?s=100&p%5Btitle%5D="
				+ URLEncoder.encode("Walktrough Bendy 1", "UTF-8") + "&p%5Bsummary%5D=",
				"https://twitter.com/intent/tweet?url=&text=", null };
		for (int i = 0; i < 3; i++) {
			article.findViewById(R.id.share).performClick();
			// Each share tap opens a new popup whose content view holds the three items; tapping
			// an item must dismiss it.
			ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			assertEquals(3, items.getChildCount());
			items.getChildAt(i).performClick();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			Intent intent = started();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			if (expected[i] != null)
				assertTrue(intent.getDataString(), intent.getDataString().startsWith(expected[i]));
			else {
				assertEquals("vnd.android-dir/mms-sms", intent.getType());
				assertTrue(intent.getStringExtra("sms_body").contains("Start in the workshop."));
			}
		}
	}

	@Test
	public void aboutTabShowsAboutUs() {
		launcher.getTabHost().setCurrentTab(2);
		Activity about = child(child(launcher, "About"), "About");
		assertEquals("About Us", text(about, R.id.title));
		assertEquals("file:///android_asset/about.txt",
				shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Follows the link in the page's WebView, answers the "Open Link" question, returns what was started. */
	Intent followLink(Activity page, int answer, String link) {
		WebView webview = page.findViewById(R.id.webview);
		// A true result means the WebView does not load the link itself; the app asks with the
		// "Open Link" dialog.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, link));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open Link", shadowOf(dialog).getTitle().toString());
		// idle runs the click handler that the button queues.
		dialog.getButton(answer).performClick();
		idle();
		return started();
	}

	// RELATIVE is how a scheme-less link resolves against the asset base; the app turns it into an
	// http URL, and ABSOLUTE passes through unchanged.
	static final String RELATIVE = "file:///android_asset/www.example.org", ABSOLUTE = "https://example.org";

	@Test
	public void linksAskBeforeOpening() {
		Activity article = openArticle(2);
		// Answering no starts nothing, so started() returns null.
		assertNull(followLink(article, AlertDialog.BUTTON_NEGATIVE, RELATIVE));
		assertEquals("http://www.example.org", followLink(article, AlertDialog.BUTTON_POSITIVE, RELATIVE).getDataString());
		assertEquals(ABSOLUTE, followLink(article, AlertDialog.BUTTON_POSITIVE, ABSOLUTE).getDataString());
		launcher.getTabHost().setCurrentTab(2);
		Activity about = child(child(launcher, "About"), "About");
		assertEquals("http://www.example.org", followLink(about, AlertDialog.BUTTON_POSITIVE, RELATIVE).getDataString());
		assertEquals(ABSOLUTE, followLink(about, AlertDialog.BUTTON_POSITIVE, ABSOLUTE).getDataString());
	}

	@Test
	public void backReturnsToTheListThenFinishes() {
		openArticle(1);
		ArticleGroup group = ArticleGroup.group;
		ViewGroup content = group.findViewById(android.R.id.content);
		// The group shows its current child's decor view as content: back first swaps to Titles,
		// and a second back finishes the group.
		assertSame(child(group, "Articles").getWindow().getDecorView(), content.getChildAt(0));
		group.onBackPressed();
		assertSame(child(group, "Titles").getWindow().getDecorView(), content.getChildAt(0));
		assertFalse(group.isFinishing());
		group.onBackPressed();
		assertTrue(group.isFinishing());
	}

	int interstitialsIn(String activity) {
		int n = 0;
		// Counts the "InterstitialAd" log lines that end with " in " and the activity name.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
			if (item.msg.endsWith(" in " + activity))
				n++;
		return n;
	}

	@Test
	public void interstitialShownWhenTheCountReachesItsMark() {
		// Starting one below the mark, the first opening shows no interstitial, the second shows
		// one and leaves the count at 1.
		admob.mCount = admob.nbShowInterstitial - 1;
		openArticle(0);
		assertEquals(0, interstitialsIn("Articles"));
		openArticle(1);
		assertEquals(1, interstitialsIn("Articles"));
		assertEquals(1, admob.mCount);
	}
}
