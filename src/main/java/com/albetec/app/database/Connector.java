package com.albetec.app.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.albetec.app.R;
import com.albetec.app.dialog.DisqusDialog;
import com.albetec.app.tools.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chargement des flux JSON : le site (plugin WordPress "JSON API"), le site partenaire, les blogs,
 * les applications, les offres d'emploi, les vidéos YouTube (GData) et les commentaires Disqus.
 * Toutes les méthodes travaillent hors du thread UI et lèvent une exception en cas d'échec.
 */
public class Connector {

	private static final String TAG = "Connector";

	/** Articles complets, comme DetailsArticlesFragment les charge */
	private static final String URL_DIRECT = "http://direct.mobilenews.example/";
	/** Site partenaire, où les articles de frawin sont publiés en entier */
	private static final String URL_FRAWIN = "http://www.news-site.example/";
	/** Derniers articles des blogs Xperience */
	private static final String URL_XPERIENCE = "http://www.mobilenews.example/blogs/?json=get_network_posts&count=";
	/** L'identifiant Disqus d'un article, tel que le plugin WordPress le donne : "<id> <url>?p=<id>" */
	private static final String URL_DISQUS_IDENT = "http://www.mobilenews.example/?p=";
	private static final String URL_JOBS = "http://www.jobs-partner.example/?json=get_jobs";

	private static final String URL_YOUTUBE_ALL = "http://gdata.youtube.com/feeds/videos?author=albetec&alt=json&orderby=published";
	private static final String URL_YOUTUBE_EVENT = "http://gdata.youtube.com/feeds/api/playlists/PLa1b2c3d4e5f6a7b8?alt=json";
	private static final String URL_YOUTUBE_BRAND = "http://gdata.youtube.com/feeds/api/playlists/PLf9e8d7c6b5a4f3e2?alt=json";

	private static final String URL_DISQUS_API = "http://disqus.com/api/3.0/";
	private static final String URL_DISQUS_ACCESS_TOKEN = "http://disqus.com/api/oauth/2.0/access_token/";
	private static final String DISQUS_API_KEY = "YOUR_DISQUS_CLIENT_ID";
	private static final String DISQUS_API_SECRET = "YOUR_DISQUS_CLIENT_SECRET";
	private static final String DISQUS_FORUM = "albetec";
	private static final String DISQUS_FORUM_FRAWIN = "frawin";

	/** Champs demandés quand seul le contenu manque (le titre reste nécessaire à formatContent) */
	private static final String CONTENT_FIELDS = "title,content,custom_fields";

	public interface OnCommentChangeListener {
		public void onCommentSent();
		public void onCommentNotSent();
		public void onFlagSent();
		public void onFlagNotSent();
	}

	/**
	 * Titres d'une page d'articles. La page 0 et la page 1 donnent la première page. author filtre
	 * un blog Xperience, sinon categoryId (0 = toutes). type choisit le flux (0 actualités,
	 * 1 événement, 4 marque, 5 Xperience) et devient le type des articles rendus.
	 */
	public static ArrayList<InitArticleJson> loadJsonTitre(int page, int count, int categoryId, Context context,
			boolean tablet, int type, String author) throws Exception {
		String url = context.getString(R.string.albetec_url1);
		if (author != null)
			url += "?json=get_author_posts&slug=" + URLEncoder.encode(author.toLowerCase(), "UTF-8");
		else if (categoryId != 0)
			url += "?json=get_category_posts&id=" + categoryId;
		else
			url += "?json=get_recent_posts";
		url += "&count=" + count + "&page=" + (page < 1 ? 1 : page) + postType(type) + "&exclude=content";

		JSONArray posts = new JSONObject(Tools.loadRemoteFeed(url)).getJSONArray("posts");
		ArrayList<InitArticleJson> articles = new ArrayList<InitArticleJson>();
		for (int i = 0; i != posts.length(); i++)
			articles.add(new InitArticleJson(posts.getJSONObject(i), context, type, ""));
		return articles;
	}

	private static String postType(int type) {
		switch (type) {
			case InitArticleJson.TYPE_EVENT:
				return "&post_type=event";
			case InitArticleJson.TYPE_BRAND:
				return "&post_type=brand";
			case InitArticleJson.TYPE_XPERIENCE:
				return "&post_type=xperience";
			default:
				return "";
		}
	}

	public static ArticleJson loadArticleJsonComplet(long id, boolean full, boolean frawin, Context context, int type)
			throws Exception {
		return loadArticleJsonComplet((int) id, 0, "", full, frawin, context, type);
	}

	/**
	 * Un article avec son contenu. full = false ne demande que le titre, le contenu et les champs
	 * personnalisés : date et author servent alors à l'en-tête du contenu. frawin = true lit
	 * l'article id (son published_on_id) sur le site partenaire.
	 */
	public static ArticleJson loadArticleJsonComplet(int rId, long date, String author, boolean full, boolean frawin,
			Context context, int type) throws Exception {
		String url = (frawin ? URL_FRAWIN : URL_DIRECT) + "?json=get_post&id=" + rId
				+ (full ? "" : "&include=" + CONTENT_FIELDS);
		JSONObject post = new JSONObject(Tools.loadRemoteFeed(url)).getJSONObject("post");
		return new ArticleJson(post, date, author, context, type, "");
	}

