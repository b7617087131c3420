/*
 * Checks that forum mode loads the forum's start page in the section's WebView, that the menu
 * refresh reloads it, and that a page opened inside the WebView is shown again after the activity
 * is recreated. web() looks the WebView up from the "content" fragment of whichever activity the
 * controller currently holds, so after recreate() it finds the new one.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.storeFirstPage;
import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ForumFragmentTest {

	private static WebView web(ListArticlesActivity a) {
		return (WebView) a.getSupportFragmentManager().findFragmentByTag("content").getView().findViewById(R.id.webview);
	}

	@Test
	public void theForumOpensInTheSectionAndKeepsItsPageAcrossARotation() throws Exception {
		SiteServer.start();
		storeFirstPage();
		ActivityController<ListArticlesActivity> c = Robolectric.buildActivity(ListArticlesActivity.class,
				new Intent().putExtra("mode", R.id.forum)).setup();
		// A 100 ms pause lets the posted page load run before the URL is read.
		waitFor(() -> false, 100);
		assertEquals("http://www.mobilenews.example/forum/", shadowOf(web(c.get())).getLastLoadedUrl());
		// the action bar's refresh reloads the page
		shadowOf(c.get()).clickMenuItem(R.id.refresh);
		// The shadow counts reloads; exactly one means the refresh reloads the page and does not
		// load a new URL.
		assertEquals(1, shadowOf(web(c.get())).getReloadInvocations());

		web(c.get()).loadUrl("http://www.mobilenews.example/forum/tablettes/");
		// The last URL loaded in the WebView must survive the rebuild, not the section's start
		// page.
		c.recreate();
		waitFor(() -> false, 100);
		assertEquals("http://www.mobilenews.example/forum/tablettes/", shadowOf(web(c.get())).getLastLoadedUrl());
	}
}
