/*
 * Base activity with a sliding menu that sets up an analytics tracker and slide transitions on
 * entering and leaving. It provides the about, preferences, share and rate dialogs and the shared
 * options-menu handling. Subclasses reach the application object, with its preferences and
 * database, through getBaseApplication.
 */
package com.albetec.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.dialog.AboutDialog;
import com.albetec.app.dialog.RateAppDialog;
import com.albetec.app.smartphone.PreferencesActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseSlidingActivity extends SlidingFragmentActivity {
	private GoogleAnalytics mGaInstance;
	public Tracker mGaTracker;
	protected Menu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		// Slides the new screen in from the right on start; onPause plays the reverse slide.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
    @Override
	protected void onPause() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onPause();
	}

	/**
	 * Récupère l'application de base dans l'activity
	 * 
	 * @return l'application du framework de base
	 */
	public BaseApplication getBaseApplication() {
		return (BaseApplication) this.getApplication();
	}

	/**
	 * Left empty, so results are ignored, including the one for request code 42 from the
	 * preferences screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
	}

	/**
	 * Retourne à l'activité des préférences
	 */
	protected void launchPreferencesActivity() {
		startActivityForResult(new Intent(getApplicationContext(),
				PreferencesActivity.class), 42);
	}

	/**
	 * Counts launches down to the rate dialog. The first call stores 30 and then decrements it to
	 * 29, and each later call decrements once more, so calls 1 to 30 leave 29 down to 0 and call
	 * 31 shows the dialog. Nothing here moves the count off 0, so the dialog then shows on every
	 * call.
	 */
	protected void launchRateDialog(Activity a) {
		int res = getBaseApplication().mPrefs.getInt("RATE_APP", -1);
		final SharedPreferences.Editor editor = getBaseApplication().mPrefs.edit();
		if(res == -1){
			res = 30;
			editor.putInt("RATE_APP", res);
			editor.commit();
		}
		if(res > 0){
			editor.putInt("RATE_APP", res-1);
			editor.commit();
		}
		else if(res == 0){
			RateAppDialog rad = new RateAppDialog(a);
			rad.show();
		}
	}
	
	/*
	 * 
	 * Créer une fenêtre de partage pour l'application
	 */
	protected void launchShareIntent(){
        Intent sendBack = new Intent(Intent.ACTION_SEND);
        sendBack.setType("text/plain");
        String subject = getString(R.string.share_app_title);
        String href = getString(R.string.share_app);
        sendBack.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendBack.putExtra(Intent.EXTRA_TEXT, href);
        startActivity(Intent.createChooser(sendBack, getString(R.string.share_app_intent)));
	}

	@Override
	protected void onDestroy() {
		// If super.onDestroy throws, the GCM cleanup is skipped, and every exception here is
		// swallowed.
		try {
			super.onDestroy();
			// Cancel task if it was created.
			CGMCommonUtilities.cancelCGMTasks(this);
			GCMRegistrar.onDestroy(this);
		}
		catch(Exception e){}
	}
	
	private void launchAboutDialog(){
		AboutDialog about = new AboutDialog(this);
		about.show();
	}

	/**
	 * Lance l'action sur le menu sélectionné
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.about:
			launchAboutDialog();
			res = true;
			break;
		case R.id.parameters:
			launchPreferencesActivity();
			res = true;
			break;
		// The home button opens or closes the sliding menu through toggle().
		case android.R.id.home:
			toggle();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
}