	public static ArrayList<AlaUne> loadAlaune(int type, Context context) throws Exception {
		JSONArray items = new JSONArray(Tools.loadRemoteFeed(context.getString(R.string.albetec_url1)
				+ "?json=get_alaune&type=" + type));
		ArrayList<AlaUne> alaune = new ArrayList<AlaUne>();
		for (int i = 0; i != items.length(); i++)
			alaune.add(new AlaUne(items.getJSONObject(i), type, context));
		return alaune;
	}

	public static ArrayList<ArticleJson> loadXperience(int count) throws Exception {
		JSONArray items = new JSONArray(Tools.loadRemoteFeed(URL_XPERIENCE + count));
		ArrayList<ArticleJson> articles = new ArrayList<ArticleJson>();
		for (int i = 0; i != items.length(); i++)
			articles.add(new ArticleJson(items.getJSONObject(i)));
		return articles;
	}

	/**
	 * search arrive déjà encodé pour une URL ; les articles le gardent tel quel, c'est la clé sous
	 * laquelle SearchFragment les relit.
	 */
	public static ArrayList<InitArticleJson> loadSearch(String search, int count, Context context, boolean tablet)
			throws Exception {
		JSONArray posts = new JSONObject(Tools.loadRemoteFeed(context.getString(R.string.albetec_url1)
				+ "?json=get_search_results&search=" + search + "&count=" + count + "&exclude=content")).getJSONArray("posts");
		ArrayList<InitArticleJson> articles = new ArrayList<InitArticleJson>();
		for (int i = 0; i != posts.length(); i++)
			articles.add(new InitArticleJson(posts.getJSONObject(i), context, InitArticleJson.TYPE_SEARCH, search));
		return articles;
	}

	public static ArrayList<Job> loadJob(Context context) throws Exception {
		JSONArray items = new JSONArray(Tools.loadRemoteFeed(URL_JOBS));
		ArrayList<Job> jobs = new ArrayList<Job>();
		for (int i = 0; i != items.length(); i++)
			jobs.add(new Job(items.getJSONObject(i)));
		return jobs;
	}

	/** startIndex commence à 1, comme le flux GData */
	public static ArrayList<YoutubeVideo> loadVideos(int startIndex, int count, Context context, boolean highVersion, int type)
			throws Exception {
		String url = type == YoutubeVideo.TYPE_EVENT ? URL_YOUTUBE_EVENT
				: type == YoutubeVideo.TYPE_BRAND ? URL_YOUTUBE_BRAND : URL_YOUTUBE_ALL;
		JSONObject feed = new JSONObject(Tools.loadRemoteFeed(url + "&start-index=" + startIndex + "&max-results=" + count))
				.getJSONObject("feed");
		ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
		// Le flux n'a pas d'"entry" quand la page est vide
		JSONArray entries = feed.optJSONArray("entry");
		for (int i = 0; entries != null && i != entries.length(); i++)
			videos.add(new YoutubeVideo(entries.getJSONObject(i), highVersion, type));
		return videos;
	}

	public static ArrayList<Application> loadApps(int count, Context context) throws Exception {
		JSONArray items = new JSONArray(Tools.loadRemoteFeed(context.getString(R.string.albetec_url1)
				+ "?json=get_apps&count=" + count));
		ArrayList<Application> apps = new ArrayList<Application>();
		for (int i = 0; i != items.length(); i++)
			apps.add(new Application(items.getJSONObject(i)));
		return apps;
	}

	/**
	 * Les commentaires d'un fil Disqus. Si Disqus refuse le fil, la liste ne contient qu'un
	 * Comment d'articleId -2 : les commentaires ne se lisent alors que sur la page du site.
	 */
	public static ArrayList<Comment> loadComments(String disqusId, Context context, boolean frawin) throws Exception {
		JSONObject jso = new JSONObject(Tools.loadRemoteFeed(URL_DISQUS_API + "threads/listPosts.json?api_key=" + DISQUS_API_KEY
				+ "&forum=" + (frawin ? DISQUS_FORUM_FRAWIN : DISQUS_FORUM) + "&thread=" + URLEncoder.encode(disqusId, "UTF-8")
				+ "&limit=100&order=asc"));
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (jso.getInt("code") != 0) {
			Log.w(TAG, "Disqus : " + jso.optString("response"));
			comments.add(new Comment(-2));
			return comments;
		}
		JSONArray posts = jso.getJSONArray("response");
		for (int i = 0; i != posts.length(); i++)
			comments.add(new Comment(posts.getJSONObject(i), context));
		return comments;
	}

