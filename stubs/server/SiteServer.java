/*
 * Stand-in for every server the app calls over http: the WordPress "JSON API" site
 * (www.mobilenews.example, direct.mobilenews.example, its blogs, the partner site
 * www.news-site.example), the front-page, apps, jobs and blog feeds, the Disqus API and OAuth,
 * the YouTube GData feeds, the image hosts and resizing proxies (thumbs.example,
 * images-cache.example, images-cache.news.example, c0.image-cdn.example, images.example,
 * i.ytimg.com), the GCM push server (push.server.example), click pings and feedproxy links.
 * It serves the data file site.json beside it and does the work: paging, category, author and
 * search filters, single posts and their pages, comments listed and created (kept in memory),
 * OAuth codes and tokens, push registrations kept, images scaled from the images/ set.
 *
 * Use (tests and the start command):
 *     SiteServer server = SiteServer.start();   // port 80; returns the running one if it is up
 *     ...
 *     server.stop();                            // only a server this JVM started stops
 * The JVM hosts file stubs/server/hosts (-Djdk.net.hosts.file, in surefire's argLine) maps every
 * host name to this machine. From a Robolectric test, the server still runs once per JVM, in
 * the class loader of the class path, outside the sandboxes. Another JVM of this machine that
 * wants port 80 (another checkout's test run) waits until the JVM that took it exits.
 * What it keeps can be read over http: GET http://push.server.example/cgm/registrations,
 * GET http://www.mobilenews.example/m/?json=get_clicks.
 * Standalone: java -cp <class path with android-all's org.json> server.SiteServer
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SiteServer {

	public static final int PORT = 80;
	private static final String PING = "/__site_server";

	private static SiteServer running;
	private static FileLock portLock;

	/** the same server seen from a Robolectric sandbox: the instance of the class path's copy */
	private final Object delegate;
	private final HttpServer http;
	private final ExecutorService executor;
	private final Site site;

	private SiteServer(Object delegate) {
		this.delegate = delegate;
		this.http = null;
		this.executor = null;
		this.site = null;
	}

	private SiteServer(HttpServer http, ExecutorService executor, Site site) {
		this.delegate = null;
		this.http = http;
		this.executor = executor;
		this.site = site;
	}

	/**
	 * Starts the server on port 80, or returns the one already running in this JVM. When another
	 * process already serves port 80 with this server, returns a handle that does not stop it.
	 */
	public static synchronized SiteServer start() {
		Class<?> main = mainCopy();
		if (main != SiteServer.class) {
			try {
				return new SiteServer(main.getMethod("start").invoke(null));
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		if (running != null)
			return running;
		takePort();
		System.setProperty("java.awt.headless", "true");
		Site site = new Site(dataDir());
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "site-server");
			t.setDaemon(true);
			return t;
		});
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
		} catch (BindException e) {
			executor.shutdown();
			if (answersOnPort())
				return new SiteServer(null, null, null);
			throw new UncheckedIOException("port " + PORT + " is taken by another program", e);
		} catch (IOException e) {
			executor.shutdown();
			throw new UncheckedIOException(e);
		}
		http.createContext("/", site::handle);
		http.setExecutor(executor);
		http.start();
		running = new SiteServer(http, executor, site);
		return running;
	}

	/** Stops the server if this JVM started it; does nothing otherwise. */
	public synchronized void stop() {
		if (delegate != null) {
			try {
				delegate.getClass().getMethod("stop").invoke(delegate);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		synchronized (SiteServer.class) {
			if (http != null && running == this) {
				http.stop(0);
				executor.shutdownNow();
				running = null;
			}
		}
	}

	/** True while a server started by this JVM runs. */
	public static synchronized boolean isRunning() {
		Class<?> main = mainCopy();
		if (main != SiteServer.class) {
			try {
				return (Boolean) main.getMethod("isRunning").invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return running != null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("site server on port " + PORT + ", data from " + dataDir());
		Thread.currentThread().join();
	}

	/**
	 * Test runs of other checkouts on this machine (other JVMs) also want port 80: the first one
	 * keeps it until it exits, the others wait for it here, so that no run answers or stops
	 * another's requests.
	 */
	private static void takePort() {
		if (portLock != null)
			return;
		try {
			FileChannel channel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "albetec-site-server.lock").toPath(),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			long end = System.currentTimeMillis() + 20 * 60 * 1000L;
			boolean told = false;
			while ((portLock = channel.tryLock()) == null && System.currentTimeMillis() < end) {
				if (!told)
					System.err.println("site server: port " + PORT + " is kept by another test run on this machine, waiting for it");
				told = true;
				Thread.sleep(500);
			}
		} catch (IOException | OverlappingFileLockException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Class<?> mainCopy() {
		try {
			return Class.forName(SiteServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return SiteServer.class;
		}
	}

	private static File dataDir() {
		return new File(System.getProperty("site.server.dir", "stubs/server")).getAbsoluteFile();
	}

	private static boolean answersOnPort() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), PORT, PING).openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			return c.getResponseCode() == 200 && "site-server".equals(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------------------------------

	/** The sites, their data and what the server keeps. */
	static final class Site {
		static final String MAIN = "http://www.mobilenews.example";
		static final String PARTNER = "http://www.news-site.example";

		private final File dir;
		private final JSONObject data;
		private final List<JSONObject> posts = new ArrayList<>();
		private final List<JSONObject> partnerPosts = new ArrayList<>();
		private final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
		private final Map<String, JSONObject> authors = new LinkedHashMap<>();
		private final List<JSONObject> threads = new ArrayList<>();
		private final Map<String, JSONObject> codes = new HashMap<>();
		private final Map<String, JSONObject> tokens = new HashMap<>();
		private final List<JSONObject> registrations = new ArrayList<>();
		private final List<JSONObject> clicks = new ArrayList<>();
		private final Map<String, BufferedImage> images = new HashMap<>();
		private long nextCommentId = 900000500L;

		Site(File dir) {
			this.dir = dir;
			try {
				data = new JSONObject(new String(Files.readAllBytes(new File(dir, "site.json").toPath()), StandardCharsets.UTF_8));
				for (JSONObject c : list(data.getJSONArray("categories")))
					categories.put(c.getInt("id"), c);
				for (JSONObject a : list(data.getJSONArray("authors")))
					authors.put(a.getString("slug"), a);
				posts.addAll(list(data.getJSONArray("posts")));
				partnerPosts.addAll(list(data.getJSONArray("partner_posts")));
				Comparator<JSONObject> newestFirst = Comparator.comparing((JSONObject p) -> p.optString("date")).reversed();
				posts.sort(newestFirst);
				partnerPosts.sort(newestFirst);
				threads.addAll(list(data.getJSONObject("disqus").getJSONArray("threads")));
			} catch (IOException e) {
				throw new UncheckedIOException("cannot read " + new File(dir, "site.json"), e);
			} catch (JSONException e) {
				throw new IllegalStateException("bad " + new File(dir, "site.json") + ": " + e.getMessage(), e);
			}
		}

		void handle(HttpExchange ex) throws IOException {
			Response r;
			try {
				r = route(new Request(ex));
			} catch (Exception e) {
				e.printStackTrace();
				r = Response.text(500, "text/plain", "error: " + e);
			}
			if (r.location != null)
				ex.getResponseHeaders().set("Location", r.location);
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body);
			}
		}

		private Response route(Request q) throws Exception {
			if (q.path.equals(PING))
				return Response.text(200, "text/plain", "site-server");
			switch (q.host) {
				case "www.mobilenews.example":
				case "mobilenews.example":
				case "direct.mobilenews.example":
					return mainSite(q);
				case "www.news-site.example":
					return partnerSite(q);
				case "partnerblog.example":
				case "www.jobs-partner.example":
					if ("get_jobs".equals(q.param("json")))
						return jobs(q);
					return html(200, q.host, "<p>" + esc(q.host) + "</p>");
				case "www.site.example":
					return html(200, "Autorisation", "<p>Autorisation : " + esc(q.param("code")) + "</p>");
				case "thumbs.example":
				case "images-cache.example":
				case "images-cache.news.example":
					return resized(q.param("src"), q.param("w"), q.param("h"));
				case "c0.image-cdn.example":
					return cdn(q);
				case "images.example":
					return image(q.url(), null, null);
				case "i.ytimg.com":
					return videoThumbnail(q);
				case "gdata.youtube.com":
					return videos(q);
				case "disqus.com":
					return disqus(q);
				case "push.server.example":
					return push(q);
				case "feedproxy.google.com":
					return feedproxy(q);
				default:
					return Response.text(404, "text/plain", "unknown host " + q.host);
			}
		}

		// ---------------------------------------------------------------- WordPress JSON API

		private Response mainSite(Request q) throws JSONException {
			String json = q.param("json");
			if (q.path.startsWith("/wp-content/"))
				return image(q.url(), null, null);
			if (q.path.startsWith("/m/"))
				return click(q);
			if (q.path.startsWith("/blogs") && "get_network_posts".equals(json))
				return networkPosts(q);
			if (q.param("comments_popup") != null)
				return commentsPage(q.param("comments_popup"));
			if (json != null && !json.equals("1") && (q.path.equals("/") || q.path.isEmpty())) {
				switch (json) {
					case "get_recent_posts":
					case "get_category_posts":
					case "get_author_posts":
					case "get_search_results":
						return postList(q, json);
					case "get_post":
						return singlePost(posts, q);
					case "get_alaune":
						return alaune(q);
					case "get_apps":
						return apps(q);
					default:
						return jsonError(404, "Unknown method '" + json + "'.");
				}
			}
			if (q.param("p") != null) {
				JSONObject p = byId(posts, q.param("p"));
				if (p == null)
					return html(404, "Introuvable", "<p>Page introuvable.</p>");
				return json != null ? postPage(q, p, 1) : postHtml(p, 1);
			}
			if (q.path.startsWith("/forum"))
				return html(200, "Forum", "<h1>Forum</h1><ul><li>Vos smartphones</li><li>Vos tablettes</li><li>Applications</li></ul>");
			if (q.path.equals("/") || q.path.isEmpty())
				return html(200, "Accueil", recentHtml());
			return permalink(q, posts);
		}

		private Response partnerSite(Request q) throws JSONException {
			String json = q.param("json");
			if (q.path.startsWith("/wp-content/"))
				return image(q.url(), null, null);
			// Only get_post and get_recent_posts are answered on this site. Any other json method
			// falls through to permalink and gets a 404, although the same plugin answers
			// category, author and search methods on any site.
			if ("get_post".equals(json))
				return singlePost(partnerPosts, q);
			if ("get_recent_posts".equals(json))
				return postList(q, json);
			if (q.param("p") != null) {
				JSONObject p = byId(partnerPosts, q.param("p"));
				return p == null ? html(404, "Introuvable", "") : postHtml(p, 1);
			}
			return permalink(q, partnerPosts);
		}

		/** A post's permalink, or its page p: <url>/<p>; JSON with ?json=1. */
		private Response permalink(Request q, List<JSONObject> in) throws JSONException {
			String path = q.path.endsWith("/") ? q.path.substring(0, q.path.length() - 1) : q.path;
			int page = 1;
			Matcher m = Pattern.compile("^(.*)/(\\d+)$").matcher(path);
			JSONObject p = byPath(in, path);
			if (p == null && m.matches()) {
				p = byPath(in, m.group(1));
				page = Integer.parseInt(m.group(2));
			}
			if (p == null)
				return q.param("json") != null ? jsonError(404, "Not found.") : html(404, "Introuvable", "<p>Page introuvable.</p>");
			if (page < 1 || page > pageCount(p))
				return q.param("json") != null ? jsonError(404, "Not found.") : html(404, "Introuvable", "<p>Page introuvable.</p>");
			return q.param("json") != null ? postPage(q, p, page) : postHtml(p, page);
		}

		private Response postPage(Request q, JSONObject p, int page) throws JSONException {
			JSONObject out = fields(postJson(p, page), q);
			return json(200, new JSONObject().put("status", "ok").put("post", out));
		}

		private Response singlePost(List<JSONObject> in, Request q) throws JSONException {
			String id = q.param("id") != null ? q.param("id") : q.param("post_id");
			JSONObject p = id != null ? byId(in, id) : null;
			if (p == null && q.param("slug") != null)
				for (JSONObject c : in)
					if (c.getString("slug").equals(q.param("slug")))
						p = c;
			if (p == null)
				return jsonError(404, "Not found.");
			return postPage(q, p, 1);
		}

		private Response postList(Request q, String method) throws JSONException {
			int count = intParam(q, "count", 10);
			int page = Math.max(1, intParam(q, "page", 1));
			String type = q.param("post_type") != null ? q.param("post_type") : "post";
			List<JSONObject> source = q.host.equals("www.news-site.example") ? partnerPosts : posts;
			JSONObject head = new JSONObject().put("status", "ok");
			List<JSONObject> found = new ArrayList<>();
			if (method.equals("get_category_posts")) {
				JSONObject cat = null;
				String slug = q.param("slug") != null ? q.param("slug") : q.param("category_slug");
				for (JSONObject c : categories.values())
					if (String.valueOf(c.getInt("id")).equals(q.param("id")) || String.valueOf(c.getInt("id")).equals(q.param("category_id"))
							|| c.getString("slug").equals(slug))
						cat = c;
				if (cat == null)
					return jsonError(404, "Not found.");
				head.put("category", categoryJson(cat));
				for (JSONObject p : source)
					if (p.getString("type").equals(type) && contains(p.getJSONArray("categories"), cat.getInt("id")))
						found.add(p);
			} else if (method.equals("get_author_posts")) {
				JSONObject author = null;
				String slug = q.param("slug") != null ? q.param("slug") : q.param("author_slug");
				for (JSONObject a : authors.values())
					if (a.getString("slug").equalsIgnoreCase(String.valueOf(slug)) || String.valueOf(a.getInt("id")).equals(q.param("id")))
						author = a;
				if (author == null)
					return jsonError(404, "Not found.");
				head.put("author", authorJson(author));
				for (JSONObject p : source)
					if (p.getString("type").equals(type) && p.getString("author").equals(author.getString("slug")))
						found.add(p);
			} else if (method.equals("get_search_results")) {
				String search = q.param("search");
				if (search == null)
					return jsonError(400, "Include 'search' var in your request.");
				String[] words = fold(search).trim().split("\\s+");
				for (JSONObject p : source) {
					if (!p.getString("type").equals(type))
						continue;
					String text = fold(p.getString("title") + " " + p.optString("excerpt") + " " + p.optString("content").replaceAll("<[^>]*>", " "));
					boolean all = true;
					for (String w : words)
						all &= text.contains(w);
					if (all)
						found.add(p);
				}
			} else {
				for (JSONObject p : source)
					if (p.getString("type").equals(type))
						found.add(p);
			}
			JSONArray out = new JSONArray();
			for (int i = (page - 1) * count; i < found.size() && i < page * count; i++)
				out.put(fields(postJson(found.get(i), 1), q));
			head.put("count", out.length());
			head.put("count_total", found.size());
			head.put("pages", count == 0 ? 0 : (found.size() + count - 1) / count);
			head.put("posts", out);
			return json(200, head);
		}

		/** The blogs' latest posts, as the network feed of the blogs site gives them. */
		private Response networkPosts(Request q) throws JSONException {
			int count = intParam(q, "count", 10);
			JSONArray out = new JSONArray();
			for (JSONObject p : posts) {
				if (!p.getString("type").equals("xperience") || out.length() == count)
					continue;
				out.put(new JSONObject()
						.put("post_id", p.getInt("id"))
						.put("post_date", p.getString("date"))
						.put("blog_name", authors.get(p.getString("author")).getString("name"))
						.put("post_url", p.getString("url"))
						.put("thumbnail", thumbnailOf(p))
						.put("post_title", p.getString("title"))
						.put("post_excerpt", p.optString("excerpt"))
						.put("comment_count", commentCount(p)));
			}
			return json(200, out);
		}

		private Response alaune(Request q) throws JSONException {
			JSONArray items = data.getJSONObject("alaune").optJSONArray(q.param("type") == null ? "0" : q.param("type"));
			return json(200, items == null ? new JSONArray() : items);
		}

		private Response apps(Request q) throws JSONException {
			List<JSONObject> apps = list(data.getJSONArray("apps"));
			apps.sort(Comparator.comparing((JSONObject a) -> a.optString("pub_date")).reversed());
			int count = intParam(q, "count", apps.size());
			return json(200, new JSONArray(apps.subList(0, Math.min(count, apps.size()))));
		}

		private Response jobs(Request q) throws JSONException {
			List<JSONObject> jobs = list(data.getJSONArray("jobs"));
			int count = intParam(q, "count", jobs.size());
			return json(200, new JSONArray(jobs.subList(0, Math.min(count, jobs.size()))));
		}

		private Response click(Request q) throws JSONException {
			if ("get_clicks".equals(q.param("json"))) {
				synchronized (clicks) {
					return json(200, new JSONArray(clicks));
				}
			}
			String pname = q.path.substring(3).replaceAll("/.*", "");
			if (pname.isEmpty())
				return html(404, "Introuvable", "");
			synchronized (clicks) {
				clicks.add(new JSONObject().put("pname", pname).put("from", q.param("from") == null ? JSONObject.NULL : q.param("from"))
						.put("date", now("yyyy-MM-dd HH:mm:ss")));
			}
			return html(200, pname, "<p>Ouverture de <a href=\"market://details?id=" + esc(pname) + "\">" + esc(pname) + "</a></p>");
		}

		private JSONObject postJson(JSONObject p, int page) throws JSONException {
			JSONObject a = authors.get(p.getString("author"));
			JSONObject out = new JSONObject();
			out.put("id", p.getInt("id"));
			out.put("type", p.getString("type"));
			out.put("slug", p.getString("slug"));
			out.put("url", p.getString("url"));
			out.put("status", "publish");
			out.put("title", p.getString("title"));
			out.put("title_plain", p.getString("title"));
			out.put("content", page == 1 ? p.optString("content") : p.getJSONArray("pages").getString(page - 2));
			out.put("excerpt", p.optString("excerpt"));
			out.put("date", p.getString("date"));
			// modified always repeats date, tags and comments are always empty arrays, and
			// comment_status is always open. The WordPress JSON API plugin gives the post's own
			// modification time, tags and WordPress comments. Here comment_count counts the Disqus
			// thread found by threadOf instead.
			out.put("modified", p.getString("date"));
			JSONArray cats = new JSONArray();
			for (int id : ints(p.getJSONArray("categories")))
				cats.put(categoryJson(categories.get(id)));
			out.put("categories", cats);
			out.put("tags", new JSONArray());
			out.put("author", authorJson(a));
			out.put("comments", new JSONArray());
			JSONArray atts = new JSONArray();
			JSONArray list = p.optJSONArray("attachments");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject at = list.getJSONObject(i);
				String url = at.getString("url");
				// Each attachment is described as image/png, with its slug as title and an empty
				// caption and description. Only "full" reports the file's real pixel size. The
				// thumbnail and medium sizes are always square: an 800 x 600 file gets medium 300
				// x 300 at a "-300x300" URL, whereas WordPress keeps the aspect ratio for medium
				// (300 x 225).
				atts.put(new JSONObject()
						.put("id", at.getInt("id"))
						.put("url", url)
						.put("slug", at.getString("slug"))
						.put("title", at.getString("slug"))
						.put("description", "")
						.put("caption", "")
						.put("parent", p.getInt("id"))
						.put("mime_type", "image/png")
						.put("images", new JSONObject()
								.put("full", size(url, 0))
								.put("thumbnail", size(url, 150))
								.put("medium", size(url, 300))));
			}
			out.put("attachments", atts);
			out.put("comment_count", commentCount(p));
			out.put("comment_status", "open");
			String thumb = thumbnailOf(p);
			if (thumb != null)
				out.put("thumbnail", thumb);
			JSONObject custom = p.optJSONObject("custom_fields");
			out.put("custom_fields", custom == null ? new JSONObject() : custom);
			return out;
		}

		private JSONObject size(String url, int side) throws JSONException {
			BufferedImage img = imageFor(url);
			int w = img == null ? 0 : img.getWidth(), h = img == null ? 0 : img.getHeight();
			if (side == 0)
				return new JSONObject().put("url", url).put("width", w).put("height", h);
			return new JSONObject().put("url", url.replaceFirst("(\\.[a-zA-Z]+)$", "-" + side + "x" + side + "$1")).put("width", side).put("height", side);
		}

		/** The featured image's thumbnail size, as WordPress names it. */
		private String thumbnailOf(JSONObject p) throws JSONException {
			if (p.has("thumbnail"))
				return p.getString("thumbnail");
			JSONArray list = p.optJSONArray("attachments");
			if (list == null || list.length() == 0)
				return null;
			return list.getJSONObject(0).getString("url").replaceFirst("(\\.[a-zA-Z]+)$", "-150x150$1");
		}

		private JSONObject categoryJson(JSONObject c) throws JSONException {
			int n = 0;
			for (JSONObject p : posts)
				if (contains(p.getJSONArray("categories"), c.getInt("id")))
					n++;
			return new JSONObject().put("id", c.getInt("id")).put("slug", c.getString("slug")).put("title", c.getString("title"))
					.put("description", "").put("parent", 0).put("post_count", n);
		}

		private JSONObject authorJson(JSONObject a) throws JSONException {
			return new JSONObject().put("id", a.getInt("id")).put("slug", a.getString("slug")).put("name", a.getString("name"))
					.put("first_name", a.getString("name")).put("last_name", "").put("nickname", a.getString("slug"))
					.put("url", "").put("description", a.optString("description"));
		}

		/** include= keeps only the fields named (and id), exclude= drops them. */
		private JSONObject fields(JSONObject post, Request q) throws JSONException {
			if (q.param("include") != null) {
				JSONObject kept = new JSONObject().put("id", post.get("id"));
				for (String f : q.param("include").split(","))
					if (post.has(f.trim()))
						kept.put(f.trim(), post.get(f.trim()));
				post = kept;
			}
			if (q.param("exclude") != null)
				for (String f : q.param("exclude").split(","))
					post.remove(f.trim());
			return post;
		}

		private int pageCount(JSONObject p) {
			JSONArray pages = p.optJSONArray("pages");
			return 1 + (pages == null ? 0 : pages.length());
		}

		private Response postHtml(JSONObject p, int page) throws JSONException {
			String content = page == 1 ? p.optString("content") : p.getJSONArray("pages").getString(page - 2);
			return html(200, p.getString("title"), "<h1>" + p.getString("title") + "</h1><p class=\"date\">"
					+ esc(authors.get(p.getString("author")).getString("name")) + " - " + esc(p.getString("date")) + "</p>" + content);
		}

		private String recentHtml() throws JSONException {
			StringBuilder sb = new StringBuilder("<ul>");
			for (int i = 0; i < posts.size() && i < 10; i++)
				sb.append("<li><a href=\"").append(esc(posts.get(i).getString("url"))).append("\">").append(posts.get(i).getString("title")).append("</a></li>");
			return sb.append("</ul>").toString();
		}

		// ---------------------------------------------------------------- Disqus

		private Response disqus(Request q) throws JSONException {
			JSONObject conf = data.getJSONObject("disqus");
			String path = q.path.endsWith("/") ? q.path : q.path + "/";
			if (path.equals("/api/oauth/2.0/authorize/")) {
				if (!conf.getString("api_key").equals(q.param("client_id")) || q.param("redirect_uri") == null)
					return json(400, new JSONObject().put("error", "invalid_request"));
				String code = UUID.randomUUID().toString().replace("-", "");
				synchronized (codes) {
					codes.put(code, conf.getJSONArray("users").getJSONObject(0));
				}
				// The authorize step grants at once. It redirects straight to redirect_uri with a
				// new code tied to the first user in the data file, and it checks neither
				// response_type nor scope. Disqus's OAuth authorize instead shows a page where the
				// user signs in and allows the app before any code is issued.
				return Response.redirect(q.param("redirect_uri") + (q.param("redirect_uri").contains("?") ? "&" : "?") + "code=" + code);
			}
			if (path.equals("/api/oauth/2.0/access_token/")) {
				JSONObject user;
				synchronized (codes) {
					user = codes.remove(String.valueOf(q.param("code")));
				}
				if (!q.method.equals("POST") || !"authorization_code".equals(q.param("grant_type"))
						|| !conf.getString("api_key").equals(q.param("client_id")) || !conf.getString("api_secret").equals(q.param("client_secret")))
					return json(400, new JSONObject().put("error", "invalid_client"));
				if (user == null)
					return json(400, new JSONObject().put("error", "invalid_grant"));
				String token = UUID.randomUUID().toString().replace("-", "");
				synchronized (tokens) {
					tokens.put(token, user);
				}
				// expires_in is a fixed value, and tokens kept here never expire. The
				// refresh_token is a random string that is never stored, and any grant_type other
				// than authorization_code is refused, so it cannot be redeemed. Disqus, by
				// contrast, accepts grant_type=refresh_token.
				return json(200, new JSONObject().put("access_token", token).put("expires_in", 2592000).put("token_type", "Bearer")
						.put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("scope", "read,write")
						.put("username", user.getString("username")).put("user_id", user.getInt("id")));
			}
			if (!conf.getString("api_key").equals(q.param("api_key")))
				return disqusError(5, "Invalid API key");
			if (path.equals("/api/3.0/threads/list.json/") || path.equals("/api/3.0/threads/details.json/")) {
				List<JSONObject> found = new ArrayList<>();
				String t = q.param("thread");
				synchronized (threads) {
					for (JSONObject th : threads)
						if ((q.param("forum") == null || th.getString("forum").equals(q.param("forum"))) && (t == null || threadMatches(th, t)))
							found.add(th);
				}
				if (path.contains("details")) {
					return found.isEmpty() ? disqusError(2, "Invalid argument, 'thread': Unable to find thread '" + t + "'")
							: json(200, new JSONObject().put("code", 0).put("response", threadJson(found.get(0))));
				}
				int limit = intParam(q, "limit", 25);
				JSONArray out = new JSONArray();
				for (int i = 0; i < found.size() && i < limit; i++)
					out.put(threadJson(found.get(i)));
				return json(200, new JSONObject().put("code", 0).put("cursor", cursor()).put("response", out));
			}
			if (path.equals("/api/3.0/threads/listPosts.json/")) {
				JSONObject th = thread(q.param("thread"));
				if (th == null)
					return disqusError(2, "Invalid argument, 'thread': Unable to find thread '" + q.param("thread") + "'");
				int limit = Math.min(100, intParam(q, "limit", 25));
				List<JSONObject> list;
				synchronized (threads) {
					list = list(th.getJSONArray("posts"));
				}
				list.sort(Comparator.comparing((JSONObject c) -> c.optString("createdAt")));
				if (!"asc".equals(q.param("order")))
					java.util.Collections.reverse(list);
				JSONArray out = new JSONArray();
				for (int i = 0; i < list.size() && i < limit; i++)
					out.put(postOut(list.get(i), th));
				return json(200, new JSONObject().put("code", 0).put("cursor", cursor()).put("response", out));
			}
			if (path.equals("/api/3.0/posts/create.json/")) {
				if (!q.method.equals("POST"))
					return disqusError(13, "You must use POST for this method");
				JSONObject th = thread(q.param("thread"));
				if (th == null)
					return disqusError(2, "Invalid argument, 'thread': Unable to find thread '" + q.param("thread") + "'");
				String message = q.param("message");
				if (message == null || message.trim().isEmpty())
					return disqusError(2, "Invalid argument, 'message': This field is required.");
				JSONObject author;
				if (q.param("access_token") != null) {
					synchronized (tokens) {
						author = tokens.get(q.param("access_token"));
					}
					if (author == null)
						return disqusError(5, "Invalid access token");
					author = new JSONObject().put("name", author.getString("name")).put("username", author.getString("username"))
							.put("avatar", author.getString("avatar"));
				} else {
					if (q.param("author_name") == null || q.param("author_email") == null || !q.param("author_email").contains("@"))
						return disqusError(12, "This application cannot create posts on the chosen forum");
					author = new JSONObject().put("name", q.param("author_name")).put("email", q.param("author_email"))
							.put("avatar", conf.getString("guest_avatar"));
				}
				JSONObject post;
				synchronized (threads) {
					Object parent = JSONObject.NULL;
					if (q.param("parent") != null) {
						for (JSONObject c : list(th.getJSONArray("posts")))
							if (c.getString("id").equals(q.param("parent")))
								parent = Long.parseLong(q.param("parent"));
						if (parent == JSONObject.NULL)
							return disqusError(2, "Invalid argument, 'parent': Unable to find post '" + q.param("parent") + "'");
					}
					// A created comment becomes visible at once: postOut always reports isApproved
					// true and isDeleted false. It lives only in this JVM's memory, appended to
					// the thread loaded from the data file, so a restart loses it. Disqus stores
					// comments and may hold them for moderation.
					post = new JSONObject().put("id", String.valueOf(nextCommentId++)).put("author", author)
							.put("message", "<p>" + esc(message).replace("\n\n", "</p><p>").replace("\n", "<br>") + "</p>")
							.put("createdAt", now("yyyy-MM-dd'T'HH:mm:ss")).put("parent", parent);
					th.getJSONArray("posts").put(post);
				}
				return json(200, new JSONObject().put("code", 0).put("response", postOut(post, th)));
			}
			return disqusError(1, "Endpoint not valid");
		}

		private JSONObject cursor() throws JSONException {
			// Every list gets a cursor that says there is nothing before or after, and no cursor
			// parameter is read. A list therefore ends at its limit, for example 25 items by
			// default. Disqus returns a next cursor with hasNext true when more items remain.
			return new JSONObject().put("prev", JSONObject.NULL).put("hasNext", false).put("next", JSONObject.NULL).put("hasPrev", false).put("more", false);
		}

		private boolean threadMatches(JSONObject th, String t) throws JSONException {
			if (t.startsWith("ident:")) {
				for (String id : strings(th.getJSONArray("identifiers")))
					if (id.equals(t.substring(6)))
						return true;
				return false;
			}
			if (t.startsWith("link:"))
				return th.getString("link").equals(t.substring(5));
			return th.getString("id").equals(t);
		}

		private JSONObject thread(String t) throws JSONException {
			if (t == null)
				return null;
			synchronized (threads) {
				for (JSONObject th : threads)
					if (threadMatches(th, t))
						return th;
			}
			return null;
		}

		private JSONObject threadJson(JSONObject th) throws JSONException {
			return new JSONObject().put("id", th.getString("id")).put("forum", th.getString("forum")).put("identifiers", th.getJSONArray("identifiers"))
					.put("link", th.getString("link")).put("title", th.getString("title")).put("posts", th.getJSONArray("posts").length())
					.put("isClosed", false);
		}

		private JSONObject postOut(JSONObject c, JSONObject th) throws JSONException {
			JSONObject a = c.getJSONObject("author");
			// raw_message is the stored HTML with its tags removed, so text escaped on creation
			// stays escaped. For example, "a & b" is kept as "<p>a &amp; b</p>" and comes back as
			// "a &amp; b". Disqus gives the text as it was posted.
			return new JSONObject().put("id", c.getString("id")).put("thread", th.getString("id")).put("forum", th.getString("forum"))
					.put("message", c.getString("message")).put("raw_message", c.getString("message").replaceAll("<[^>]*>", ""))
					.put("createdAt", c.getString("createdAt")).put("parent", c.opt("parent") == null ? JSONObject.NULL : c.get("parent"))
					.put("isApproved", true).put("isDeleted", false)
					.put("author", new JSONObject().put("name", a.getString("name")).put("username", a.optString("username", a.getString("name")))
							.put("isAnonymous", !a.has("username"))
							.put("avatar", new JSONObject().put("cache", a.getString("avatar")).put("permalink", "http:" + a.getString("avatar"))));
		}

		private Response disqusError(int code, String message) throws JSONException {
			return json(code == 5 ? 401 : 400, new JSONObject().put("code", code).put("response", message));
		}

		/** the thread of a post: its dsq_thread_id, else the identifier the Disqus plugin gives it */
		private JSONObject threadOf(JSONObject p) throws JSONException {
			JSONObject custom = p.optJSONObject("custom_fields");
			JSONArray id = custom == null ? null : custom.optJSONArray("dsq_thread_id");
			JSONObject th = id != null ? thread(id.getString(0)) : null;
			return th != null ? th : thread("link:" + p.getString("url"));
		}

		private int commentCount(JSONObject p) throws JSONException {
			JSONObject th = threadOf(p);
			synchronized (threads) {
				return th == null ? 0 : th.getJSONArray("posts").length();
			}
		}

		/** the comments of a post as the site's own page shows them */
		private Response commentsPage(String id) throws JSONException {
			JSONObject p = byId(posts, id);
			if (p == null)
				return html(404, "Introuvable", "<p>Article introuvable.</p>");
			JSONObject th = threadOf(p);
			StringBuilder sb = new StringBuilder("<h1>Commentaires : " + p.getString("title") + "</h1><ol class=\"commentlist\">");
			if (th != null) {
				synchronized (threads) {
					for (JSONObject c : list(th.getJSONArray("posts")))
						sb.append("<li><cite>").append(esc(c.getJSONObject("author").getString("name"))).append("</cite> <span>")
								.append(esc(c.getString("createdAt"))).append("</span>").append(c.getString("message")).append("</li>");
				}
			}
			return html(200, "Commentaires", sb.append("</ol>").toString());
		}

		// ---------------------------------------------------------------- YouTube GData

		private Response videos(Request q) throws JSONException {
			JSONObject conf = data.getJSONObject("videos");
			List<JSONObject> all = list(conf.getJSONArray("uploads"));
			all.sort(Comparator.comparing((JSONObject v) -> v.optString("published")).reversed());
			List<JSONObject> entries = new ArrayList<>();
			String playlist = null;
			if (q.path.equals("/feeds/videos") || q.path.equals("/feeds/videos/")) {
				if (!conf.getString("channel").equals(q.param("author")))
					return Response.text(400, "text/plain", "Invalid value for author parameter: " + q.param("author"));
				entries.addAll(all);
			} else if (q.path.startsWith("/feeds/api/playlists/")) {
				playlist = q.path.substring("/feeds/api/playlists/".length());
				JSONArray ids = conf.getJSONObject("playlists").optJSONArray(playlist);
				if (ids == null)
					return Response.text(404, "text/plain", "Playlist not found");
				for (String id : strings(ids))
					for (JSONObject v : all)
						if (v.getString("id").equals(id))
							entries.add(v);
			} else {
				return Response.text(404, "text/plain", "Not found");
			}
			int start = Math.max(1, intParam(q, "start-index", 1));
			int max = Math.min(50, intParam(q, "max-results", 25));
			JSONObject feed = new JSONObject()
					.put("title", new JSONObject().put("$t", playlist == null ? "Uploads by " + conf.getString("channel") : playlist))
					.put("openSearch$totalResults", new JSONObject().put("$t", entries.size()))
					.put("openSearch$startIndex", new JSONObject().put("$t", start))
					.put("openSearch$itemsPerPage", new JSONObject().put("$t", max));
			JSONArray out = new JSONArray();
			for (int i = start - 1; i < entries.size() && i < start - 1 + max; i++) {
				JSONObject v = entries.get(i);
				String id = v.getString("id");
				JSONArray thumbs = new JSONArray();
				int[][] sizes = { { 480, 360 }, { 120, 90 }, { 120, 90 }, { 120, 90 } };
				for (int n = 0; n < sizes.length; n++)
					thumbs.put(new JSONObject().put("url", "http://i.ytimg.com/vi/" + id + "/" + n + ".jpg").put("width", sizes[n][0])
							.put("height", sizes[n][1]).put("time", "00:00:0" + n));
				out.put(new JSONObject()
						.put("id", new JSONObject().put("$t", playlist == null ? "http://gdata.youtube.com/feeds/videos/" + id
								: "http://gdata.youtube.com/feeds/api/playlists/" + playlist + "/PL" + id))
						.put("published", new JSONObject().put("$t", v.getString("published")))
						.put("title", new JSONObject().put("$t", v.getString("title")).put("type", "text"))
						.put("content", new JSONObject().put("type", "application/x-shockwave-flash")
								.put("src", "http://www.youtube.com/v/" + id + "?version=3&f=" + (playlist == null ? "videos" : "playlists") + "&app=youtube_gdata"))
						.put("media$group", new JSONObject()
								.put("media$title", new JSONObject().put("$t", v.getString("title")).put("type", "plain"))
								.put("media$thumbnail", thumbs)));
			}
			// GData leaves "entry" out when a page is empty
			if (out.length() > 0)
				feed.put("entry", out);
			// The feed is always JSON, whatever alt or v asks for, and GData answers Atom XML
			// unless alt=json is given. Each entry carries only id, published, title, content and
			// the media title and thumbnails (with fixed times). GData entries also have an
			// author, a duration, statistics and more.
			return json(200, new JSONObject().put("version", "1.0").put("encoding", "UTF-8").put("feed", feed));
		}

		/** i.ytimg.com/vi/<video>/<n>.jpg: the video's image, 480 x 360 for n = 0, else 120 x 90 */
		private Response videoThumbnail(Request q) {
			boolean big = q.path.endsWith("/0.jpg");
			return image(q.url(), big ? "480" : "120", big ? "360" : "90");
		}

		// ---------------------------------------------------------------- push server

		private Response push(Request q) throws JSONException {
			String path = q.path.endsWith("/") ? q.path.substring(0, q.path.length() - 1) : q.path;
			synchronized (registrations) {
				if (path.equals("/cgm/registrations"))
					return json(200, new JSONArray(registrations));
				if (!q.method.equals("POST"))
					return Response.text(405, "text/plain", "POST only");
				String regId = q.param("regId");
				if (regId == null || regId.isEmpty())
					return Response.text(400, "text/plain", "regId missing");
				registrations.removeIf(r -> r.optString("regId").equals(regId));
				if (path.equals("/cgm/register")) {
					registrations.add(new JSONObject().put("regId", regId).put("app", q.param("app") == null ? "" : q.param("app"))
							.put("notifications", Boolean.parseBoolean(q.param("notifications")))
							.put("feature", Boolean.parseBoolean(q.param("feature")))
							.put("date", now("yyyy-MM-dd HH:mm:ss")));
					return Response.text(200, "text/plain", "registered");
				}
				if (path.equals("/cgm/unregister"))
					return Response.text(200, "text/plain", "unregistered");
			}
			return Response.text(404, "text/plain", "Not found");
		}

		// ---------------------------------------------------------------- feedproxy

		private Response feedproxy(Request q) throws JSONException {
			String slug = q.path.replaceAll("/+$", "").replaceAll(".*/", "");
			for (JSONObject p : posts)
				if (p.getString("slug").equals(slug)) {
					Response r = Response.redirect("http://www.mobilenews.example/?p=" + p.getInt("id"));
					return new Response(301, r.type, r.body, r.location);
				}
			return notFound();
		}

		// ---------------------------------------------------------------- images

		/** An image proxy: src is fetched from the image set and scaled to w x h (one may be left out). */
		private Response resized(String src, String w, String h) {
			if (src == null)
				return Response.text(400, "text/plain", "src missing");
			if (!src.startsWith("http"))
				src = "http://" + src;
			return image(src, w, h);
		}

		/**
		 * c0.image-cdn.example/<host>/<path>, the file name encoded: a proxy in front of the original,
		 * http://<host>/<path> with the request's query.
		 */
		private Response cdn(Request q) {
			String rest = q.rawPath.substring(1);
			int slash = rest.lastIndexOf('/');
			if (slash < 0)
				return notFound();
			String url = "http://" + rest.substring(0, slash + 1) + decode(rest.substring(slash + 1))
					+ (q.rawQuery == null ? "" : "?" + q.rawQuery);
			if (queryParam(url, "src") != null) // the original is itself a resizing proxy's URL
				return resized(queryParam(url, "src"), queryParam(url, "w"), queryParam(url, "h"));
			return image(url, q.param("w"), q.param("h"));
		}

		private static String queryParam(String url, String name) {
			Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
			return m.find() ? decode(m.group(1)) : null;
		}

		private Response image(String url, String w, String h) {
			BufferedImage img = imageFor(url);
			if (img == null)
				return notFound();
			int width = (int) parse(w), height = (int) parse(h);
			Matcher m = Pattern.compile("-(\\d+)x(\\d+)\\.[a-zA-Z]+$").matcher(url.replaceAll("\\?.*", ""));
			if (width == 0 && height == 0 && m.find()) {
				width = Integer.parseInt(m.group(1));
				height = Integer.parseInt(m.group(2));
			}
			if (width == 0 && height == 0)
				return png(img);
			if (width == 0)
				width = Math.max(1, img.getWidth() * height / img.getHeight());
			if (height == 0)
				height = Math.max(1, img.getHeight() * width / img.getWidth());
			return png(scale(img, Math.min(width, 2048), Math.min(height, 2048)));
		}

		/**
		 * The image an URL names: a video's image for a YouTube thumbnail, else its file name without
		 * the size suffix and extension, in the set.
		 */
		private BufferedImage imageFor(String url) {
			Matcher video = Pattern.compile("^http://i\\.ytimg\\.com/vi/([^/]+)/\\d\\.jpg$").matcher(url);
			if (video.matches()) {
				JSONObject videos = data.optJSONObject("videos");
				JSONArray uploads = videos == null ? null : videos.optJSONArray("uploads");
				for (int i = 0; uploads != null && i < uploads.length(); i++)
					if (uploads.optJSONObject(i).optString("id").equals(video.group(1)))
						return stem(uploads.optJSONObject(i).optString("image"));
				return null;
			}
			String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
			name = decode(name).replaceAll("\\.[a-zA-Z]+$", "").replaceAll("-\\d+x\\d+$", "");
			return stem(name);
		}

		private BufferedImage stem(String name) {
			synchronized (images) {
				if (images.containsKey(name))
					return images.get(name);
				BufferedImage img = null;
				JSONObject set = data.optJSONObject("images");
				String file = set == null ? null : set.optString(name, null);
				if (file != null) {
					try {
						img = ImageIO.read(new File(new File(dir, "images"), file));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				images.put(name, img);
				return img;
			}
		}

		private static BufferedImage scale(BufferedImage src, int w, int h) {
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return out;
		}

		/**
		 * Every image is sent as PNG, even for URLs ending in .jpg such as video thumbnails. The
		 * hosts being imitated send JPEG for those.
		 */
		private static Response png(BufferedImage img) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", bytes);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new Response(200, "image/png", bytes.toByteArray(), null);
		}

		// ---------------------------------------------------------------- helpers

		private JSONObject byId(List<JSONObject> in, String id) throws JSONException {
			for (JSONObject p : in)
				if (String.valueOf(p.getInt("id")).equals(id))
					return p;
			return null;
		}

		private JSONObject byPath(List<JSONObject> in, String path) throws JSONException {
			for (JSONObject p : in)
				if (URI.create(p.getString("url")).getPath().replaceAll("/+$", "").equals(path))
					return p;
			return null;
		}

		private static int intParam(Request q, String name, int def) {
			try {
				return q.param(name) == null ? def : Integer.parseInt(q.param(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		private static double parse(String s) {
			try {
				return s == null ? 0 : Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		private static boolean contains(JSONArray a, int v) throws JSONException {
			for (int i : ints(a))
				if (i == v)
					return true;
			return false;
		}

		private static List<Integer> ints(JSONArray a) throws JSONException {
			List<Integer> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				l.add(a.getInt(i));
			return l;
		}

		private static List<String> strings(JSONArray a) throws JSONException {
			List<String> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				l.add(a.getString(i));
			return l;
		}

		private static List<JSONObject> list(JSONArray a) throws JSONException {
			List<JSONObject> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++)
				l.add(a.getJSONObject(i));
			return l;
		}

		private static String fold(String s) {
			return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.FRENCH);
		}

		private static String now(String format) {
			SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format(new Date());
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private static String esc(String s) {
			return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		private static Response json(int status, Object body) {
			return Response.text(status, "application/json; charset=UTF-8", body.toString());
		}

		private static Response jsonError(int status, String error) throws JSONException {
			return json(status, new JSONObject().put("status", "error").put("error", error));
		}

		private static Response html(int status, String title, String body) {
			return Response.text(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
					+ "</title></head><body>" + body + "</body></html>");
		}

		private static Response notFound() {
			return Response.text(404, "text/plain", "Not found");
		}
	}

	/** One request: host without port, path, decoded query and form parameters. */
	static final class Request {
		final String method, host, path, rawPath, rawQuery;
		final Map<String, String> params = new LinkedHashMap<>();

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			URI uri = ex.getRequestURI();
			rawPath = uri.getRawPath() == null ? "/" : uri.getRawPath();
			path = Site.decode(rawPath);
			rawQuery = uri.getRawQuery();
			parse(rawQuery);
			if (method.equals("POST")) {
				try (InputStream in = ex.getRequestBody()) {
					parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty())
				return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = Site.decode(eq < 0 ? pair : pair.substring(0, eq));
				String v = eq < 0 ? "" : Site.decode(pair.substring(eq + 1));
				if (!k.isEmpty())
					params.put(k, v);
			}
		}

		String param(String name) {
			return params.get(name);
		}

		String url() {
			return "http://" + host + rawPath;
		}
	}

	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Response(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		static Response text(int status, String type, String body) {
			return new Response(status, type, body.getBytes(StandardCharsets.UTF_8), null);
		}

		static Response redirect(String location) {
			return new Response(302, "text/html; charset=UTF-8", ("<a href=\"" + location + "\">" + location + "</a>").getBytes(StandardCharsets.UTF_8), location);
		}
	}
}
