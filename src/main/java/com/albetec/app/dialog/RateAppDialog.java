/*
 * Title-less dialog asking the user to rate the app. All three buttons go through onClick, which
 * records the choice under the RATE_APP key in the default shared preferences and then dismisses
 * the dialog; the two rate buttons also start the intent from Tools.openPlayStore.
 */
package com.albetec.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.albetec.app.R;
import com.albetec.app.tools.Tools;

public class RateAppDialog extends Dialog implements View.OnClickListener {
	
	private SharedPreferences mPrefs;
	private Context context;
	
    /**
     * Values stored under RATE_APP are 15 after closing and -2 after accepting; -1 is only rateV's
     * starting value in onClick and is never written.
     */
    public final int RATE_DIALOG_CLOSED = 15;
	public final int RATE_DIALOG_ACCEPTED = -2;
	public final int RATE_DIALOG_FIRST_LAUNCH = -1;
	
	public RateAppDialog(Context context) {
		super(context);
		this.context = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rateapp);
		findViewById(R.id.rateapp).setOnClickListener(this);
		findViewById(R.id.okRate).setOnClickListener(this);
		findViewById(R.id.closeRate).setOnClickListener(this);
	}
	 
	@Override
	public void onClick(View v) {
		int rateV = RATE_DIALOG_FIRST_LAUNCH;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = mPrefs.edit();
		
		if (v.getId() == R.id.rateapp) {
			context.startActivity(Tools.openPlayStore(getContext()));
			rateV = RATE_DIALOG_ACCEPTED;
			editor.putInt("RATE_APP", rateV).commit();
		} else if (v.getId() == R.id.okRate) {
			context.startActivity(Tools.openPlayStore(getContext()));
			rateV = RATE_DIALOG_ACCEPTED;
			editor.putInt("RATE_APP", rateV).commit();
		} else if (v.getId() == R.id.closeRate) {
			editor.putInt("RATE_APP", RATE_DIALOG_CLOSED).commit();
		}

		// A click on any other view writes nothing, but the dialog is still dismissed.
		editor.commit();
		dismiss();
	}
}
