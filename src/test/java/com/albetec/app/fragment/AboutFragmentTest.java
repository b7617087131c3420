/*
 * The about page is reachable two ways: as the "content" fragment when the activity starts in
 * about mode, and as an AboutDialog opened from the options menu. Both tests check that it loads
 * the bundled about.html asset and that its contact button fires a chooser around a mail to the
 * contact address. The site server runs and a first page is stored before each test so the
 * activity starts normally. assertContactMail reads the started intent from field a, so each test
 * must set a before calling it.
 */
package com.albetec.app.fragment;

import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.albetec.app.R;
import com.albetec.app.dialog.AboutDialog;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

	/**
	 * Activity under test; assertContactMail reads its started intents, so it is set at the top of
	 * each test.
	 */
	private ListArticlesActivity a;

	@Before
	public void site() throws Exception {
		SiteServer.start();
		storeFirstPage();
	}

	/** The contact button opens a mail to the contact address, in a chooser. */
	private void assertContactMail(View contact) {
		contact.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "contact@mobilenews.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void theAboutSectionShowsThePageAndWritesToUs() throws Exception {
		a = start(new Intent().putExtra("mode", R.id.about));
		View about = a.getSupportFragmentManager().findFragmentByTag("content").getView();
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		// Also checks that the asset page shows the same address the button mails, so the page and
		// the button agree.
		try (InputStream page = a.getAssets().open("about.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("contact@mobilenews.example"));
		}
		assertContactMail(about.findViewById(R.id.contact));
	}

	@Test
	public void theMenusAboutDialogShowsThePageWritesToUsAndCloses() {
		a = start(null);
		shadowOf(a).clickMenuItem(R.id.about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AboutDialog && dialog.isShowing());
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
		assertContactMail(dialog.findViewById(R.id.contact));

		// The about dialog's close button reuses the closeRate id.
		dialog.findViewById(R.id.closeRate).performClick();
		assertFalse(dialog.isShowing());
	}
}
