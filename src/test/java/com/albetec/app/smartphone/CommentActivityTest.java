/*
 * Drives the comments screen end to end. Each test opens an article in the reader, follows its
 * comment menu item and builds CommentActivity from the intent it started. The tests then check
 * the threaded list, replies, new comments, links, Disqus sign-in and log-out, the site's page
 * view, and the error and empty states. Posted comments are checked by reading the thread back
 * from the local server, so the tests rely on posts persisting there between requests. The helpers
 * idle the main looper before looking up dialogs, popups or fragments, so pending fragment
 * transactions and windows have appeared.
 */
package com.albetec.app.smartphone;

import static com.albetec.app.smartphone.DetailsArticlesActivityTest.find;
import static com.albetec.app.smartphone.DetailsArticlesActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View.MeasureSpec;
import com.albetec.app.fragment.CommentsClassicalViewFragment;
import org.robolectric.RuntimeEnvironment;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import com.albetec.app.fragment.CommentsFragment;
import org.robolectric.shadows.ShadowDialog;
import java.net.HttpURLConnection;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.Launch;
import com.albetec.app.R;
import com.albetec.app.database.Comment;
import com.albetec.app.dialog.SendCommentDialog;
import com.albetec.app.tools.customui.treeview.TreeViewList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	@Before
	public void startServer() {
		SiteServer.start();
		// Crouton's queue outlives an activity: a message of an earlier test would hold up the next ones
		Crouton.cancelAllCroutons();
	}

	/** Opens the article in the reader, then its comments from the reader's menu. */
	static CommentActivity openComments(String id) throws Exception {
		// The same id is passed for both of open's arguments; the reader starts CommentActivity
		// for a result, and that captured intent is used to build it.
		DetailsArticlesActivity reader = DetailsArticlesActivityTest.open(id, id);
		shadowOf(reader).clickMenuItem(R.id.comment);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	static TreeViewList list(CommentActivity a) {
		return (TreeViewList) a.findViewById(R.id.listComments);
	}

	static boolean listShown(CommentActivity a) {
		// The list is null-checked first because it may not exist yet; it counts as shown only
		// when visible and with an adapter set.
		return list(a) != null && list(a).getVisibility() == View.VISIBLE && list(a).getAdapter() != null;
	}

	/** Authors of the rows as shown, each indented by two spaces per level. */
	static List<String> rows(CommentActivity a) {
		List<String> rows = new ArrayList<String>();
		// Rows come in adapter order; a top-level comment has level 0 and so gets no prefix.
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			Comment c = (Comment) list(a).getAdapter().getItem(i);
			rows.add("  ".repeat(c.level) + c.author);
		}
		return rows;
	}

	static JSONArray serverComments(String thread) throws Exception {
		// Thread ids are the article id prefixed with "1000" (1219 becomes "10001219"); ascending
		// order puts the newest post last, which the tests read at length() - 1.
		URL url = new URL("http://disqus.com/api/3.0/threads/listPosts.json?api_key=YOUR_DISQUS_CLIENT_ID&thread=" + thread + "&order=asc");
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("response");
		}
	}

	@Test
	public void theCommentsOfTheArticleAreShownAsATree() throws Exception {
		CommentActivity a = openComments("1222");
		assertTrue(waitFor(() -> listShown(a), 10000));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loadingComments).getVisibility());
		assertEquals(4, list(a).getAdapter().getCount());
		List<String> rows = rows(a);
		assertTrue(rows.toString(), rows.indexOf("  Claire") == rows.indexOf("Camille") + 1);

		// the reply is drawn indented under its parent
		ListView lv = list(a);
		View reply = lv.getAdapter().getView(rows.indexOf("  Claire"), null, lv);
		View root = lv.getAdapter().getView(rows.indexOf("Camille"), null, lv);
		assertTrue(reply.findViewById(R.id.treeview_list_item_image_layout).getLayoutParams().width
				> root.findViewById(R.id.treeview_list_item_image_layout).getLayoutParams().width);
		assertEquals("Claire", ((TextView) reply.findViewById(R.id.authorName)).getText().toString());
		assertEquals("Merci pour l'article, très complet !", ((TextView) reply.findViewById(R.id.message)).getText().toString());
	}

	/** The list of the row popup ("Répondre", "Liens") while it shows, from the popup's window. */
	static ListView popup() {
		// The popup is a separate window outside the activity's view tree, so every root view
		// registered with WindowManagerGlobal is searched.
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			ListView lv = find(wm.getRootView(name), ListView.class);
			// Identified by its two items, the first being "Répondre", and by being shown; the
			// window holding another list does not match.
			if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 2
					&& "Répondre".equals(lv.getAdapter().getItem(0)) && lv.isShown())
				return lv;
		}
		return null;
	}

	static void choose(ListView popup, int position) {
		// Idling first lets the popup lay out its rows so getChildAt returns a view; idling after
		// runs whatever the click posted.
		ShadowLooper.idleMainLooper();
		popup.performItemClick(popup.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
	}

	static SendCommentDialog dialog(CommentActivity a) {
		// The dialog is added by a fragment transaction that only commits when the main looper
		// runs.
		ShadowLooper.idleMainLooper();
		return (SendCommentDialog) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	static void type(SendCommentDialog d, int id, String text) {
		((EditText) d.getView().findViewById(id)).setText(text);
	}

	static boolean shows(CommentActivity a, int text) {
		return Launch.shows(a.getWindow().getDecorView(), a.getString(text));
	}

	@Test
	public void aTapOnACommentOffersToAnswerItAndTheAnswerIsPostedUnderIt() throws Exception {
		CommentActivity a = openComments("1219");
		assertTrue(waitFor(() -> listShown(a), 10000));
		int nicolas = rows(a).indexOf("Nicolas");
		ListView lv = list(a);
		// Clicking the row opens the popup; its item 0 is the reply action.
		lv.performItemClick(lv.getChildAt(nicolas), nicolas, nicolas);
		assertNotNull(popup());
		choose(popup(), 0);

		SendCommentDialog d = dialog(a);
		// For a reply, the title is the answer string followed by the parent's author.
		assertEquals(a.getString(R.string.answer) + " Nicolas",
				((TextView) d.getView().findViewById(R.id.titleDialog)).getText().toString());
		type(d, R.id.senderName, "Alice");
		type(d, R.id.senderMail, "alice@example.org");
		type(d, R.id.senderMessage, "Moi aussi");
		d.getView().findViewById(R.id.sendForm).performClick();
		assertTrue(waitFor(() -> shows(a, R.string.messageSent), 10000));

		JSONArray thread = serverComments("10001219");
		JSONObject posted = thread.getJSONObject(thread.length() - 1);
		assertEquals("Alice", posted.getJSONObject("author").getString("name"));
		// The new post must carry the replied-to comment's id as its parent.
		assertEquals("900000007", posted.get("parent").toString());
		// The server returns the message as HTML, so it starts with a paragraph tag.
		assertTrue(posted.getString("message").startsWith("<p>Moi aussi"));
	}

	@Test
	public void aNewCommentIsSentOnlyWithANameAValidMailAndAMessage() throws Exception {
		CommentActivity a = openComments("1218");
		assertTrue(waitFor(() -> listShown(a), 10000));
		// Taken first so that invalid attempts can be shown to post nothing.
		int before = serverComments("10001218").length();
		a.findViewById(R.id.addCommentBloc).performClick();
		SendCommentDialog d = dialog(a);
		assertEquals(a.getString(R.string.new_message), ((TextView) d.getView().findViewById(R.id.titleDialog)).getText().toString());

		// Three invalid sends follow: no name or mail, then a mail without @, then a blank
		// message; each leaves the dialog open.
		type(d, R.id.senderMessage, "Très bon test");
		d.getView().findViewById(R.id.sendForm).performClick();
		type(d, R.id.senderName, "Bob");
		type(d, R.id.senderMail, "bob-at-example.org");
		d.getView().findViewById(R.id.sendForm).performClick();
		type(d, R.id.senderMail, "bob@example.org");
		type(d, R.id.senderMessage, "  ");
		d.getView().findViewById(R.id.sendForm).performClick();
		assertTrue(dialog(a).isAdded());
		assertEquals(before, serverComments("10001218").length());

		type(d, R.id.senderMessage, "Très bon test");
		d.getView().findViewById(R.id.sendForm).performClick();
		// A valid send closes the dialog and posts exactly one comment.
		assertTrue(waitFor(() -> shows(a, R.string.messageSent), 10000));
		assertEquals(null, dialog(a));
		JSONArray thread = serverComments("10001218");
		assertEquals(before + 1, thread.length());
		assertEquals("Bob", thread.getJSONObject(before).getJSONObject("author").getString("name"));
		// The app appends its signature to the raw message it sends.
		assertTrue(thread.getJSONObject(before).getString("raw_message").contains("Envoyé depuis l'application AlbeTec pour smartphone"));

		// the name and mail are kept for the next comment
		a.findViewById(R.id.addCommentBloc).performClick();
		assertEquals("bob@example.org", ((EditText) dialog(a).getView().findViewById(R.id.senderMail)).getText().toString());
	}

	@Test
	public void theLinksOfACommentAreListedAndOpenedInTheBrowser() throws Exception {
		CommentActivity a = openComments("1222");
		assertTrue(waitFor(() -> listShown(a), 10000));
		ListView lv = list(a);
		// Row 0 has no link, so item 1 of the popup must report that no link was found.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		choose(popup(), 1);
		assertTrue(waitFor(() -> shows(a, R.string.no_link), 2000));

		CommentsFragment comments = (CommentsFragment) a.getSupportFragmentManager().findFragmentByTag("comments");
		// Called directly with HTML: the list shows the anchor's text with inner tags stripped,
		// "le test", and a click views its href.
		comments.onLinksClicked("<p>Voir <a href=\"http://www.example.org/test\" rel=\"nofollow\">le <b>test</b></a></p>");
		AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.link), shadowOf(links).getTitle().toString());
		assertEquals("le test", shadowOf(links).getItems()[0].toString());
		shadowOf(links).clickOnItem(0);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/test", browser.getDataString());
	}

	@Test
	public void logInWithDisqusStoresTheTokenThatPostsAndTheSettingsLogOut() throws Exception {
		CommentActivity a = openComments("1217");
		assertTrue(waitFor(() -> listShown(a), 10000));
		a.findViewById(R.id.addCommentBloc).performClick();
		SendCommentDialog d = dialog(a);
		// The connection button opens a dialog fragment tagged "disqus_dialog" that holds a
		// WebView.
		d.getView().findViewById(R.id.disqusConnection).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment disqus = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("disqus_dialog");
		WebView web = find(disqus.getView(), WebView.class);

		// The sign-in service: it answers the authorization page with a redirect that carries a code.
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://disqus.com/api/oauth/2.0/authorize/"));
		// Switched to http so the local server answers the request; redirects are not followed, so
		// the Location header carrying the code can be read.
		HttpURLConnection signIn = (HttpURLConnection) new URL(page.replace("https:", "http:")).openConnection();
		signIn.setInstanceFollowRedirects(false);
		String redirect = signIn.getHeaderField("Location");
		// The client must intercept the redirect, returning true, which starts the exchange of the
		// code for a token.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		EditText name = (EditText) d.getView().findViewById(R.id.senderName);
		// Once signed in, the name field is disabled and filled with the account's username, the
		// token is stored and the mail field is gone.
		assertTrue(waitFor(() -> !name.isEnabled(), 10000));
		assertFalse(prefs.getString(SendCommentDialog.KEY_ACCESS_TOKEN, "").isEmpty());
		assertEquals("lecteur_assidu", prefs.getString(SendCommentDialog.KEY_NAME, null));
		assertEquals("lecteur_assidu", name.getText().toString());
		assertEquals(View.GONE, d.getView().findViewById(R.id.senderMail).getVisibility());

		type(d, R.id.senderMessage, "Connecté");
		d.getView().findViewById(R.id.sendForm).performClick();
		assertTrue(waitFor(() -> shows(a, R.string.messageSent), 10000));
		JSONArray thread = serverComments("10001217");
		// A signed-in post shows the account's display name as author, not the username.
		assertEquals("Lecteur Assidu", thread.getJSONObject(thread.length() - 1).getJSONObject("author").getString("name"));

		// The settings' log-out preference clears the stored token, so the next dialog enables the
		// name field again.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference logOut = settings.findPreference(a.getString(R.string.pref_comments_log_out_key));
		assertTrue(logOut.isEnabled());
		logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
		assertEquals("", prefs.getString(SendCommentDialog.KEY_ACCESS_TOKEN, ""));
		a.findViewById(R.id.addCommentBloc).performClick();
		assertTrue(dialog(a).getView().findViewById(R.id.senderName).isEnabled());
	}

	static WebView classicalPage(CommentActivity a) {
		ShadowLooper.idleMainLooper();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("comments");
		// Null unless the "comments" fragment is the site's page view and is added.
		return f instanceof CommentsClassicalViewFragment && f.isAdded() ? find(f.getView(), WebView.class) : null;
	}

	@Test
	public void withTheOptimizedViewOffTheCommentsShowInTheSitesPage() throws Exception {
		// With the optimized view off, the screen opens on the site's page: the classicalView
		// string followed by the article id.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_comments_optimized_key), false).commit();
		CommentActivity a = openComments("1222");
		WebView page = classicalPage(a);
		assertEquals(a.getString(R.string.classicalView) + "1222", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());

		shadowOf(a).clickMenuItem(R.id.refresh);
		// Refresh reloads the page once instead of fetching comments.
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void whenTheThreadCannotBeFoundTheErrorViewRetriesOrOpensTheSitesPage() throws Exception {
		// The thread for article 1204 cannot be found, so the error view with its retry button
		// replaces the list.
		CommentActivity a = openComments("1204");
		assertTrue(waitFor(() -> a.findViewById(R.id.retryButton) != null && a.findViewById(R.id.retryButton).isShown(), 10000));
		assertFalse(list(a).isShown());

		// Retry shows the loading view and hides the button until the load fails again.
		a.findViewById(R.id.retryButton).performClick();
		assertTrue(a.findViewById(R.id.loadingComments).isShown());
		assertFalse(a.findViewById(R.id.retryButton).isShown());
		assertTrue(waitFor(() -> a.findViewById(R.id.retryButton).isShown(), 10000));

		a.findViewById(R.id.classicalButton).performClick();
		WebView page = classicalPage(a);
		assertEquals(a.getString(R.string.classicalView) + "1204", shadowOf(page).getLastLoadedUrl());
		// the menu's refresh reloads the page shown
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(page).getReloadInvocations());

		// back returns to the comments list
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back removes the page view and returns to the comment list without finishing the
		// activity.
		assertEquals(null, classicalPage(a));
		assertFalse(a.isFinishing());
		assertNotNull(a.findViewById(R.id.listComments));
	}

	@Test
	public void aThreadThatDisqusDoesNotHaveEndsInTheSitesPage() throws Exception {
		DetailsArticlesActivity reader = DetailsArticlesActivityTest.open("1222", "1222");
		shadowOf(reader).clickMenuItem(R.id.comment);
		// what the reader sends for an article whose dsq_thread_id names a thread that Disqus doesn't have
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent.putExtra(CommentActivity.KEY_DISQUS_ID, "999");
		List<Runnable> loads = new ArrayList<Runnable>();
		// The AsyncTask's background work is captured instead of run, so it can run on a real
		// separate thread; reset restores the default executor for later tasks.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		ShadowPausedAsyncTask.reset();
		// the load ends on its own thread, what it hands the main thread waits in its queue
		Thread load = new Thread(() -> loads.forEach(Runnable::run));
		load.start();
		load.join();
		// as on a screen, the window is laid out between the main thread's tasks
		View window = a.getWindow().getDecorView();
		DisplayMetrics screen = a.getResources().getDisplayMetrics();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time, and the window is measured and laid out to the screen size
		// after each, as between frames.
		while (!looper.isIdle()) {
			looper.runOneTask();
			window.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
			window.layout(0, 0, screen.widthPixels, screen.heightPixels);
		}
		// The missing thread must end on the site's page for the article.
		assertEquals(a.getString(R.string.classicalView) + "1222", shadowOf(classicalPage(a)).getLastLoadedUrl());
	}

	@Test
	public void aThreadWithoutCommentsInvitesAFirstOneThatTheRefreshShows() throws Exception {
		String article = null;
		// Takes the first of these articles whose thread is empty on the server, so the test holds
		// whichever of them already have comments.
		for (String id : new String[] { "1220", "1215", "1210", "1205" })
			if (article == null && serverComments("1000" + id).length() == 0)
				article = id;
		CommentActivity a = openComments(article);
		// An empty thread shows the no-comment button instead of the list.
		assertTrue(waitFor(() -> a.findViewById(R.id.noCommentButton) != null && a.findViewById(R.id.noCommentButton).isShown(), 10000));
		assertFalse(list(a).isShown());

		a.findViewById(R.id.noCommentButton).performClick();
		SendCommentDialog d = dialog(a);
		assertEquals(a.getString(R.string.new_message), ((TextView) d.getView().findViewById(R.id.titleDialog)).getText().toString());
		type(d, R.id.senderName, "Chloé");
		type(d, R.id.senderMail, "chloe@example.org");
		type(d, R.id.senderMessage, "Premier !");
		d.getView().findViewById(R.id.sendForm).performClick();
		assertTrue(waitFor(() -> shows(a, R.string.messageSent), 10000));

		shadowOf(a).clickMenuItem(R.id.refresh);
		// After the refresh the list replaces the button and holds the single new comment.
		assertTrue(waitFor(() -> listShown(a) && list(a).getAdapter().getCount() == 1, 10000));
		assertFalse(a.findViewById(R.id.noCommentButton).isShown());
		assertEquals("Chloé", rows(a).get(0));

		// a second refresh within four minutes is refused
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The refused refresh shows its message and leaves the list in place.
		assertTrue(waitFor(() -> shows(a, R.string.comment_refresh_limit), 2000));
		assertTrue(listShown(a));
	}
}