	/** Cherche le fil Disqus de l'article par son identifiant ; limit : nombre de fils demandés */
	public static void loadDisqusId(InitArticleJson article, String limit) throws Exception {
		String ident = article.rId + " " + URL_DISQUS_IDENT + article.rId;
		JSONObject jso = new JSONObject(Tools.loadRemoteFeed(URL_DISQUS_API + "threads/list.json?api_key=" + DISQUS_API_KEY
				+ "&forum=" + DISQUS_FORUM + "&thread=" + URLEncoder.encode("ident:" + ident, "UTF-8") + "&limit=" + limit));
		JSONArray threads = jso.getJSONArray("response");
		if (threads.length() > 0)
			article.disqus_id = threads.getJSONObject(0).getString("id");
	}

	/** Échange le code de l'autorisation OAuth contre un jeton (username, access_token, refresh_token) */
	public static JSONObject loadDisqusAccessToken(String code) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("client_id", DISQUS_API_KEY));
		params.add(new BasicNameValuePair("client_secret", DISQUS_API_SECRET));
		params.add(new BasicNameValuePair("redirect_uri", DisqusDialog.CALLBACK_URL));
		params.add(new BasicNameValuePair("code", code));
		return new JSONObject(post(URL_DISQUS_ACCESS_TOKEN, params));
	}

	private static String post(String url, List<NameValuePair> params) throws Exception {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(request);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * Envoie un commentaire. Paramètres : frawin, mail, nom, message, fil Disqus, id du
	 * commentaire auquel on répond (-1 : aucun), jeton Disqus (null : envoi en invité).
	 */
	public static class SendComment extends AsyncTask<String, Void, Boolean> {

		private OnCommentChangeListener listener;

		public SendComment(OnCommentChangeListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("api_key", DISQUS_API_KEY));
				form.add(new BasicNameValuePair("thread", params[4]));
				form.add(new BasicNameValuePair("message", params[3]));
				if (!"-1".equals(params[5]))
					form.add(new BasicNameValuePair("parent", params[5]));
				if (params[6] != null) {
					form.add(new BasicNameValuePair("access_token", params[6]));
				} else {
					form.add(new BasicNameValuePair("author_name", params[2]));
					form.add(new BasicNameValuePair("author_email", params[1]));
				}
				JSONObject jso = new JSONObject(post(URL_DISQUS_API + "posts/create.json", form));
				if (jso.getInt("code") != 0)
					Log.w(TAG, "Disqus : " + jso.optString("response"));
				return jso.getInt("code") == 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			if (sent)
				listener.onCommentSent();
			else
				listener.onCommentNotSent();
		}
	}

	/** Appel d'une URL pour les statistiques du site ; la réponse est ignorée */
	public static class URLSender extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				Tools.loadRemoteFeed(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/** Signale au site l'ouverture d'une application (pname, écran d'origine) */
	public static class ApplicationSender extends AsyncTask<String, Void, Void> {

		private Context context;

		public ApplicationSender(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Tools.loadRemoteFeed(context.getString(R.string.albetec_url1) + "m/" + params[0] + "?from="
						+ URLEncoder.encode(params[1], "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Charge un article et l'enregistre. Paramètres : id, -1 (tout l'article) ou 0 (le contenu
	 * seul), published_on_id chez frawin (-1 : aucun). Puis diffuse ARTICLE_LOADED (id en int) ou
	 * ARTICLE_NOTLOADED (id en long).
	 */
	public static class LoadActu extends AsyncTask<Long, Void, Intent> {

		private DBManager mDb;
		private Activity activity;
		private int type;

		public LoadActu(DBManager mDb, Activity activity, int type) {
			this.mDb = mDb;
			this.activity = activity;
			this.type = type;
		}

		@Override
		protected Intent doInBackground(Long... params) {
			long id = params[0];
			Intent intent = new Intent();
			try {
				Context context = activity.getApplicationContext();
				ArticleJson article;
				if (params[1] == -1L) {
					article = loadArticleJsonComplet(id, true, false, context, type);
				} else {
					// Le titre est déjà là : on reprend la date et l'auteur enregistrés
					Cursor c = DBManager.getArticleById(id, type, new String[] { "date", "author" });
					c.moveToFirst();
					long date = c.getCount() > 0 ? c.getLong(c.getColumnIndex("date")) : 0;
					String author = c.getCount() > 0 && c.getString(c.getColumnIndex("author")) != null
							? c.getString(c.getColumnIndex("author")) : "";
					c.close();
					article = loadArticleJsonComplet((int) id, date, author, false, false, context, type);
				}
				if (params.length > 2 && params[2] > -1L)
					article.contentFrawin = loadArticleJsonComplet(params[2], true, true, context, type).content;

				Cursor stored = mDb.addOrUpdateArticle(article, "articles", type);
				if (stored != null)
					stored.close();
				intent.setAction("com.albetec.app.ARTICLE_LOADED");
				intent.putExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", (int) id);
			} catch (Exception e) {
				e.printStackTrace();
				intent.setAction("com.albetec.app.ARTICLE_NOTLOADED");
				intent.putExtra("com.albetec.app.CONTENU_ARTICLE_LOADED", id);
			}
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			activity.sendBroadcast(intent);
		}
	}
}
