/*
 * Common base for the app's activities. On create it gets an analytics tracker and plays a
 * slide-in transition, and on pause it plays the opposite slide. It handles the shared menu items:
 * the about dialog, the preferences screen, and home, which finishes the activity. Subclasses call
 * its helpers to open preferences, share the app as plain text, and count down to a rating prompt
 * whose counter lives in the application's preferences.
 */
package com.albetec.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.dialog.AboutDialog;
import com.albetec.app.dialog.RateAppDialog;
import com.albetec.app.smartphone.PreferencesActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Activity de base duquel herite les autres activity.
 *
 */
public class BaseActivity extends SherlockFragmentActivity {

    /**
     * Instance de google analytics.
     */
    private GoogleAnalytics mGaInstance;
    /**
     * Tracker GoogleAnalytics.
     */
    public Tracker mGaTracker;
    /**
     * BaseDetailsArticlesActivity stores its options menu here in onCreateOptionsMenu so that
     * setFav can change the star icon later.
     */
    protected Menu menu;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        mGaInstance = GoogleAnalytics.getInstance(this);
        // The tracker comes from the shared analytics instance for the given property string and
        // is public so other classes can send hits through it.
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");

        // custom animations
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onPause() {
        // custom animations
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onPause();
    }

    /**
     * Renvoie l'instance de l'application.
     * @return l'instance de l'application.
     */
    public BaseApplication getBaseApplication() {
        return (BaseApplication) this.getApplication();
    }

    /**
     * Lance l'activity des préférences.
     */
    protected void launchPreferencesActivity() {
        Intent i = new Intent(getApplicationContext(), PreferencesActivity.class);
        // The result comes back to onActivityResult, which does nothing in this class, so 42 only
        // tags the request.
        startActivityForResult(i, 42);
    }

    /**
     * Lance le dialog rate.
     */
    protected void launchRateDialog(Activity a) {
        // -1 means the counter was never stored: the first call seeds it at 30 and then decrements
        // it to 29. The thirtieth call takes it from 1 to 0, and the thirty-first shows the
        // dialog.
        int rate = getBaseApplication().mPrefs.getInt("RATE_APP", -1);
        SharedPreferences.Editor editor = getBaseApplication().mPrefs.edit();
        if (rate == -1) {
            editor.putInt("RATE_APP", 30);
            editor.commit();
            rate = 30;
        }
        // At 0 the dialog appears on every later call, because this method never moves the counter
        // off 0; a negative stored value does nothing.
        if (rate > 0) {
            rate--;
            editor.putInt("RATE_APP", rate);
            editor.commit();
        } else if (rate == 0) {
            // Start rate dialog
            new RateAppDialog(a).show();
        }
    }

    /**
     * Lance l'intention de partage de l'application.
     */
    protected void launchShareIntent() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        String shareBody = getString(R.string.share_app);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app_intent)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; only other ids go to the superclass and return its
        // answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.about:
                new AboutDialog(this).show();
                break;
            case R.id.parameters:
                launchPreferencesActivity();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
