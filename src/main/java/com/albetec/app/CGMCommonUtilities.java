/*
 * Turns incoming push message bundles into status-bar notifications and handles device
 * registration with GCM and the app server. generateNotification checks a message's level against
 * two preferences, then builds one of four things: a promotion link, an update prompt, a silent
 * article removal, or a new-article notification that first fetches the article into the local
 * database if needed. Article notifications share a preference-stored list of earlier notified
 * ids, which turns a single notification into an inbox summary. initialCGMCheck starts a
 * registration task that cancelCGMTasks can stop, through the static mRegisterTask.
 */
package com.albetec.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.albetec.app.database.ArticleJson;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.tools.NotificationDeleteReceiver;
import com.albetec.app.tools.Tools;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Commun classe pour serveur GCM.
 */
public final class CGMCommonUtilities {

	/*************************** CODE CGM serveur **********************************/

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";
	//Notre appname
	static final String APP_NAME = "albetec";

	public static final String DISPLAY_MESSAGE_ACTION =
			"fr.humanoid.gcm_sample.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	/**
	 *  Utiliser pour backgroundTask.
	 */
	static AsyncTask<Void, Void, Void> mRegisterTask;
	static final String SERVER_URL = "http://push.server.example/cgm";
	/**
	 * Preferences key for the ids of articles already notified, kept newest first and read back to
	 * build the inbox summary.
	 */
	public static final String SHARED_PREFERENCES_NOTIF = "notifications_array";

	/******** FIN CODE CGM serveur**************************/



	/**
	 * CGM générateur notif
	 */

