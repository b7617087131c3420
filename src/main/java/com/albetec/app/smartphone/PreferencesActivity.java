/*
 * Shows the preferences screen built from R.xml.prefs and reacts to changes in the default shared
 * preferences. onCreate registers the activity as a change listener and wires the article-count
 * and Disqus log-out preferences, and onDestroy removes that listener. Toggling notifications
 * sends the new state to the push server on a background task, while dark-reading or font changes
 * set a result code for the caller. Picking an article count also stores it as an int, and log-out
 * deletes the stored Disqus account values.
 */
package com.albetec.app.smartphone;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.albetec.app.CGMServerUtilities;
import com.albetec.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Activity du menu Préférences
 */
public class PreferencesActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, OnPreferenceChangeListener, OnPreferenceClickListener  {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setIcon(R.drawable.logo);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// Notifications count as on when the key was never saved, so the feature choice is greyed
		// out only after an explicit opt-out.
		if (!mPrefs.getBoolean(getApplicationContext().getString(R.string.pref_notifications_activate_key), true))
		{
			findPreference(getString(R.string.pref_notifications_feature_key)).setEnabled(false);
		}
		findPreference(getString(R.string.pref_cache_articlesDown_key)).setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.pref_comments_log_out_key)).setOnPreferenceClickListener(this);
		// Log-out is switched on here only when a Disqus access token is stored; onPreferenceClick
		// switches it off again after clearing the account.
		if (!TextUtils.isEmpty(mPrefs.getString("disqus_access_token", "")))
		{
			findPreference(getString(R.string.pref_comments_log_out_key)).setEnabled(true);
		}
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Redéfini la préférence Download Articles une fois rechargée.
	 */
	public void onResume()
	{
		super.onResume();
		// Shows the saved count as the summary, falling back to "15" when nothing has been stored
		// yet.
		findPreference(getString(R.string.pref_cache_articlesDown_key)).setSummary(getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_cache_articlesDown_key),"15"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {

		case android.R.id.home:
			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so that later preference changes no longer call
		// into a finished activity.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals(getApplicationContext().getString(R.string.pref_notifications_activate_key)))
		{
			boolean res = sharedPreferences.getBoolean(getString(R.string.pref_notifications_activate_key), true);
			// The server call runs in SendNewStateToServer off the main thread; the dependent
			// preference is enabled or disabled to match the new value at once.
			new SendNewStateToServer().execute(res);
			findPreference(getString(R.string.pref_notifications_feature_key)).setEnabled(res);
		}
		else if (key.equals(getApplicationContext().getString(R.string.pref_notifications_feature_key))) {
			// Changing the feature choice sends the master activate value again, so the server is
			// registered or unregistered according to whether notifications are on.
			boolean res = sharedPreferences.getBoolean(getString(R.string.pref_notifications_activate_key), true);
			new SendNewStateToServer().execute(res);
		}
		else if (key.equals(getApplicationContext().getString(R.string.pref_readArticles_dark_key)))
		{
			// Result code 404 reaches the activity that opened this screen when it closes.
			setResult(404);
		}
		else if (key.equals(getApplicationContext().getString(R.string.pref_fonts_key)))
		{
			// The summary shows the chosen font name, or nothing if the key has no value.
			findPreference(getString(R.string.pref_fonts_key)).setSummary(sharedPreferences.getString(key, ""));
			setResult(404);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		preference.setSummary((String)newValue);
		// The lists read the count as an int under pref_cache_articlesDown.
		getPreferenceManager().getSharedPreferences().edit().putInt(getString(R.string.pref_cache_articlesDown), Integer.parseInt((String)newValue)).commit();
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();

		//On retire toute les préférences en rapport avec le compte Disqus et on avertit l'utilisateur.
		editor.remove("disqus_access_token");
		editor.remove("disqus_refresh_token");
		editor.remove("comment_name");
		editor.remove("disqus_access_token_date");
		editor.remove("comment_mail");

		Crouton.makeText(this, getString(R.string.disqus_account_removed), Style.CONFIRM).show();
		preference.setEnabled(false);

		// The removals take effect only on this commit, after the confirmation message is already
		// shown.
		editor.commit();

		return true;
	}


	/**
	 * Envoi sur le serveur GCM les changement de préférence et donc l'état de vos notifications.
	 */
	private class SendNewStateToServer extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		protected Void doInBackground(Boolean... params) {
			// True registers this device with the push server and false unregisters it.
			if (params[0])
				CGMServerUtilities.register(getApplicationContext());
			else
				CGMServerUtilities.unregister(getApplicationContext());

			return null;
		}


	}
}
