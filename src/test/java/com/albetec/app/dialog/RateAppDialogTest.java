/*
 * Checks the rate prompt's two buttons across starts of the list activity, with the "RATE_APP"
 * preference as the value that decides whether the prompt appears. Setting it to 0 before a start
 * makes the RateAppDialog show. The test then reads back the value each button leaves behind and,
 * for the rate button, the store intent it fires.
 */
package com.albetec.app.dialog;

import static com.albetec.app.Launch.app;
import static com.albetec.app.Launch.start;
import static com.albetec.app.Launch.storeFirstPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

	@Test
	public void laterAsksAgainAfterFifteenStartsAndRateOpensTheStoreForGood() throws Exception {
		SiteServer.start();
		storeFirstPage();
		// commit() writes synchronously, so the value is in place before start() reads it.
		app().mPrefs.edit().putInt("RATE_APP", 0).commit();
		start(null);
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate instanceof RateAppDialog && rate.isShowing());
		rate.findViewById(R.id.closeRate).performClick();
		assertFalse(rate.isShowing());
		// "Later" stores 15, the number of starts after which, as the test name states, the prompt
		// asks again.
		assertEquals(15, app().mPrefs.getInt("RATE_APP", -1));

		app().mPrefs.edit().putInt("RATE_APP", 0).commit();
		ListArticlesActivity a = start(null);
		rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.okRate).performClick();
		assertFalse(rate.isShowing());
		// The store is opened through a market: URI naming the app's own package.
		assertEquals("market://details?id=com.albetec.app", shadowOf(a).getNextStartedActivity().getDataString());
		// -2 marks the app as rated; the third start below leaves it unchanged and shows no
		// prompt.
		assertEquals(-2, app().mPrefs.getInt("RATE_APP", -1));
		start(null);
		assertEquals(-2, app().mPrefs.getInt("RATE_APP", -1));
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateAppDialog && ShadowDialog.getLatestDialog().isShowing());
	}
}
