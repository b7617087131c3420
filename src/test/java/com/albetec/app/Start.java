package com.albetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albetec.app.dialog.TipsDialog;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import server.SiteServer;

/**
 * The start command (README, "Start"): starts the stand-in server, launches the launcher as a new
 * user would, lets the first launch download the headlines, prints what the screen shows and saves
 * it as target/start.png; then starts the app a second time with the server stopped, so that the
 * rows it shows come from the database. Its name does not end in Test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class Start {

	/** The console: what the app itself prints goes to target/start-app.log instead. */
	private static PrintStream out = System.out;

	@Test
	public void start() throws Exception {
		out = System.out;
		PrintStream err = System.err;
		File log = new File(buildDir(), "start-app.log");
		PrintStream app = new PrintStream(new FileOutputStream(log), true, "UTF-8");
		System.setOut(app);
		System.setErr(app);
		try {
			run();
		} finally {
			System.setOut(out);
			System.setErr(err);
			app.close();
		}
		out.println("(Journal de l'application : " + log.getPath() + ")");
	}

	private void run() throws Exception {
		SiteServer server = SiteServer.start();
		out.println("\n=== Premier lancement (données vides, serveur de démonstration démarré) ===");
		ActivityController<ListArticlesActivity> first = Robolectric.buildActivity(ListArticlesActivity.class).create();
		final ListArticlesActivity a = first.get();
		out.println("Écran de chargement : "
				+ (a.findViewById(R.id.titleLoading) != null ? "oui" : "non"));
		first.start().postCreate(null).resume().visible();
		boolean shown = waitFor(() -> a.findViewById(R.id.titleLoading) == null && list(a) != null
				&& list(a).getAdapter() != null && list(a).getAdapter().getCount() > 0, 60000);
		if (!shown) {
			out.println("La liste ne s'est pas affichée"
					+ (a.findViewById(R.id.retryButton) != null ? " : écran d'erreur." : "."));
		} else {
			// The thumbnails arrive in the background; the menu's bounce plays 2 s after the reveal.
			waitFor(() -> false, 5000);
			out.println("Liste révélée" + (ShadowDialog.getLatestDialog() instanceof TipsDialog ? ", avec les astuces" : ""));
			print(a);
			save(a, new File(buildDir(), "start.png"));
		}
		first.pause().stop().destroy();

		server.stop();
		out.println("\n=== Second lancement (serveur arrêté : la liste vient de la base) ===");
		ActivityController<ListArticlesActivity> second = Robolectric.buildActivity(ListArticlesActivity.class).setup();
		final ListArticlesActivity b = second.get();
		waitFor(() -> list(b) != null && list(b).getAdapter() != null && list(b).getAdapter().getCount() > 0, 10000);
		out.println("Écran de chargement : "
				+ (b.findViewById(R.id.titleLoading) != null ? "oui" : "non"));
		print(b);
		second.pause().stop().destroy();
	}

	private static ListView list(ListArticlesActivity a) {
		View content = a.findViewById(R.id.content);
		PullToRefreshAsyncListView p = content == null ? null : (PullToRefreshAsyncListView) content.findViewById(R.id.list);
		return p == null ? null : p.getRefreshableView();
	}

	/** Prints the action bar title, the front page pager and every row of the list. */
	private static void print(ListArticlesActivity a) {
		out.println("Titre de la barre d'action : " + a.getSupportActionBar().getTitle());
		ListView lv = list(a);
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			if (row == null)
				continue;
			ViewPager pager = (ViewPager) row.findViewById(R.id.pager);
			if (pager != null) {
				out.println("À la une (" + pager.getAdapter().getCount() + " pages) :");
				// Each page's tag is its position.
				for (int p = 0; p < pager.getAdapter().getCount(); p++) {
					View page = pager.findViewWithTag("" + p);
					if (page != null)
						out.println("   [une " + (p + 1) + "] " + ((TextView) page.findViewById(R.id.txt)).getText());
				}
				continue;
			}
			TextView title = (TextView) row.findViewById(R.id.title);
			TextView author = (TextView) row.findViewById(R.id.author);
			TextView date = (TextView) row.findViewById(R.id.date);
			if (title != null)
				out.println(String.format("%3d. %s — %s%s", i, title.getText(), author.getText(),
						date != null ? ", " + date.getText() : ""));
		}
	}

	private static void save(ListArticlesActivity a, File png) throws Exception {
		View decor = a.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The thumbnails fade in from their first frame: draw one, let the fade run, draw again.
		decor.draw(canvas);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.println("Capture de l'écran (" + w + "x" + h + ") : " + png.getPath());
	}

	/** The build directory: where Robolectric's test_config.properties puts the resources. */
	private static File buildDir() throws Exception {
		Properties config = new Properties();
		try (InputStream in = Start.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		return new File(config.getProperty("android_resource_apk")).getParentFile();
	}

	/** Runs the main looper, its clock going as the real one, until the condition holds or the time is out. */
	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
