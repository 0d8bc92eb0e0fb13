package com.example.phonegap1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.priviVio.sj.R;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests and the start share: the book server of stubs/, storage mounted, the shelf launched. */
final class Shelf {
	/** Starts java stubs/BookServer.java once a JVM, on the port that app_host names. */
	static synchronized void serve() throws Exception {
		int port = Uri.parse(host()).getPort();
		if (System.getProperty("bookserver") == null) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BookServer.java",
					"stubs/data", String.valueOf(port)).redirectErrorStream(true)
					.redirectOutput(new File("target/bookserver.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			System.setProperty("bookserver", "started");
		}
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	/** Launches Main as Android does, with external storage mounted, and waits for its grid. */
	static ActivityController<Main> launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		await(() -> grid(c.get()) != null && grid(c.get()).getChildCount() == grid(c.get()).getCount());
		return c;
	}

	static String host() {
		return RuntimeEnvironment.getApplication().getString(R.string.app_host);
	}

	static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static File flipbook() {
		return new File(Environment.getExternalStorageDirectory(), "Flipbook");
	}

	/** The shown books' states and update flags, which the download task and the checks write. */
	static int[] state(Main main) {
		return ReflectionHelpers.getField(main, "bkState");
	}

	static boolean[] updates(Main main) {
		return ReflectionHelpers.getField(main, "bkUpdate");
	}

	static GridView grid(Main main) {
		GridView g = main.findViewById(R.id.bookLst);
		return g != null && g.getAdapter() != null ? g : null;
	}

	static View cell(Main main, int pos) {
		return grid(main).getChildAt(pos);
	}

	static BitmapDrawable thumb(Main main, int pos) {
		return (BitmapDrawable) ((ImageView) cell(main, pos).findViewById(R.id.image)).getDrawable();
	}

	/** Runs the main looper, a frame at a time, until done holds. */
	static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