	public static void generateNotification(Context context, Bundle bundle) {
		// Any failure inside is caught below and only printed, so no notification is shown.
		// Examples are a non-numeric post_id or level, a context that is not the BaseApplication,
		// or a failed load.
		try {
			String feature = bundle.getString("message_level");
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Notifications are on by default. When they are switched off, only levels parsing to
			// 3 or more pass, and a missing or non-numeric level throws into the outer catch.
			if (mPrefs.getBoolean(context.getString(R.string.pref_notifications_activate_key), true) || Integer.parseInt(feature) >= 3) {
				// These two tests use the feature preference (default true). When it is on, level
				// "1" is dropped; when it is off, level "0" is dropped. Example: switch off, level
				// "3" and feature on pass all three tests.
				if (mPrefs.getBoolean(context.getString(R.string.pref_notifications_feature_key), true) || !feature.equals("0")) {
					if (!(mPrefs.getBoolean(context.getString(R.string.pref_notifications_feature_key), true) && feature.equals("1"))) {
						String urlPromo = bundle.getString("url_promo");
						String update = bundle.getString("update");
						String postId = bundle.getString("post_id");
						String type = bundle.getString("type");
						NotificationCompat.Builder builder;
						String ticker = null;
						String title = null;
						String text = null;
						Intent notificationIntent = null;
						// Generate the notification
						builder = new NotificationCompat.Builder(context);
						/**URL PROMO*/
						if (urlPromo != null) {
							ticker = bundle.getString("title");
							title = ticker;
							text = context.getString(R.string.click_to_open);
							notificationIntent = new Intent(
									new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url_promo"))
									));
							/**NOTIF UPDATE*/
						} else if (update != null) {
							ticker = context.getString(R.string.update_title);
							title = ticker;
							text = context.getString(R.string.update_message);
							notificationIntent = Tools.openPlayStore(context);
							/**NOTIF NOUVEL ARTICLE OU REMOVEARTICLE*/
						} else {
							// A message carrying a type never posts a notification. If the article
							// is stored and the type is remove_article it is deleted; otherwise
							// the message is ignored.
							if (type != null) {
								// The context must be the application object. Its shared database
								// manager is used when set; otherwise a new one is created.
								BaseApplication mApplication = (BaseApplication) context;
								DBManager mDb = mApplication.mDb;
								if (mDb == null) {
									mDb = new DBManager(context);
								}
								Cursor mCursor;
								mCursor = mDb.getArticleById(Integer.parseInt(postId));
								if (!(mCursor.getCount() == 0)) {
									if (type.equals("remove_article")) {
										mDb.removeArticle(Integer.parseInt(postId));
									}
									mCursor.close();
									return;
								} else {
									mCursor.close();
									return;
								}

								/****NOTIFICATION ARTICLE**/
							} else {
								BaseApplication mApplication = (BaseApplication) context;
								DBManager mDb = mApplication.mDb;
								if (mDb == null) {
									mDb = new DBManager(context);
								}
								Cursor mCursor;
								mCursor = DBManager.getArticleById(Long.parseLong(postId), 0); //Récuperer article depuis la bdd
								if (mCursor.getCount() == 0) { //Article inexstsant dans la bdd. On la charge.
									// A missing article is fetched in full, stored and queried
									// again; if it is still absent, nothing is shown. On 10-inch
									// tablets an extra id is loaded when absent, except for two
									// excluded authors, and errors there are ignored.
									ArticleJson article = Connector.loadArticleJsonComplet(Long.parseLong(postId), true, false, mApplication, 0);
									try {

										if (Tools.on10InchesTablet(context))
											if ((article.disqus_id == null || article.disqus_id.trim().length() == 0) && (!article.author.equals("lesardoises") && !article.author.equals("frawin")))
												Connector.loadDisqusId(article, "1");
									} catch (Exception ignored) {
									}

									mDb.addOrUpdateArticle(article, "articles", 0);
									mCursor.close();
									mCursor = DBManager.getArticleById(Long.parseLong(postId), 0);
									if (mCursor.getCount() == 0) {
										mCursor.close();
										return;
									}
								} else {
									mCursor.moveToFirst();
									// A stored row without content gets the same reload, but here
									// an error in the extra-id load reaches the outer catch.
									if (mCursor.getString(mCursor.getColumnIndex("content")) == null) { //Article existant mais sans contenu
										ArticleJson article = Connector.loadArticleJsonComplet(Long.parseLong(postId), true, false, mApplication, 0);
										if (Tools.on10InchesTablet(context))
											if ((article.disqus_id == null || article.disqus_id.trim().length() == 0) && (!article.author.equals("lesardoises") && !article.author.equals("frawin")))
												Connector.loadDisqusId(article, "1");
										mDb.addOrUpdateArticle(article, "articles", 0);
										mCursor.close();
										mCursor = DBManager.getArticleById(Long.parseLong(postId), 0);
										if (mCursor.getCount() == 0) {
											mCursor.close();
											return;
										}
									}
								}

								//Intent pour détail.
								mCursor.moveToFirst();
								text = Html.fromHtml(mCursor.getString(mCursor.getColumnIndex("title"))).toString();
								notificationIntent = new Intent(context, DetailsArticlesActivity.class);
								notificationIntent.putExtra("currentArticle", mCursor.getString(mCursor.getColumnIndex("rid")));

								List<Long> oldNotifs = Tools.loadArray(mPrefs, CGMCommonUtilities.SHARED_PREFERENCES_NOTIF, context);

								//Si on a aucune notif précédente
								if (oldNotifs.size() == 0) {

									// First notification since the list was empty: the expanded
									// text is the bold title plus the content with its leading
									// date block and all HTML tags removed.
									title = context.getString(R.string.new_article);
									NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
									bts.setBigContentTitle(title);
									try {
										bts.bigText(Html.fromHtml("<b>" + text + "</b><br/>" +
												mCursor.getString(mCursor.getColumnIndex("content"))
														.replaceAll("<body.*class=\"date\">.*</span></div>", "<body>")
														.replaceAll("\\<.*?\\>", ""))); //Desc
									} catch (Exception e) {
										// If building that text fails, for example on null
										// content, the article is reloaded and the cursor from
										// addOrUpdateArticle is read instead. A second failure
										// leaves the expanded text unset.
										ArticleJson article = Connector.loadArticleJsonComplet(Long.parseLong(postId), true, false, mApplication, 0);
										mCursor = mDb.addOrUpdateArticle(article, "articles", 0);
										try {
											bts.bigText(Html.fromHtml("<b>" + text + "</b><br/>" +
													mCursor.getString(mCursor.getColumnIndex("content"))
															.replaceAll("\\<.*?\\>", ""))); //Desc
										} catch (Exception e2) {
										}
									}
									ticker = context.getString(R.string.new_article) + " : " + text;

									// Share and favourites actions appear only in this
									// single-article form, and favourites is left out on 10-inch
									// tablets.
									Intent shid = Tools.shareArticle(context, Long.parseLong(postId), 0);
									builder.addAction(android.R.drawable.ic_menu_share, context.getString(R.string.share), PendingIntent.getActivity(context, 0, shid, PendingIntent.FLAG_UPDATE_CURRENT));


									//Ajouter aux favoris
									if (!Tools.on10InchesTablet(context))
										builder.addAction(R.drawable.ic_menu_unstar_notif, context.getString(R.string.star_notif), Tools.addToFavourites(context, Long.parseLong(postId)));


									builder.setStyle(bts);
									mCursor.close();

									//Si on a déjà des notifications, on va faire un style inboxStyle et non un simple bigstyle
								} else {
									// With earlier notifications pending, an inbox list shows the
									// new title first, then one line for each earlier id still in
									// the database.
									ticker = context.getString(R.string.new_articles);
									title = ticker;
									NotificationCompat.InboxStyle inb = new NotificationCompat.InboxStyle(builder);
									inb.setBigContentTitle(title);
									inb.addLine("- " + text);
									mCursor.close();
									for (int l = 0; l != oldNotifs.size(); l++) {
										mCursor = DBManager.getArticleById(oldNotifs.get(l), 0);
										if (mCursor.getCount() > 0) {
											//Si la news est déjà un old notif on ferme
											if (oldNotifs.get(l).equals(Long.parseLong(postId))) {
												mCursor.close();
												return;
											}
											mCursor.moveToFirst();
											inb.addLine("- " + Html.fromHtml(mCursor.getString(mCursor.getColumnIndex("title"))).toString());
										}
										mCursor.close();
									}
									inb.setSummaryText(context.getString(R.string.click_to_opens));
									// Example: earlier ids [12, 7] with post_id "15" give
									// listArticles ["15", "12", "7"], and the saved list becomes
									// [15, 12, 7].
									ArrayList<String> strs = new ArrayList<String>();
									strs.add(postId);
									for (int t = 0; t != oldNotifs.size(); t++) strs.add(Long.toString(oldNotifs.get(t)));
									notificationIntent.putStringArrayListExtra("listArticles", strs);
									notificationIntent.setAction("notif");

									builder.setStyle(inb);
								}
								oldNotifs.add(0, Long.parseLong(postId));
								Tools.saveArray(mPrefs, oldNotifs, CGMCommonUtilities.SHARED_PREFERENCES_NOTIF, context);
							}
						}

						// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
						// replaces its extras, so a tap carries the latest article list.
						PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationManager notificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						try {
							// Widgets are told to refresh only on Honeycomb and later, and a
							// failure here does not stop the notification.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) //Widgets on versions>=3.0
							{
								Intent bcstIntent = new Intent();
								bcstIntent.setAction("com.albetec.app.widget.REFRESH");
								bcstIntent.putExtra("from_app", true);
								context.sendBroadcast(bcstIntent);
							}
						} catch (Exception e) {
						}

						builder.setContentIntent(intent)
								.setSmallIcon(R.drawable.notif)
								.setTicker(ticker)
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setPriority(NotificationCompat.PRIORITY_DEFAULT)
								.setContentTitle(title)
								.setContentText(text);
						Notification notif = builder.build();

						//Pour dismiss intent
						Intent disIntent = new Intent(context, NotificationDeleteReceiver.class);
						disIntent.setAction("com.albetec.app.tools.notifications.notification_delete");
						notif.deleteIntent = PendingIntent.getBroadcast(context, 100, disIntent, 0);

						//Option notif
						notif.flags |= Notification.FLAG_AUTO_CANCEL;

						notif.flags |= Notification.FLAG_SHOW_LIGHTS;
						notif.flags |= 0x20000;
						notif.flags |= 0x10000000;


						// With the fixed id 0, each notification replaces the previous one, which
						// is why earlier articles are carried as inbox lines.
						notificationManager.notify(0, notif);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * CGM Initial register
	 */


	public static void initialCGMCheck(Activity a) throws UnsupportedOperationException {
		// An empty registration id starts GCM registration. Otherwise the app-server registration
		// state decides what happens.
		final String regId = GCMRegistrar.getRegistrationId(a);
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(a, SENDER_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(a)) {
				Log.i(TAG, "already registered\n");
				// Skips registration.
			} else {
				// Try to register again, but not on the UI thread.
				final Context context = a;
				// Server registration runs off the UI thread. If the server rejects it, the device
				// is also unregistered from GCM, and after execution the shared field is cleared.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered =
								CGMServerUtilities.register(context, regId);
						// Registration with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);

			}
		}
		/*******************************************************************************/


	}

	/**
	 * CGM cancel tasks
	 */
	public static void cancelCGMTasks(Activity a) {
		// Cancels, with interruption, the server-registration task started by initialCGMCheck, if
		// one is set.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
	}
}
