/*
 * Shows a swipeable series of articles read from the local database, one WebView page per id, and
 * starts network loads for content that is missing. Three static fields set by newInstance hold
 * the id list, the opening id and the article type. Every instance therefore shares them:
 * onActivityCreated, the pager adapter and the public getters all read them. MyPagerAdapter builds
 * each page through fillWebview and setWebViewData, which produce themed HTML and route link taps.
 * When content is missing, loadNewContent or LoadReview fetches it, and the host calls
 * newContentArrived or useConnectionErrorView to rebuild or replace the page. The text zoom index
 * is kept in a private preference file and applied to every WebView.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albetec.app.BaseApplication;
import com.albetec.app.BaseDetailsArticlesActivity;
import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.smartphone.DetailsArticlesActivity;
import com.albetec.app.smartphone.GalleryActivity;
import com.albetec.app.tools.Tools;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The host activity must implement OnArticleChanged, because onAttach casts it. The onPageSelected
 * and tracking code also casts the host to DetailsArticlesActivity and
 * BaseDetailsArticlesActivity. The fragment listens for preference changes and page changes on its
 * own pager.
 */
public class DetailsArticlesFragment extends BaseFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener {
	/** les ids des articles à présenter en mode caroussel */
	private static ArrayList<String> ids;
	/** l'article en cours de lecture */
	@SuppressLint("ParserError")
	private static String currentArticle;

	/**
	 * Set in onCreateView, so every method that reads pager.getCurrentItem() must run only after
	 * the view exists.
	 */
	private ViewPager pager;
	private boolean darkTheme;
	/** le(s) type(s) d'articles à présenter */
	private static int type;
	public static final String INTENT_CONTENU = "com.albetec.app.CONTENU_ARTICLE_LOADED";
	public static final String INTENT_COMMENTS = "com.albetec.app.CONTENU_COMMENTS_LOADED";

	/** Intents pour intéractions avec le chargement */
	public static final String ARTICLE_LOADED = "com.albetec.app.ARTICLE_LOADED";
	public static final String COMMENTS_LOADED = "com.albetec.app.COMMENTS_LOADED";
	public static final String ARTICLE_NOTLOADED = "com.albetec.app.ARTICLE_NOTLOADED";
	public static final String COMMENTS_NOTLOADED = "com.albetec.app.COMMENTS_NOTLOADED";

	/**
	 * Receives showComments calls on tablets, and on phones whenever the type is not TYPE_ARTICLE.
	 */
	private OnArticleChanged onArticleChangedListener;

	private MyPagerAdapter adapter;

	/**
	 * Text zoom percentages indexed by currentSize, used with setTextZoom on ICE_CREAM_SANDWICH
	 * and later. Index 2, the default, gives 100.
	 */
	private int[] sizes = { 50, 75, 100, 150, 200 };
	/**
	 * Index into sizes, and into WebSettings.TextSize.values() on older devices. fontSizeUp and
	 * fontSizeDown keep it within 0..4, the five entries of sizes. The same five values map to
	 * SMALLEST..LARGEST, so the default of 2 is NORMAL.
	 */
	private int currentSize;

	SimpleDateFormat sdFormat = new SimpleDateFormat("EEEEE dd MMMMM yyyy à HH:mm", Locale.FRENCH);

