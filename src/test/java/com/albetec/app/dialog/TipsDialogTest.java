/*
 * On a launch with no stored page, the list activity opens a TipsDialog. Its single button steps
 * the dialog's ViewPager through three pages, reading "Suivant" until the last page and "OK"
 * there, and the final click closes the dialog.
 */
package com.albetec.app.dialog;

import static com.albetec.app.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.albetec.app.R;
import com.albetec.app.smartphone.ListArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class TipsDialogTest {

	@Test
	public void afterTheFirstLaunchTheButtonWalksThroughTheThreeTips() {
		SiteServer.start();
		Robolectric.buildActivity(ListArticlesActivity.class).setup();
		// The dialog appears asynchronously after setup, hence the polling with a 20 s limit.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialog, 20000));
		Dialog tips = ShadowDialog.getLatestDialog();
		ViewPager pager = (ViewPager) tips.findViewById(R.id.content);
		Button button = (Button) tips.findViewById(R.id.buttonTips);

		assertEquals(0, pager.getCurrentItem());
		assertEquals("Suivant", button.getText().toString());
		button.performClick();
		// A condition that never holds turns waitFor into a plain 300 ms pause, which lets the
		// page change settle before currentItem is read.
		waitFor(() -> false, 300);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Suivant", button.getText().toString());
		button.performClick();
		waitFor(() -> false, 300);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("OK", button.getText().toString());
		button.performClick();
		assertFalse(tips.isShowing());
	}
}
