/*
 * Shows article details in a fragment held by BaseDetailsArticlesActivity, adds a banner ad, and
 * decides whether an article's comments may be opened. setAd requests a SmartAdServer banner into
 * adContent and, when that request fails, puts a Lorsalor banner there instead; both callbacks
 * touch views only on the UI thread. launchCommentView loads the current article row from the
 * application database and checks the author, type and frawin columns. It either shows a refusal
 * toast and returns false, or starts CommentActivity with the extras that activity parses.
 */
package com.albetec.app.smartphone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.albetec.app.BaseApplication;
import com.albetec.app.BaseDetailsArticlesActivity;
import com.albetec.app.R;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.fragment.DetailsArticlesFragment;
import com.albetec.app.tools.Tools;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.lorsalor.ads.LorsalorAdView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DetailsArticlesActivity extends BaseDetailsArticlesActivity implements
		DetailsArticlesFragment.OnArticleChanged, View.OnClickListener {
	private SASBannerView mSASBannerView;
	private LorsalorAdView mLorsalorBannerAdView;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class receives the layout and the container id that hold the details fragment.
		super.onCreate(savedInstanceState, R.layout.main, R.id.content);
		getSupportActionBar().setIcon(R.drawable.logo);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(Tools.setActionBarTitleWithFont(this, getString(R.string.app_name)));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setAd();
	}

	private void setAd() {
		// Ads are requested only when SDK_INT is above 8, and only in layouts that contain
		// adContent.
		if (Build.VERSION.SDK_INT > 8) {
			if (findViewById(R.id.adContent) != null) {
				mSASBannerView = new SASBannerView(this);
				// The banner is full width and 53 converted through Tools.convertToDp high.
				mSASBannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						Tools.convertToDp(53, this)));
				mSASBannerView.loadAd(getResources().getInteger(R.integer.smartadserver_ban_siteid),
						getString(R.string.smartadserver_ban_pageid),
						getResources().getInteger(R.integer.smartadserver_ban_formatid), true, "",
						new SASAdView.AdResponseHandler() {
							@Override
							public void adLoadingCompleted(SASAdElement adElement) {
								// The ad callbacks can come off the main thread, so the view swap
								// is posted with runOnUiThread; any previous ad in adContent is
								// removed first.
								DetailsArticlesActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((ViewGroup) findViewById(R.id.adContent)).removeAllViews();
										((ViewGroup) findViewById(R.id.adContent)).addView(mSASBannerView);
									}
								});
							}

							@Override
							public void adLoadingFailed(Exception e) {
								// If the first banner fails, a Lorsalor banner replaces whatever
								// adContent holds.
								e.printStackTrace();
								DetailsArticlesActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The fallback banner is wrap-content and centred, unlike
										// the fixed-height first banner.
										mLorsalorBannerAdView = new LorsalorAdView(DetailsArticlesActivity.this,
												getString(R.string.lorsalor_ban));
										mLorsalorBannerAdView.setLayoutParams(new FrameLayout.LayoutParams(
												FrameLayout.LayoutParams.WRAP_CONTENT,
												FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
										((ViewGroup) findViewById(R.id.adContent)).removeAllViews();
										((ViewGroup) findViewById(R.id.adContent)).addView(mLorsalorBannerAdView);
									}
								});
							}
						});
			}
		}
	}

	/**
	 * Method that opens up the comments view and transfers needed data
	 */
	@Override
	protected boolean launchCommentView() {
		Cursor c;

		// Looks up the article currently shown by the fragment; with an empty cursor, nothing is
		// launched and the method still returns true.
		c = ((BaseApplication) getApplication()).mDb.getArticleById(fragment.getCurrentId(), null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			try {
				// Only "FraWin" is compared case-insensitively, except the exact "frawin" author handled
				// below; "lesardoises" must match exactly.
				// A null author throws, and the catch below shows an error message.
				if (c.getString(c.getColumnIndex("author")).equals("lesardoises") || (c.getString(c.getColumnIndex("author")).toLowerCase().equals("FraWin".toLowerCase())
						&& !c.getString(c.getColumnIndex("author")).equals("frawin"))) {
					Toast.makeText(getApplicationContext(), R.string.comments_otherWebsite, Toast.LENGTH_SHORT).show();
					c.close();
					return false;
				} else if (c.getInt(c.getColumnIndex("type")) == InitArticleJson.TYPE_XPERIENCE
						&& c.getString(c.getColumnIndex("frawin")) == null) {
					Toast.makeText(getApplicationContext(), R.string.comments_xperience, Toast.LENGTH_SHORT).show();
					c.close();
					return false;
				} else if (c.getString(c.getColumnIndex("author")).equals("frawin")
						&& c.getString(c.getColumnIndex("frawin")) == null) {
					Toast.makeText(getApplicationContext(), R.string.bottomView_frawin_not_authorized,
							Toast.LENGTH_SHORT).show();
					c.close();
					return false;
				} else {
					// we get information needed to display comments
					Intent iCom = new Intent(getApplicationContext(), CommentActivity.class);
					// The FRAWIN extra is true only for the exact author "frawin", which makes
					// CommentActivity use the frawin action bar background.
					iCom.putExtra(CommentActivity.FRAWIN,
							c.getString(c.getColumnIndex("author")).equals("frawin"));
					iCom.putExtra(CommentActivity.KEY_ARTICLE_TITLE, c.getString(c.getColumnIndex("title")));
					iCom.putExtra(CommentActivity.KEY_DISQUS_ID, c.getString(c.getColumnIndex("disqus")));
					// The rid column is sent as a string; CommentActivity parses it with
					// Integer.parseInt.
					iCom.putExtra(CommentActivity.KEY_ARTICLE_ID, c.getString(c.getColumnIndex("rid")));
					iCom.putExtra(CommentActivity.KEY_TYPE, type);
					iCom.putExtra("mode", mode);
					iCom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(iCom, 0);
				}

			} catch (Exception e) {
				Crouton.makeText(this, getString(R.string.errorOpeningComments), Style.ALERT).show();
			}
		}
		c.close();

		// Only the three refusal branches return false; launched, empty and failed cases all
		// return true.
		return true;
	}

	@Override
	public void showComments(String id) {
	}

	@Override
	public void closeCommentsPanel() {
	}

	@Override
	public void onActivityCreated() {

	}

	@Override
	public void onClick(View v) {
		// The settings view opens preferences with request code 100. Any other view id is
		// forwarded as the "mode" extra to ListArticlesActivity.
		if (v.getId() == R.id.settings) {
			Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			startActivityForResult(intent, 100);
		} else {
			Intent mIntent = new Intent(getApplicationContext(), ListArticlesActivity.class);
			mIntent.putExtra("mode", v.getId());
			startActivity(mIntent);
		}

	}

}