	/**
	 * Stores the ids, the opening article and the type in static fields rather than in the empty
	 * argument Bundle. Calling this again therefore changes what any existing instance reads. The
	 * context is assigned directly on the new fragment.
	 */
	public static BaseFragment newInstance(Context ctx, ArrayList<String> idsToDisplay, String cArticle, int typeArticle) {
		BaseFragment pageFragment = new DetailsArticlesFragment();
		Bundle bundle = new Bundle();
		pageFragment.setArguments(bundle);
		pageFragment.context = ctx;
		ids = idsToDisplay;
		currentArticle = cArticle;
		type = typeArticle;
		return pageFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement OnArticleChanged.
		onArticleChangedListener = (OnArticleChanged) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_article, container, false);
		pager = (ViewPager) view.findViewById(R.id.content);
		return view;
	}

	/**
	 * Reads the saved zoom index and the dark-theme flag before creating the adapter, because
	 * instantiateItem reads both when it inflates and fills pages.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences mPrefs = ((BaseApplication) getActivity().getApplication()).mPrefs;
		// The zoom index comes from the private "MY_SHARED_PREF" file written by
		// updatePrefsFontSize, not from mPrefs. The default of 2 means 100% zoom.
		currentSize = getActivity().getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getInt("CURRENT_SIZE", 2);
		darkTheme = mPrefs.getBoolean(getString(R.string.pref_readArticles_dark_key), false);

		// When no list was passed, the pager shows a single page holding currentArticle.
		if (ids == null) {
			ids = new ArrayList<String>();
			ids.add(currentArticle);
		}

		// The adapter must be attached before setCurrentItem calls, otherwise the pager has no
		// pages to select.
		adapter = new MyPagerAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (darkTheme) {
			pager.setPageMarginDrawable(R.drawable.viewpagermargindark);
		} else {
			pager.setPageMarginDrawable(R.drawable.viewpagermargin);
		}
		// The margin between pages is 9 units, converted by Tools.convertToDp.
		pager.setPageMargin(Tools.convertToDp(9, getActivity()));
		// A saved "page" index takes priority over currentArticle after recreation. For a list
		// like ["5","9","12"] with no saved state and currentArticle "9", research returns 1.
		if (ids.size() == 1) {
			pager.setCurrentItem(0);
		} else if (savedInstanceState != null) {
			currentArticle = ids.get(savedInstanceState.getInt("page"));
			pager.setCurrentItem(savedInstanceState.getInt("page"));
		} else {
			pager.setCurrentItem(research(currentArticle));
		}

		// The listener is registered here on mPrefs. onSharedPreferenceChanged checks isAdded()
		// before touching views.
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// on trace la vue
		try {
			// Sends a view hit for the first displayed id with "&fromlist=true". Any failure,
			// including the cast to DetailsArticlesActivity, is only printed.
			if (getActivity() != null) {
				((DetailsArticlesActivity) getActivity()).mGaTracker
						.sendView(getString(R.string.albetec_url1) + "?p=" + ids.get(pager.getCurrentItem()) + "&fromlist=true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onActivityCreated, but only when ids holds more than one entry.
		outState.putInt("page", pager.getCurrentItem());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preference callbacks may arrive while the fragment is detached. Every branch needs
		// getActivity() and getString, so it returns early then.
		if (isAdded()) {
			if (key.equals(getString(R.string.pref_readArticles_dark_key))) {
				// Unlike onActivityCreated, which defaults to false, the default here when the key
				// is unset is the result of Tools.isFlashInstalled.
				darkTheme = ((BaseApplication) getActivity().getApplication()).mPrefs.getBoolean(getString(R.string.pref_readArticles_dark_key),
						Tools.isFlashInstalled(getActivity()));
				if (darkTheme) {
					pager.setPageMarginDrawable(R.drawable.viewpagermargindark);
				} else {
					pager.setPageMarginDrawable(R.drawable.viewpagermargin);
				}
				// Because getItemPosition returns POSITION_NONE, this rebuilds every page with the
				// new theme layout and colours.
				adapter.notifyDataSetChanged();
			} else if (key.equals(getString(R.string.pref_fonts_key))) {
				// A font change needs no state update here. Rebuilding the pages makes
				// setWebViewData read the new pref_fonts_key value.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** remplit la vue de l'article à la position donnée */
	@SuppressLint("SetJavaScriptEnabled")
	private void fillWebview(View v, final int position) throws NullPointerException {
		// Throws NullPointerException when the article row is missing or has no content.
		// instantiateItem catches this and shows a loading view instead.
		WebView wvContent = (WebView) v.findViewById(R.id.article_webview);
		wvContent.getSettings().setJavaScriptEnabled(true);
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			// getActiveNetworkInfo returns null when no network is active. The resulting
			// NullPointerException selects LOAD_CACHE_ONLY, while a known but disconnected network
			// selects LOAD_CACHE_ELSE_NETWORK.
			if (cm.getActiveNetworkInfo().isConnected()) {
				wvContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				wvContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		} catch (NullPointerException e) {
			wvContent.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}

		DBManager mDb = ((BaseApplication) getActivity().getApplication()).mDb;
		// The id string must parse as a long. This cursor is captured by the button click
		// listeners below and is not closed in this method.
		final Cursor current = mDb.getArticleById(Long.parseLong(ids.get(position)), null);
		if (current.getCount() == 0)
			throw new NullPointerException();
		current.moveToFirst();
		// author decides which button, if any, appears under the article. A null author makes the
		// equals calls throw, which is also caught by instantiateItem.
		String author = current.getString(current.getColumnIndex("author"));

		setWebViewData(current, author, wvContent);
		// For "lesardoises" articles the button opens an external page built from published_on_id.
		if (author.equals("lesardoises")) {
			final Button b = (Button) v.findViewById(R.id.readMore);
			b.setVisibility(View.VISIBLE);
			b.setTextColor(context.getResources().getColor(R.color.dateAuthor_lesardoises));
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo_lesardoises, 0, 0, 0);
			b.setText(getString(R.string.bottomView_lesardoises));
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://partnerblog.example/?p="
							+ current.getString(current.getColumnIndex("published_on_id")))));
				}
			});
		} else if (author.equals("frawin")) {
			// For "frawin" articles the button appears only while the frawin column is still null,
			// meaning that content has not been stored yet.
			if (current.getString(current.getColumnIndex("frawin")) == null) {
				final Button b = (Button) v.findViewById(R.id.readMore);
				b.setTextColor(context.getResources().getColor(darkTheme ? R.color.dateAuthor_frawin_dark : R.color.dateAuthor_frawin));
				b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logo_frawin, 0, 0, 0);
				b.setVisibility(View.VISIBLE);
				b.setText(getString(R.string.bottomView_frawin));
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v1) {
						// Replaces the whole page v with a centred loading view before the fetch
						// starts. The page shows that view until newContentArrived or a
						// scroll-idle check rebuilds it.
						b.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear_to_bottom));
						((ViewGroup) v).removeAllViews();
						View v2 = LayoutInflater.from(context).inflate(R.layout.loading, null, false);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
						v2.setLayoutParams(lp);
						((TextView) v2.findViewById(R.id.loadingTxt)).setText(DetailsArticlesFragment.this.getString(R.string.loading));
						if (darkTheme) {
							((TextView) v2.findViewById(R.id.loadingTxt)).setTextColor(context.getResources().getColor(android.R.color.white));
						}
						((ViewGroup) v).addView(v2);

						// Passes published_on_id as the frawin argument, so loadNewContent also
						// requests the frawin content.
						loadNewContent(current, Long.parseLong(ids.get(position)), Long.parseLong(current.getString(current
								.getColumnIndex("published_on_id"))));
					}
				});
			}
		} else {
			// Other articles stored with more than one page get a button that fetches the
			// remaining pages through LoadReview.
			if (current.getInt(current.getColumnIndex("pages")) > 1) {
				final Button b = (Button) v.findViewById(R.id.readMore);
				b.setTextColor(context.getResources().getColor(darkTheme ? android.R.color.white : android.R.color.black));
				b.setBackgroundResource(R.drawable.button_flat);

				b.setVisibility(View.VISIBLE);
				b.setText(getString(R.string.bottomView_albetec_test));
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v1) {
						b.startAnimation(AnimationUtils.loadAnimation(context, R.anim.disappear_to_bottom));
						((ViewGroup) v).removeAllViews();
						View v2 = LayoutInflater.from(context).inflate(R.layout.loading, null, false);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
						v2.setLayoutParams(lp);
						((TextView) v2.findViewById(R.id.loadingTxt)).setText(DetailsArticlesFragment.this.getString(R.string.loading));
						if (darkTheme) {
							((TextView) v2.findViewById(R.id.loadingTxt)).setTextColor(context.getResources().getColor(android.R.color.white));
						}
						((ViewGroup) v).addView(v2);
						// Uses the "rid" column as the id for LoadReview. That id is also the one
						// compared later in newContentArrived.
						loadFullReview(Long.parseLong(current.getString(current.getColumnIndex("rid"))));
					}
				});

			}
		}
	}

	/** remplit la webview du contenu attendu */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setWebViewData(Cursor cursor, String author, WebView wvContent) throws NullPointerException {
		// For "frawin" articles the frawin column is preferred. A read error, a null value or an
		// empty string all fall back to the "content" column.
		String dataWebViewTemp = null;
		if (author.equals("frawin")) {
			try {
				dataWebViewTemp = cursor.getString(cursor.getColumnIndex("frawin"));
			} catch (Exception e) {

			}
		}
		if (dataWebViewTemp == null || dataWebViewTemp.equals("")) {
			dataWebViewTemp = cursor.getString(cursor.getColumnIndex("content"));
		}
		// Both columns are empty, so there is nothing to render. The exception reaches
		// fillWebview's caller.
		if (dataWebViewTemp == null)
			throw new NullPointerException();
		String font, couleurLien;

		if (darkTheme) {
			font = getResources().getString(R.string.font_webview_dark);
			couleurLien = getResources().getString(R.string.link_webview_dark);
			pager.setBackgroundColor(getResources().getColor(R.color.background_webview_dark));
		} else {
			font = getResources().getString(R.string.font_webview_light);
			couleurLien = getResources().getString(R.string.link_webview_light);
			pager.setBackgroundColor(getResources().getColor(R.color.background_webview_light));
		}
		String charSet = "utf-8";

		// The HTML page is assembled by hand. Its head links style.css, plus style_dark.css in
		// dark mode, and these resolve against the asset base URL passed to loadDataWithBaseURL.
		StringBuilder data = new StringBuilder("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charSet + "\">");
		data.append(new StringBuilder().append("<head>")
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />")
				.append(darkTheme ? "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_dark.css\" />" : "").append("<style type=\"text/css\">"));
		// The default is pref_fonts_3. A stored value matching none of the three choices adds no
		// font rule, leaving the stylesheets to decide.
		String font_type = ((BaseApplication) getActivity().getApplication()).mPrefs.getString(getString(R.string.pref_fonts_key),
				getString(R.string.pref_fonts_3));
		if (font_type.equals(getString(R.string.pref_fonts_1))) {
			data.append("@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\") }");
			data.append("body { font-family: Sans;}");
		} else if (font_type.equals(getString(R.string.pref_fonts_2))) {
			data.append("@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\") }");
			data.append("body { font-family: Serif;}");
		} else if (font_type.equals(getString(R.string.pref_fonts_3))) {
			data.append("@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\") }");
			data.append("body { font-family: MyFont;}");
		}
		// The link and body colours come from theme string resources and are written inside the
		// open style element.
		data.append("A:link {color: " + couleurLien + "}");
		data.append("body {color: " + font + "}");
		// Content that already starts with "</style" closes the style element itself and supplies
		// its own head and body, so it is appended untouched. Any other content gets the title
		// paragraph and passes through Tools.reformatFlash.
		if (dataWebViewTemp.startsWith("</style")) {
			data.append(dataWebViewTemp);
		} else {
			data.append("</style>");
			data.append("</head><body>");
			data.append("<p style=\"font-size:20px;");
			data.append("text-align:center;font-weight:bold\">");
			data.append(cursor.getString(cursor.getColumnIndex("title")));
			data.append("</p><p>");
			data.append(Tools.reformatFlash(dataWebViewTemp, false));
			data.append("</p>");
		}
		// A string resource is appended before the closing tags, so it ends up inside the page
		// body.
		data.append(getString(R.string.ligatus_id));
		data.append("</body></html>");
		// Built-in zoom is enabled without on-screen controls only on ICE_CREAM_SANDWICH and
		// later. Older versions only get the background colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wvContent.getSettings().setBuiltInZoomControls(true);
			wvContent.getSettings().setDisplayZoomControls(false);
			wvContent.setBackgroundColor(darkTheme ? getResources().getColor(R.color.background_webview_dark) : getResources().getColor(
					R.color.background_webview_light));
			pager.setBackgroundColor(darkTheme ? getResources().getColor(R.color.background_webview_dark) : getResources().getColor(
					R.color.background_webview_light));
		} else {
			wvContent.setBackgroundColor(darkTheme ? getResources().getColor(R.color.background_webview_dark) : getResources().getColor(
					R.color.background_webview_light));
		}
		wvContent.loadDataWithBaseURL("file:///android_asset/", data.toString(), "text/html", charSet, "");
		// applique la taille de texte choisie
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// This repeats the zoom that forceWebviewFontSize applies, so newly built pages match
			// the current size.
			wvContent.getSettings().setTextZoom(sizes[currentSize]);
		} else {
			wvContent.getSettings().setTextSize(WebSettings.TextSize.values()[currentSize]);
		}

		// onShowCustomView with an orientation argument is forwarded to the two-argument overload,
		// which ignores the requested orientation.
		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}

		});
		// shouldOverrideUrlLoading starts with replace = true, which tells the WebView not to load
		// the URL itself. Only in-page asset anchors, and the failure paths noted below, return
		// false.
		wvContent.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// A resource load under this fixed prefix that comes from a hit on the page is
				// opened as an external VIEW intent, and loading in the page stops.
				// HitTestResult.UNKNOWN_TYPE is 0, so any recognised hit type qualifies.
				if (url.startsWith("http://r.ligatus.com/")) {
					int result = view.getHitTestResult().getType();
					if (result > WebView.HitTestResult.UNKNOWN_TYPE) {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						view.stopLoading();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String urlBis) {
				boolean replace = true;
				if (urlBis.startsWith("file:///android_asset/")) {
					if (urlBis.startsWith("file:///android_asset/#")) {
						replace = false;
					}
				} else if (urlBis.startsWith("vnd.youtube:")) { // gestion
																	// des
																	// videos
																	// youtube
					PackageManager pm = context.getPackageManager();
					// The installed YouTube app gets a /v/ URL and otherwise a watch?v= URL. Both
					// are built from the text after "vnd.youtube:".
					boolean app_installed;
					try {
						pm.getApplicationInfo("com.google.android.youtube", 0);
						app_installed = true;
					} catch (PackageManager.NameNotFoundException e) {
						app_installed = false;
					}
					// startActivity needs an attached fragment. When detached, the link is handed
					// back to the WebView.
					if (!isAdded()) {
						replace = false;
					} else {
						if (app_installed) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/v/%s",
									urlBis.replace("vnd.youtube:", "")))));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="
									+ urlBis.replace("vnd.youtube:", ""))));
						}
					}
				} else if (urlBis.contains("mobilenews.example/m/")) {
					// ouvre les liens vers l'AppStore dans le PlayStore
					Tools.openPlayStore(context, urlBis.replace("http://www.mobilenews.example/m/", "").replace("http://mobilenews.example/m/", ""));
					// The link is opened in the Play Store using the part after the "/m/" prefix.
					// The full URL is also passed to Connector.URLSender.
					new Connector.URLSender().execute(urlBis);
				} else if (urlBis.matches("([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)") || urlBis.contains("/attachment/")
						|| urlBis.contains("attachment_id=")) {
					// permet d'afficher les images en grand format interne dans
					// la
					// gallery
					if (!isAdded()) {
						replace = true;
					} else {
						// Image, "/attachment/" and "attachment_id=" links open GalleryActivity.
						// It receives every image URL of the current article and the index of the
						// tapped one.
						Intent iArticle = new Intent(getActivity(), GalleryActivity.class);
						// ouvre l'activité permet de voir les images avec swipe
						// comme une gallery
						ArrayList<String> urls = new ArrayList<String>();
						// urlsTmp stays parallel to urls and holds each image's bare file name.
						// For ".../photo-300x200.jpg" it holds "photo": the name is cut at the
						// first dot, then the -WxH size suffix is removed.
						ArrayList<String> urlsTmp = new ArrayList<String>();
						// récupère les pièces jointes de l'article
						Cursor c = (((BaseApplication) getActivity().getApplication()).mDb.getAttachments(Integer.parseInt(ids.get(pager.getCurrentItem())), null));

						// extrait les images présentes dans le contenu de
						// l'article
						Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
						// The image list comes from the current page's article,
						// pager.getCurrentItem(), not from the page that was tapped. The two are
						// normally the same.
						DBManager mDb = ((BaseApplication) getActivity().getApplication()).mDb;
						Cursor c1 = mDb.getArticleById(Integer.parseInt(ids.get(pager.getCurrentItem())), null);
						c1.moveToFirst();
						Matcher m = pattern.matcher(c1.getString(c1.getColumnIndex("content")));
						c1.close();

						while (m.find()) {
							try {
								// Images whose tag contains "android_asset/youtube" or "adserver"
								// are skipped. Any parse failure on one tag skips only that tag.
								if (!m.group(0).contains("android_asset/youtube") && !m.group(0).contains("adserver")) {
									urls.add(m.group(0).replaceAll("<img.*" + "src=\"", "").replaceAll("\".*", ""));
									// The src value is taken by stripping everything up to 'src="'
									// and everything after the next quote.
									String[] tmp = urls.get(urls.size() - 1).split("/");
									urlsTmp.add(tmp[tmp.length - 1].split("\\.")[0].replaceAll("-\\d*x\\d*", ""));
								}
							} catch (Exception e) {
							}
						}

						// enleve les images qui ne sont pas les bonnes
						for (int i = 0; i != urls.size(); i++) {
							// Fixed rating-star images and chart URLs are dropped from both lists
							// at the same index. The i-- re-examines the element that shifts into
							// slot i.
							if (urls.get(i).equals("http://www.mobilenews.example/wp-content/plugins/site-star-rating/images/blankstar.png")
									|| urls.get(i).equals("http://www.mobilenews.example/wp-content/plugins/site-star-rating/images/halfstar.png")
									|| urls.get(i).equals("http://www.mobilenews.example/wp-content/plugins/site-star-rating/images/star.png")
									|| urls.get(i).contains("http://chart.apis.google.com/chart")) {
								urls.remove(i);
								urlsTmp.remove(i);
								i--;
							}
						}

						// maj les urls avec les urls réelles
						for (int i = 0; i != c.getCount(); i++) {
							c.moveToPosition(i);
							String[] tmp = c.getString(c.getColumnIndex("url")).split("/");
							if (!tmp[tmp.length - 2].contains("attachment")) {
								// Attachment URLs with fewer than two path segments throw here.
								// The exception is not caught inside this loop.
								String current = tmp[tmp.length - 1].split("\\.")[0].replaceAll("-\\d*x\\d*", "");
								for (int j = 0; j != urlsTmp.size(); j++) {
									try {
										if (current.equals(urlsTmp.get(j))) {
											urls.set(j, c.getString(c.getColumnIndex("url")));
											break;
										}
									} catch (Exception e) {
									}
								}
							}
						}

						urlsTmp.clear();
						// The tapped URL is reduced to a file name to find its gallery index.
						// attachment_id links and "/attachment/<slug>" links are first mapped to a
						// stored URL through the database.
						String[] array = urlBis.split("/");

						if (array[array.length - 1].contains("attachment_id")) {
							Cursor cTmp = ((BaseApplication) getActivity().getApplication()).mDb
									.getAttachmentsRemoteId(Integer.parseInt((array[array.length - 1]).replaceAll(".*=", "")));
							cTmp.moveToFirst();
							array = cTmp.getString(c.getColumnIndex("url")).split("/");
							cTmp.close();
						} else if (array[array.length - 2].equals("attachment")) {
							replace = false;
							try {
								Cursor cTmp = ((BaseApplication) getActivity().getApplication()).mDb.getAttachmentsSlug(array[array.length - 1]
										.replaceAll(".*=", ""));
								cTmp.moveToFirst();
								array = cTmp.getString(c.getColumnIndex("url")).split("/");
								cTmp.close();
							} catch (Exception e) {
								c.close();
								return replace;
							}
						}

						// The size suffix is removed, then the last four characters. For
						// "photo-300x200.jpg" this gives "photo.jpg" and then "photo". The first
						// URL containing that text sets the start index, and the index falls back
						// to 0 when none matches.
						String s = array[array.length - 1].replaceAll("-\\d*x\\d*", "");
						try {
							s = s.substring(0, s.length() - 4);
						} catch (Exception e) {
						}
						int i;
						for (i = 0; i != urls.size(); i++) {
							if (urls.get(i).contains(s)) {
								break;
							}
						}
						if (i == urls.size()) {
							i = 0;
						}
						iArticle.putExtra("current", i);
						iArticle.putStringArrayListExtra("urls", urls);
						c.close();
						startActivity(iArticle);
						replace = true;
					}
				} else {
					// Any other link asks first, then opens the URL in an external VIEW intent. A
					// failed launch shows a link_error toast. Without an activity the WebView
					// loads the link itself.
					if (getActivity() == null) {
						replace = false;
					} else {
						new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.launchBrowser))
								.setPositiveButton(getString(R.string.switchOn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBis));
											startActivity(browserIntent);
										} catch (Exception e) {
											Toast.makeText(getActivity(), R.string.link_error, Toast.LENGTH_SHORT).show();
										}
										dialog.dismiss();
									}
								}).setNegativeButton(getString(R.string.switchOff), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				}
				return replace;
			}
		});
	}

	/** pour le boutton de favoris */
	public int updateFavs() {
		// Toggles the favourite status of the current page's article through the database and
		// returns that method's result. The id must parse as an int.
		return ((BaseApplication) getActivity().getApplication()).mDb.updateFavoriteStatus(Integer.parseInt(ids.get(pager.getCurrentItem())), type);
	}

	/** fonction activé par le boutton de partage */
	public void launchArticleShareIntent(int type) {
		// Shares the current page's article using Tools.shareArticle. Any exception, including a
		// missing activity or unparsable id, is swallowed.
		try {
			if (type == InitArticleJson.TYPE_XPERIENCE)
				startActivity(Tools.shareArticle(getActivity(), Long.parseLong(ids.get(pager.getCurrentItem())), type));
			else
				startActivity(Tools.shareArticle(getActivity(), Long.parseLong(ids.get(pager.getCurrentItem())), type));
		} catch (Exception e) {
		}
	}

	/**
	 * pagerpage is a child index in the pager, not an article position, because instantiateItem
	 * inserts each page at child 0. A missing child gives null and the NullPointerException is
	 * swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void forceWebviewFontSize(int pagerpage) {
		try {
			// Assumes each child still holds an article_webview. Loading and error pages have
			// none, so those also end in the caught exception.
			WebView wv = (WebView) pager.getChildAt(pagerpage).findViewById(R.id.article_webview);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				wv.getSettings().setTextZoom(sizes[currentSize]);
			} else {
				wv.getSettings().setTextSize(WebSettings.TextSize.values()[currentSize]);
			}
		} catch (NullPointerException e) {

		}
	}

	/**
	 * sauvergarde la taille de webview dans un fichier de préférences
	 * partagées, accessible depuis les autres activités
	 */
	private void updatePrefsFontSize() {
		// The file and key match those read in onActivityCreated, so the chosen size survives a
		// restart. commit writes synchronously.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MY_SHARED_PREF", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("CURRENT_SIZE", currentSize);
		editor.commit();
	}

	/**
	 * donne la position de l'article récherché dans le pager selon son id
	 * database <b>retourne l'index de la recherche ou la taille de la liste
	 * si elle ne le trouve pas</b>
	 */
	private int research(String str) {
		// This is a linear search. If the id is absent it returns ids.size(): for ["5","9"] and
		// "7" the result is 2.
		int i;
		for (i = 0; i != ids.size(); i++) {
			if (ids.get(i).equals(str)) {
				break;
			}
		}

		return i;
	}

	/** si frawin != -1, le contenu frawin est chargé aussi */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean loadNewContent(Cursor current, long id, long frawin) {
		// le contenu de l'id donné n'est pas dans la db donc on déclenche le
		// chargement
		if (current == null) {
			// A null cursor always starts a LoadActu task. On HONEYCOMB and later it uses the
			// thread pool so it can run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, id, -1L, frawin);
			} else {
				new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).execute(id, -1L, frawin);
			}
		}
		// la db ne contient pas cet article donc on déclenche le chargement
		else if (current.getCount() != 1) {
			// A cursor with zero rows or several rows also starts a full load with -1 as the
			// second argument.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, id, -1L, frawin);
			} else {
				new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).execute(id, -1L, frawin);
			}

		}
		// cet article est dans la db
		else if (current.getCount() == 1) {
			// With exactly one row, the method returns true only when content is present and, if
			// frawin is above -1, the frawin column is too. Every other path returns false after
			// starting a load.
			current.moveToFirst();
			// s'il y a un contenu, et le contenu frawin si frawin != -1
			if (current.getString(current.getColumnIndex("content")) != null
					&& (frawin <= -1L || current.getString(current.getColumnIndex("frawin")) != null)) {
				// Returning true tells instantiateItem to keep the page as it is, without a
				// loading view.
				return true;
			}
			// s'il n'y a pas de contenu
			else {
				// If the article has no title, the second argument is -1L, otherwise 0L. The call
				// is retried with -1L if execution throws IllegalStateException.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					try {
						new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								id,
								current.getString(current.getColumnIndex("title")) == null ? -1L : 0L, frawin);
					} catch (IllegalStateException e) {
						new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, id, -1L, frawin);
					}
				} else {
					new Connector.LoadActu(((BaseApplication) getActivity().getApplication()).mDb, getActivity(), type).execute(id, -1L, frawin);
				}
			}
		}
		return false;
	}

	/**
	 * Starts a LoadReview that fetches pages 2 and later for the given id. The LoadReview
	 * constructor reads the database and requires an attached activity.
	 */
	public void loadFullReview(long articleId) {
		new LoadReview(articleId, type).execute();
	}

	/** retourne l'id de l'article en cours */
	public Long getCurrentId() {
		// This falls back to the first id, then to 0, when the pager or list is unusable. A
		// missing pager or an unparsable id therefore never escapes as an exception.
		Long l;
		try {
			l = Long.parseLong(ids.get(pager.getCurrentItem()));
		} catch (Exception e) {
			try {
				l = Long.parseLong(ids.get(0));
			} catch (Exception e1) {
				l = 0L;
			}
		}
		return l;
	}

	/** augmente la taille de la webview pour tous les articles */
	public void fontSizeUp() {
		// This is capped at 4, the last index of sizes. Children 0 to 2 are updated because the
		// pager keeps at most three pages with the default offscreen limit of one.
		if (currentSize < 4)
			currentSize++;
		forceWebviewFontSize(0);
		forceWebviewFontSize(1);
		forceWebviewFontSize(2);

		updatePrefsFontSize();
	}

	/** diminue la taille de la webview pour tous les articles */
	public void fontSizeDown() {
		// This is floored at 0 and follows the same steps as fontSizeUp: update the live pages,
		// then save the index.
		if (currentSize > 0)
			currentSize--;
		forceWebviewFontSize(0);
		forceWebviewFontSize(1);
		forceWebviewFontSize(2);

		updatePrefsFontSize();
	}

	/** retourne l'id de cet article */
	public int getCurrentArticleId() {
		// Unlike getCurrentId, there is no fallback here. An unparsable id throws
		// NumberFormatException.
		return Integer.parseInt(ids.get(pager.getCurrentItem()));
	}

	/**
	 * MAJ le fragment lorsque le contenu d'un article vient d'arriver, et
	 * affiche ses commentaires sur tablette
	 */
	public void newContentArrived(long id) {
		// Loads for other ids are ignored, since only the current page is rebuilt. An empty list
		// throws IndexOutOfBoundsException, which is caught.
		try {
			// The rebuild recreates all pages via POSITION_NONE, so neighbouring pages also pick
			// up any new content.
			if (id == Long.parseLong(ids.get(pager.getCurrentItem()))) {
				adapter.notifyDataSetChanged();
				if (Tools.on10InchesTablet(context)) {
					// sur tablette on change les comms
					onArticleChangedListener.showComments(id + "");
				}
			}
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/** permet de recharger le contenu d'un article en cas d'erreur */
	public void useConnectionErrorView(long id) {
		// After the loop, i equals ids.size() when the id is absent. The ids.get(i) below then
		// throws and the method returns without changing anything.
		int i;
		for (i = 0; i != ids.size(); i++) {
			if (ids.get(i).equals("" + id)) {
				break;
			}
		}
		try {
			if (!ids.get(i).equals("" + id))
				return;
		} catch (Exception e) {
			return;
		}
		// Pages are tagged with their id string in instantiateItem, which makes this lookup
		// possible. It finds nothing when the page is not currently built.
		final RelativeLayout rl = (RelativeLayout) pager.findViewWithTag(ids.get(i));
		if (rl != null) {
			rl.removeAllViews();
			View v = LayoutInflater.from(context).inflate(R.layout.no_connection, null);
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			v.setLayoutParams(lp);
			// Tapping the error view shows a loading view and checks the database before loading
			// again.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isAdded())
						return;
					rl.removeAllViews();
					View v1 = LayoutInflater.from(context).inflate(R.layout.loading, null, false);
					((TextView) v1.findViewById(R.id.loadingTxt)).setText(DetailsArticlesFragment.this.getString(R.string.loading));
					v1.setLayoutParams(lp);
					rl.addView(v1);
					DBManager mDb = ((BaseApplication) getActivity().getApplication()).mDb;
					// on verifie que la bdd ne contienne pas le contenu
					// avant de lancer une requete de contenu (on ne sait
					// jamais ^^)
					Cursor c = mDb.getArticleById(id, type, null);

					// When the row exists, the frawin content is requested too if the author is
					// "frawin". A null author or bad published_on_id falls back to a plain full
					// load.
					if (c.getCount() > 0) {
						c.moveToFirst();
						try {
							// on va vérifier si l'author vient de
							// frawin, si oui on va tenter de charger le
							// contenu frawin
							loadNewContent(
									c,
									id,
									c.getString(c.getColumnIndex("author")).equals("frawin") ? Long.parseLong(c.getString(c
											.getColumnIndex("published_on_id"))) : -1);
						} catch (Exception e) {
							loadNewContent(null, id, -1);
						}

					}
					// si on n'a pas de contenu, on est obligé de recharger
					// tout l'article (contenu+auteurs)
					else
						loadNewContent(null, id, -1);
					c.close();
				}
			});
			rl.addView(v);
		}
	}

	/** adaptateur qui gère les pages du pager */
	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * permet de sauvegarder la vue courante
		 */
		public View mCurrentView;

		/**
		 * The page count follows the shared static ids list.
		 */
		@Override
		public int getCount() {
			return ids.size();
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page. The theme,
		 * font and content refreshes rely on this.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Remembers the page the pager currently shows, so onPageScrollStateChanged can check it
		 * for a loading view.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mCurrentView = (View) object;
		}

		/**
		 * The View created on this line is not used. Its only requirement is a non-null activity,
		 * which the inflater on the next line also needs.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			new View(getActivity());
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// on affiche le contenu de l'article
			View v = inflater.inflate(darkTheme ? R.layout.content_article_dark : R.layout.content_article, null, false);

			// Any failure while filling the page leads to a load attempt. A loading view, showing
			// the title when the row exists, is used unless loadNewContent reports the content is
			// complete.
			try {
				fillWebview(v, position);
			} catch (Exception e) {
				try {
					// le contenu de l'id donné n'est pas dans la db donc on
					// déclenche le chargement
					Cursor cursor = DBManager.getArticleById(Long.parseLong(ids.get(position)), type);
					// The query uses the static DBManager method with the fragment's type.
					// moveToFirst on an empty cursor leaves loadNewContent starting a full load.
					cursor.moveToFirst();
					// If this returns true, v remains the partly filled content view from
					// fillWebview.
					if (!loadNewContent(cursor, Long.parseLong(ids.get(position)), -1)) {
						v = inflater.inflate(!darkTheme ? R.layout.loading : R.layout.loading_dark, null, false);
						if (cursor.getCount() > 0)
							((TextView) v.findViewById(R.id.loadingArticleTxt)).setText(Html.fromHtml(cursor.getString(cursor
									.getColumnIndex("title"))));
					}
					cursor.close();
				} catch (NumberFormatException e1) {
				}
			}
			// The id tag lets useConnectionErrorView find this page later with findViewWithTag.
			v.setTag(ids.get(position));

			((ViewPager) container).addView(v, 0);

			return v;
		}

		/**
		 * Pages are removed from the pager's children here. A NumberFormatException from a bad id
		 * leaves v as the unfilled content layout.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Each page object is its own root view, returned from instantiateItem.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returning null saves no adapter state. The current page is kept only through
		 * onSaveInstanceState's "page" int.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Only the idle state does work. It covers content that arrived while the user was still
	 * swiping, when newContentArrived's rebuild may have been missed.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		// If the shown page still has a loadingTxt view and the database now holds non-empty
		// content, the pages are rebuilt. Null content or any other failure is swallowed by the
		// catch.
		case ViewPager.SCROLL_STATE_IDLE: {
			// on cherche un loading. s'il y en a un c'est que l'articles
			// a déjà été chargé mais qu'il s'était lancé avant
			// d'atteindre la fin du scrolling
			try {
				if (adapter.mCurrentView.findViewById(R.id.loadingTxt) != null) {
					DBManager mDb = ((BaseApplication) getActivity().getApplication()).mDb;
					// on vérifie la bdd si le contenu y est désormais
					Cursor c = mDb.getArticleById(Long.parseLong(ids.get(pager.getCurrentItem())), type, new String[] { "content" });
					if (c.getCount() > 0) {
						c.moveToFirst();
						if (c.getString(c.getColumnIndex("content")).length() > 0) {
							adapter.notifyDataSetChanged();
						}
					}
					c.close();

				}
			} catch (Exception e) {
				// si l'article n'est pas chargé ou encours d'affichage, une
				// erreur se produit
			}
			break;
		}
		case ViewPager.SCROLL_STATE_DRAGGING:
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// On phones showing TYPE_ARTICLE, the favourite flag is read on a separate thread. In
		// every other case the comments panel follows the selected page.
		if (!Tools.on10InchesTablet(getActivity()) && type == InitArticleJson.TYPE_ARTICLE) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// on récupère le statut favori de l'article
						DBManager mDb = ((BaseApplication) getActivity().getApplication()).mDb;
						// This uses the pager's current item rather than the position argument.
						// The id must parse as an int.
						final Cursor c = mDb.getFavouriteStatusById(Integer.parseInt(ids.get(pager.getCurrentItem())), type);
						// The cursor is closed on every path: on the UI thread after setFav when
						// there are results, and right here otherwise.
						if (c.getCount() > 0 && DetailsArticlesFragment.this.isAdded()) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										c.moveToFirst();
										((BaseDetailsArticlesActivity) getActivity()).setFav(
												c.getInt(c.getColumnIndex("favori")), false);
									} catch (Exception e) {
									}
									c.close();
								}
							});
						} else {
							c.close();
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} else {
			// On tablets, or for other types, the host loads comments for the newly selected id.
			onArticleChangedListener.showComments(ids.get(position));
		}
		// on trace la vue
		try {
			if (getActivity() != null) {
				((DetailsArticlesActivity) getActivity()).mGaTracker.sendView(getString(R.string.albetec_url1) + "?p="
						+ ids.get(pager.getCurrentItem()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callbacks the host activity provides. showComments receives the article id as a string.
	 */
	public interface OnArticleChanged {
		public void showComments(String articleId);

		public void closeCommentsPanel();
	}

	/**
	 * Tâche qui charge le contenu complet de la review (articleId : l'id de
	 * l'article à charger)
	 */
	private class LoadReview extends AsyncTask<String, Short, Short> {

		/**
		 * Progress values are Shorts. The result compares these ints after Short unboxing, so 0
		 * means success and 1 means failure.
		 */
		private static final int LOAD_OK = 0, LOAD_NOK = 1;
		private long articleId;
		private Cursor cursor;

		/**
		 * Runs on the calling thread and needs an attached activity. The cursor is positioned here
		 * and read later in doInBackground.
		 */
		public LoadReview(long articleId, int type) {
			this.articleId = articleId;
			cursor = ((BaseApplication) getActivity().getApplication()).mDb.getArticleById(articleId, type, null);
			cursor.moveToFirst();
		}

		@Override
		protected Short doInBackground(String... params) {
			// No stored row means nothing to extend, so the task reports failure without any
			// network call.
			if (cursor.getCount() == 0)
				return LOAD_NOK;
			String url = cursor.getString(cursor.getColumnIndex("url"));
			// A stored url is reused. Otherwise the post's url is fetched as JSON from the direct
			// feed, and any failure ends the task with LOAD_NOK.
			if (TextUtils.isEmpty(url)) {
				try {
					url = new JSONObject(Tools.loadRemoteFeed(String.format("http://direct.mobilenews.example/?json=get_post&id=%1s&include=url", articleId)))
							.getJSONObject("post").getString("url");
				} catch (Exception e) {
					e.printStackTrace();
					return LOAD_NOK;
				}
			}
			try {
				// The stored content is treated as page 1. Pages 2 to pageNumber are fetched in
				// order and appended, so pages=3 makes two requests.
				short pageNumber = cursor.getShort(cursor.getColumnIndex("pages"));
				StringBuffer content = new StringBuffer(cursor.getString(cursor.getColumnIndex("content")));

				for (short currentPage = 2; currentPage <= pageNumber; currentPage++) {
					// Each page is requested as url + "/" + n + "?json=1&include=content", and the
					// post's content field is read. One failed page aborts the whole task without
					// saving anything.
					String pageContent = new JSONObject(Tools.loadRemoteFeed(url + "/" + currentPage + "?json=1&include=content")).getJSONObject("post")
							.getString("content");
					// This strips a repeated review header from each extra page. Because ".*" is
					// greedy and does not cross newlines, it removes text on one line from the
					// first matching div to that line's last "</div>".
					pageContent = pageContent.replaceFirst("<div class=\"review.*reviewBody.*</div>", "");
					content.append(pageContent + "<br/>");
					// Progress is reported as (current page, total). With three pages the UI shows
					// "2 / 3" and then "3 / 3".
					publishProgress(currentPage, pageNumber);
				}
				((BaseApplication) getActivity().getApplication()).mDb.updateReview((int) articleId, type, url, content.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return LOAD_NOK;
			}
			return LOAD_OK;
		}

		/**
		 * Runs on the UI thread. Each update cancels the previous Crouton, so only the latest page
		 * count is shown.
		 */
		@Override
		public void onProgressUpdate(Short... result) {
			if (isAdded()) {
				Crouton.cancelAllCroutons();
				Crouton.makeText(getActivity(), "Chargement page " + result[0] + " / " + result[1], Style.INFO).show();
			}
		}

		/**
		 * Clears progress messages, asks the fragment to rebuild if this article is still on
		 * screen, shows an alert on LOAD_NOK, and closes the cursor opened in the constructor.
		 */
		@Override
		public void onPostExecute(Short result) {
			Crouton.cancelAllCroutons();
			// This rebuild runs even after a failure, so a page that showed a loading view is
			// rebuilt from whatever the database holds.
			newContentArrived(articleId);
			if (result == LOAD_NOK)
				if (getActivity() != null)
					Crouton.makeText(getActivity(), "Impossible de charger le contenu", Style.ALERT).show();
			cursor.close();
		}
	}
}
