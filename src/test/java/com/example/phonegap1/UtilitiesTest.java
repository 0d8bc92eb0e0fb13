/*
 * Exercises the helpers in com.norlavo.utilities in one test: greyscale and halving of a bitmap,
 * screen size and density on Robolectric's default device, the online check, a URL fetch through
 * netWorks whose answer goes to a Handler, and recursive deletion.
 */
package com.example.phonegap1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlavo.utilities.fileUtility;
import com.norlavo.utilities.imageUtility;
import com.norlavo.utilities.netWorks;
import com.norlavo.utilities.sysUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Test
	public void utilitiesGreyHalveMeasureFetchAndDelete() throws Exception {
		Bitmap red = Bitmap.createBitmap(101, 51, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		int grey = imageUtility.toGrayscale(red).getPixel(50, 25);
		// Pure red must come out grey, with channels within 8 of each other, and not black.
		assertTrue(Math.abs(Color.red(grey) - Color.green(grey)) < 8 && Math.abs(Color.blue(grey) - Color.green(grey)) < 8);
		assertTrue(Color.green(grey) > 0);
		Bitmap half = imageUtility.halfBitmap(red);
		// 101x51 halves to 50x25, so odd sizes are rounded down.
		assertEquals(50, half.getWidth());
		assertEquals(25, half.getHeight());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Point size = new Point();
		sysUtility.getDeviceSize(activity, size);
		// Robolectric's default device is 1440 pixels wide at density 2, that is 320 dpi.
		assertEquals(1440, size.x);
		assertEquals(2f, sysUtility.getDensity(activity), 0f);
		assertTrue(sysUtility.ScreenInfo(activity).startsWith("density :2.0D density :320width pix :1440"));
		assertTrue(netWorks.isOnline(activity));

		Shelf.serve();
		// A delete for an unknown time gets the server's error text; an unreachable port gives an
		// empty string rather than an exception.
		assertEquals("error=1\nno such zip\n", fetch(Shelf.host() + "api/fbApi.php?act=del&time=none"));
		assertEquals("", fetch("http://localhost:1/"));

		File dir = new File(activity.getFilesDir(), "book/pages");
		dir.mkdirs();
		Files.write(new File(dir, "p1.jpg").toPath(), new byte[1]);
		// The nested directory and its file must go before book/, since a non-empty directory
		// cannot be deleted.
		fileUtility.deleteDir(dir.getParentFile());
		assertFalse(dir.getParentFile().exists());
	}

	/** netWorks.getUrl's answer, which comes as message 3. */
	static String fetch(String url) {
		Message[] answer = new Message[1];
		new netWorks().getUrl(url, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles the original once handleMessage
				// returns.
				answer[0] = Message.obtain(msg);
			}
		});
		Shelf.await(() -> answer[0] != null);
		assertEquals(3, answer[0].what);
		return (String) answer[0].obj;
	}
}
