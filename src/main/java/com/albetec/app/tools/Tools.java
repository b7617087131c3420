/*
 * Static helpers used across the app: they build intents for mail, sharing, favourites, launching
 * apps and Play Store pages; read screen and network state; store lists of longs in
 * SharedPreferences; fetch remote content over HTTP; and rewrite article HTML. The class keeps no
 * state of its own, so every method stands alone except the HTML rewriting chain. In that chain,
 * reformatFlash runs pub, then object, then iframe, and each of those pulls attribute values out
 * of matched markup through getElement.
 */
package com.albetec.app.tools;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.albetec.app.FavouriteReceiver;
import com.albetec.app.R;
import com.albetec.app.database.DBManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Tools {
	private static final String TAG = "AlbeTec";

	public static Intent contactUs(Context context){
		return contactUs(context, "");
	}
	
	/**
	 * Builds a chooser for a mail to the contact address. The body is addText, a blank line, then
	 * a separator with the app version and device and OS build details. If the package lookup
	 * fails, the version line is left empty rather than aborting; the one-argument overload passes
	 * an empty addText.
	 */
	public static Intent contactUs(Context context, String addText){
		String version = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		}
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String fromAlbetec = "------------\n"+context.getString(R.string.sentFrom)+"\n\n"+
							   "Version : "+version+"\n"+
							   "Device : "+Build.MODEL+" ("+Build.BRAND+" "+Build.DEVICE+" / "+Build.PRODUCT+")\n"+
							   "Android : "+Build.VERSION.RELEASE+" ("+Build.DISPLAY+")";
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { context.getString(R.string.mailContact) });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.subjectMailContact));
		sendIntent.putExtra(Intent.EXTRA_TEXT, addText + "\n\n"+fromAlbetec);
		return Intent.createChooser(sendIntent,
				context.getString(R.string.sendWith));
	}
	
	/**
	 * Convert from dp to pixel
	 * 
	 * @param input
	 * @param mContext
	 * @return
	 */
	public static int convertToDp(int input, Context mContext) {
		// Multiplies by the display density and adds 0.5 before truncating, so positive results
		// round to nearest: with density 1.5, input 10 gives 15.5, which becomes 15.
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (input * scale + 0.5f);
	}
	
	/**
	 * Same scaling with no rounding: 10 at density 1.5 returns 15.0f.
	 */
	public static float convertToPx(float input, Context mContext) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		return input * scale;
	}


	private static String getElement(String before, String tag, String previousTag) {
		String value = null;
		try {
			Pattern pattern = Pattern.compile(tag+"=\"[^\"]+\"");
			Matcher matcher = pattern.matcher(before);
			// The pattern has no capture groups, so only group(0) exists. If that match contains
			// "true" or "false", group(1) throws, and control passes to the catch.
			if (matcher.find()) {
				for (int i = 0; i!= 10; i++){
					if (!matcher.group(i).contains("true") && !matcher.group(i).contains("false"))
					{
						value = matcher.group(i);
						break;
					}
				}
				
				value = value.replace("\"", "");
				value = value.replace(tag+"=", "");
			}
		} catch (Exception e) {
			// On any failure the lookup is retried once with previousTag. When tag already equals
			// previousTag there is no second try and null is returned, which stops the recursion.
			if (!tag.equals(previousTag)){
				return getElement(before, previousTag, previousTag);
			}
			value = null;			
		}
		return value;
	}

	/**
	 * The pattern without DOTALL matches one youtube <iframe> element at a time on a single
	 * line. With replace false, the whole input becomes just the new markup.
	 */
	private static String iframe(String s, boolean enableFlash, boolean dark, boolean replace) {
		// Replace youtube iframed videos
		Pattern pattern = Pattern.compile("<iframe[^>]*youtube.*?/iframe>");
		Matcher matcher = pattern.matcher(s);
		while (matcher.find()) {
			String before = matcher.group(0);
			String newVideo;
			if (enableFlash) {
				// Flash template where URL, WWW and HHH are placeholders filled from the iframe's
				// src, width and height attributes.
				String tmp = "<object width=\"WWW\" height=\"HHH\"><param name=\"movie\" "
						 + "value=\"URL?version=3&amp;hl=fr_FR\"></param><param name=\"allowFullScreen\" "
						 + "value=\"true\"></param><param name=\"allowscriptaccess\" value=\"always\">"
						 + "</param><embed src=\"URL?version=3&amp;hl=fr_FR\" type=\"application/x-shockwave-"
						 + "flash\" width=\"WWW\" height=\"HHH\" allowscriptaccess=\"always\" "
						 + "allowfullscreen=\"true\"></embed></object>";
				
				
				// Turns the embed address into the player address: ?rel=0 and ?autoplay=1 are
				// dropped and "embed" becomes "v", so .../embed/abc?rel=0 becomes .../v/abc.
				tmp = tmp.replaceAll("URL", getElement(before, "src", "src").replace("?rel=0", "")
													 		   .replace("embed", "v")
													 		   .replace("?autoplay=1", ""));
				tmp = tmp.replaceAll("WWW", getElement(before, "width", "width"));
				tmp = tmp.replaceAll("HHH", getElement(before, "height", "height"));
				newVideo = tmp;
				
				if (replace)
					s = s.replace(before, newVideo);
				else
					s = newVideo;
							
			} else {
				// Without Flash, the iframe becomes a vnd.youtube: link holding only the video id,
				// wrapped around a local thumbnail asset; dark picks the _light image.
				if (replace)
					s = s.replace(before, "<a href=\"vnd.youtube:"+ getElement(before, "src", "src").replace("http://www.youtube.com/embed/", "").replace("?rel=0", "").replace("?autoplay=1", "") + "\"><img src=\"file:///android_asset/youtube"+(dark?"_light":"")+".jpg\"/></a>");
				else				
					s = "<a href=\"vnd.youtube:"+ getElement(before, "src", "src").replace("http://www.youtube.com/embed/", "").replace("?rel=0", "").replace("?autoplay=1", "") + "\"><img src=\"file:///android_asset/youtube"+(dark?"_light":"")+".jpg\"/></a>";
			}
			// The matcher is rebuilt on the rewritten string, so each pass rescans from the start.
			// This ends because the replacement markup never contains an iframe; String.replace
			// also rewrites every identical copy of the matched iframe in one pass.
			matcher = Pattern.compile("<iframe[^>]*youtube.*?/iframe>").matcher(s);
		}
		return s;
	}

	/**
	 * Reports true if either of the two Flash packages is installed, trying the second only when
	 * the first lookup fails.
	 */
	public static boolean isFlashInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getApplicationInfo("com.adobe.flashplayer", 0);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		if (!installed) {
			installed = false;
			try {
				pm.getApplicationInfo("com.htc.flashliteplugin", 0);
				installed = true;

			} catch (NameNotFoundException e) {
				installed = false;
			}
		}

		return installed;
	}

	public static boolean isLandscapeMode(Context context) {
		Configuration cfg = context.getResources().getConfiguration();
		boolean inLandscape = false;
		// Only portrait counts as not landscape; square or undefined orientation values also
		// return true.
		switch (cfg.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			inLandscape = false;
			break;
		default:
			inLandscape = true;
			break;
		}
		return inLandscape;
	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True while the active network is connected or still connecting; no active network
		// returns false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static boolean isWellFormedMail(String s) {
		Pattern l_cPtnMail = Pattern
				.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
		Matcher l_cMatcher = l_cPtnMail.matcher(s);
		return l_cMatcher.matches();
	}

	private static void launchComponent(String packageName, String activity,
			Context context) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setComponent(new ComponentName(packageName,activity));
		// NEW_TASK lets this start an activity from a Context that is not an Activity.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);
	}

	public static List<Long> loadArray(SharedPreferences prefs, String arrayName,
			Context mContext) {
		// A list is stored as arrayName_size plus one long per index under arrayName_0,
		// arrayName_1 and so on. A missing element key reads as -1, and a missing size gives an
		// empty list.
		int size = prefs.getInt(arrayName + "_size", 0);
		List<Long> array = new ArrayList<Long>();
		for (int i = 0; i < size; i++)
			array.add(prefs.getLong(arrayName + "_" + i, -1));
		return array;
	}

	public static String loadRemoteFeed(String URL) throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpClient client = new DefaultHttpClient(params);
		HttpGet request = new HttpGet(URL);

		String response = null;
		try {
			HttpResponse responseGet = client.execute(request);
			HttpEntity resEntityGet = responseGet.getEntity();
			// The whole body is read into a string as UTF-8. Protocol and I/O errors are logged
			// and rethrown to the caller.
			response = EntityUtils.toString(resEntityGet, "UTF-8");
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Client error protocol:" + e);
			throw e;
		} catch (IOException ioe) {
			Log.e(TAG, "InputStream error:" + ioe);
			throw ioe;
		}

		return response;
	}

	public static InputStream loadImage(String URL) {
		InputStream inn = null;

		// Below API level 8, the first "https" is downgraded to "http".
		if (android.os.Build.VERSION.SDK_INT < 8) {
			URL = URL.replaceFirst("https", "http");
		}
		URL = URL.replaceFirst("http://", "");
		try {
			String[] lastParts = URL.split("/");
			URL = URL.replace(lastParts[lastParts.length-1],
					URLEncoder.encode(lastParts[lastParts.length-1], "UTF-8"));
			URL = "http://c0.image-cdn.example/"+URL;
			
			System.out.println("HUMANOID : "+URL);
			URL url = new URL(URL);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url
					.openConnection();
			httpURLConnection.setConnectTimeout(15000);

			// The stream is returned open and nothing here closes it, so the caller owns it. Any
			// IOException is swallowed and null is returned instead.
			inn = new BufferedInputStream(httpURLConnection.getInputStream());
		} catch (IOException e) {
		}

		return inn;
	}

	public static HttpResponse loadRemoteFeedWithHTTPResponse(String URL)
			throws Exception {

		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Redirects are not followed, so a 3xx response comes back as is, with its Location header
		// readable by the caller.
		HttpClientParams.setRedirecting(params, false);
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpGet request = new HttpGet(URL);

		HttpResponse responseGet = null;
		try {
			responseGet = client.execute(request);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Client error protocol:" + e);
			throw e;
		} catch (IOException ioe) {
			Log.e(TAG, "InputStream error:" + ioe);
			throw ioe;
		}
		return responseGet;
	}

	private static String object(String s, boolean enableFlash, boolean dark, boolean replace) {
		// Replace youtube videos embedded with <object>
		Pattern pattern = Pattern.compile("<object.*?youtube.*?</object>");
		Matcher matcher = pattern.matcher(s);
		// Runs only when Flash is disabled; with Flash enabled, object embeds are left untouched.
		// The pattern has no groups, so the inner loop runs once, with i equal to 0.
		while (matcher.find() && enableFlash==false) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				String before = matcher.group(i);

				if (replace)
					s = s.replace(before, "<a href=\"vnd.youtube:"+ getElement(before, "value", "src").replace("http://www.youtube.com/v/", "").split("\\?")[0] + "\"><img src=\"file:///android_asset/youtube"+(dark?"_light":"")+".jpg\"/></a>");
				else				
					s = "<a href=\"vnd.youtube:"+ getElement(before, "value", "src").replace("http://www.youtube.com/v/", "").split("\\?")[0] + "\"><img src=\"file:///android_asset/youtube"+(dark?"_light":"")+".jpg\"/></a>";				
						
			}
			matcher = Pattern.compile("<object.*?youtube.*?</object>").matcher(s);
		}
		return s;

	}

	public static boolean onSmallSmartphone(Context c, WindowManager wm) {
		DisplayMetrics metrics = new DisplayMetrics();
		int SCREENS_PORTRAIT = DisplayMetrics.DENSITY_HIGH;

		wm.getDefaultDisplay().getMetrics(metrics);
		
		// A small smartphone is neither tablet variant and has a density below DENSITY_HIGH.
		if (!on10InchesTablet(c) &&
			!on7InchesTablet(c) &&
			metrics.densityDpi < SCREENS_PORTRAIT)
		{
			return true;
		}
		
		return false;
	}

	public static boolean on10InchesTablet(Context c) {
		return c.getResources().getBoolean(R.bool.is_10inches_tablet);
	}
	
	public static boolean on7InchesTablet(Context c) {
		return c.getResources().getBoolean(R.bool.is_7inches_tablet);
	}

	public static boolean onSmartphone(Context c) {
		return c.getResources().getBoolean(R.bool.is_smartphone);
	}

	public static Intent openPlayStore(Context context) {
		// Store URI is the marketApp resource prefix followed by this app's package name.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context
				.getString(R.string.marketApp)+context.getPackageName()));
		return intent;
	}

	public static void openPlayStore(Context context, String s) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context
					.getString(R.string.marketApp) + s));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// When nothing handles the market URI, the same package is opened on the Play Store
			// web page instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id=" + s));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		// The toast is shown after either launch; any exception it throws is ignored so it cannot
		// undo the launch.
		try {
			Toast.makeText(context, context.getString(R.string.openPlayStore),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}


	private static String pub(String s, boolean enableFlash, boolean dark) {
		// remove pub
		Pattern pattern = Pattern
				.compile(
						"<script type=(\"|')text/javascript.*?http://fr-advideum.*?vpdomain.*?</script>",
						Pattern.DOTALL);
		Matcher matcher = pattern.matcher(s);
		// DOTALL lets the ad script span lines. Each matched script is replaced by its YouTube
		// content converted through iframe with replace false, so only the new markup remains.
		int from = 0;
		while (matcher.find(from)) {
			String before = matcher.group(0);
			String after = iframe(before, enableFlash, dark, false);
			// Searching resumes past the inserted markup. A script without an iframe comes back
			// unchanged, and without this offset the same match would be found forever.
			from = matcher.start() + after.length();
			s = s.replace(before, after);
			matcher = Pattern
					.compile(
							"<script type=(\"|')text/javascript.*?http://fr-advideum.*?vpdomain.*?</script>",
							Pattern.DOTALL).matcher(s);
		}

		// remove extra lines
		s = s.replaceAll(
				"<p.*?Lien Youtube.*?</p>", "");
		return s;
	}

	public static String reformatFlash(String s, boolean enableFlash) {
		// Ad scripts are reduced first, then object embeds, then any remaining iframes. A
		// NullPointerException from a failed attribute lookup ends the chain and returns s as
		// rewritten up to that step.
		try {
			// Replace Flash Content
			s = pub(s, enableFlash, false);
			s = object(s, enableFlash, false, true);		
			s = iframe(s, enableFlash, false, true);
		}
		catch (NullPointerException e) {}
		return s;
	}

	public static void removeArray(SharedPreferences prefs, String arrayName,
			Context mContext) {
		// Deletes each stored element key, then resets the size to 0, so loadArray afterwards
		// yields an empty list.
		int size = prefs.getInt(arrayName + "_size", 0);
		Editor editor = prefs.edit();
		for (int i = 0; i < size; i++)
			editor.remove(arrayName + "_" + i);
		editor.putInt(arrayName + "_size", 0);

		editor.commit();
	}

	public static long round(long value) {
		// The long is formatted and parsed back; a long has no fraction for "#.####" to round, so
		// 1234 returns 1234.
		DecimalFormat df = new DecimalFormat("#.####");
		String s = df.format(value);

		return Math.round(Long.valueOf(s));
	}

	public static boolean saveArray(SharedPreferences prefs, List<Long> array,
			String arrayName, Context mContext) {
		Editor editor = prefs.edit();
		// Writes the size and every element in one commit and returns whether the commit
		// succeeded. For "fav" holding [7, 9] it stores fav_size=2, fav_0=7 and fav_1=9.
		editor.putInt(arrayName + "_size", array.size());
		for (int i = 0; i < array.size(); i++)
			editor.putLong(arrayName + "_" + i, array.get(i));
		return editor.commit();
	}

	public static PendingIntent addToFavourites(Context context, long articleId){
		Intent intentForFavourite = new Intent(context, FavouriteReceiver.class);
		intentForFavourite.putExtra("articleId", articleId);
		// Every call uses request code 12345, and FLAG_UPDATE_CURRENT refreshes the extras, so all
		// callers share one PendingIntent carrying the latest articleId.
		PendingIntent pendingIntentForPref = PendingIntent.getBroadcast(context, 12345,
				intentForFavourite, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntentForPref;
	}
	
	public static Intent shareArticle(Context context, long currentArticle, int articleType) { 
		Intent i = new Intent(Intent.ACTION_SEND); 
		i.setType("text/plain"); 
		i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_art_a_decouvrir_title)); 

		Cursor articles = DBManager.getArticleById(currentArticle, articleType, new String[] {"title", "url"});
		// Assumes the query returns a row; the title and url come from the first row.
		articles.moveToFirst();
		String url = articles.getString(articles.getColumnIndex("url"));		
		
		// Text is "title : link end-text"; a null url falls back to the site's ?p=<id> address.
		String sAux = articles.getString(articles.getColumnIndex("title")).replace("&#8217;", "'") + " : "+(url==null?"http://www.news-site.example/?p="+currentArticle:url)+" "+context.getString(R.string.share_art_end); 
		// Html.fromHtml decodes remaining entities and drops tags, leaving plain text to share.
		sAux = Html.fromHtml(sAux).toString();
		articles.close();
		
		i.putExtra(Intent.EXTRA_TEXT, sAux);
		return Intent.createChooser(i, context.getString(R.string.shareArticle));
		
	}

	public static void startApplication(String app, Context context) {
		boolean appInstallated = false;
		try {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
			List<ResolveInfo> pkgAppsList = context.getPackageManager()
					.queryIntentActivities(mainIntent, 0);
	
			// Package names are compared case-insensitively. The first launcher activity of a
			// matching package is started and the method returns at once.
			for (ResolveInfo info : pkgAppsList) {
				if (info.activityInfo.packageName.equalsIgnoreCase(app)) {
					launchComponent(info.activityInfo.packageName,
							info.activityInfo.name, context);
					appInstallated = true;
					return;
				}
			}
	
			// An app with no launcher activity, or any exception, leads to its Play Store page
			// instead.
			if (!appInstallated) {
				Tools.openPlayStore(context, app);
			}
		}
		catch (Exception e) {
			Tools.openPlayStore(context, app);
		}
	}
	
	public static AnimationSet vibrate(){
		// Vibration
		AnimationSet set = new AnimationSet(true);
		set.setFillEnabled(true);

		// Four 100 ms horizontal shakes, offset at 0, 100, 200 and 300 ms, give a 400 ms wobble.
		// FillEnabled applies the set's fill settings.
		Animation animation = new TranslateAnimation(-5, 5, 0, 0);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(10, -10, 0, 0);
		animation.setDuration(100);
		animation.setStartOffset(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(-10, 10, 0, 0);
		animation.setDuration(100);
		animation.setStartOffset(200);
		set.addAnimation(animation);

		animation = new TranslateAnimation(10, -10, 0, 0);
		animation.setDuration(100);
		animation.setStartOffset(300);
		set.addAnimation(animation);
		
		return set;
	}
	
	public static SpannableString setActionBarTitleWithFont(Context context, String text){
		SpannableString s = new SpannableString(text);
		// The span covers the whole text from 0 to its length; EXCLUSIVE_EXCLUSIVE stops it from
		// growing when text is inserted at either end.
		s.setSpan(new TypefaceSpan(context, "Maven Pro Bold"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
