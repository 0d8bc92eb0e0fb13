/*
 * Checks how Main builds its shelf: the book list fetched from the stub server and cached in the
 * app's files, the offline fallback to that cache or to bundled assets, the type filter,
 * thumbnails, the back key, rotation and the first-start copy of the offline player. Each test
 * launches Main through Shelf.launch, which waits until the grid has a view for every item, then
 * inspects cells by child index with text.
 */
package com.example.phonegap1;

import static com.example.phonegap1.Shelf.cell;
import static com.example.phonegap1.Shelf.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priviVio.sj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	@Before
	public void serve() throws Exception {
		Shelf.serve();
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void onlineShelfIsCachedAndTitledByLocale() throws Exception {
		String[][] names = {{"en_US", "Bookshelf Demo Company"}, {"zh_TW", "\u66f8\u67b6\u793a\u7bc4\u516c\u53f8"},
				{"zh_CN", "\u4e66\u67b6\u793a\u8303\u516c\u53f8"}};
		for (String[] name : names) {
			// The language and country are split from tags like en_US before each launch, so every
			// launch fetches the title in that locale.
			Locale.setDefault(new Locale(name[0].substring(0, 2), name[0].substring(3)));
			Main main = Shelf.launch().get();
			assertEquals(name[1], ((TextView) main.findViewById(R.id.textView1)).getText().toString());
			assertEquals(4, grid(main).getCount());
		}
		Main main = Shelf.launch().get();
		// After fetching, the list and the company info are cached as booklist and cmpinfo in the
		// app's files directory.
		assertEquals("Quick Guide", text(cell(main, 3), R.id.text));
		assertEquals("Pages:2", text(cell(main, 3), R.id.textView1));
		assertEquals("Download", text(cell(main, 3), R.id.btnDL));
		assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "booklist").toPath())).contains("b104"));
		assertTrue(new File(main.getFilesDir(), "cmpinfo").exists());
	}

	@Test
	public void emptyAnswerKeepsTheCachedCopy() throws Exception {
		Main main = Shelf.launch().get();
		File cached = new File(main.getFilesDir(), "booklist");
		byte[] before = Files.readAllBytes(cached.toPath());
		// run() posts on the test thread; the server's empty answer for an unknown company must
		// leave the cache byte for byte unchanged.
		main.new sendPostRunnable("no-such-company").run();
		assertArrayEquals(before, Files.readAllBytes(cached.toPath()));
		// a list with no books (REQ_BOOKLIST, as the fetch posts it) leaves nothing to check for updates
		Files.write(cached.toPath(), "{}".getBytes());
		// An empty JSON object yields an empty grid without failing.
		main.mHandler.sendEmptyMessage(2);
		Shelf.await(() -> grid(main).getCount() == 0);
	}

	@Test
	public void offlineShelfComesFromCacheElseAssets() throws Exception {
		Shelf.offline();
		Main main = Shelf.launch().get();
		// Offline with no cache yet, the three books come from the assets, and no progress pane is
		// shown.
		assertEquals(3, grid(main).getCount());
		assertEquals(View.INVISIBLE, cell(main, 0).findViewById(R.id.linearLayout2).getVisibility());
		// a title of many-byte characters read across the 256-byte chunks
		String title = String.join(" ", Collections.nCopies(60, "\u66f8\u67b6"));
		try (FileOutputStream out = main.openFileOutput("booklist", Context.MODE_PRIVATE)) {
			out.write(("{\"b104\":{\"prvg\":0,\"title\":\"" + title + "\",\"bkType\":\"Manual\",\"previge\":\"1\",\"pages\":2,"
					+ "\"openPwd\":\"\",\"fup\":\"co01\",\"bkid\":\"b104\"}}").getBytes("UTF-8"));
		}
		// The second offline launch reads the cache written above instead of the assets.
		main = Shelf.launch().get();
		assertEquals(1, grid(main).getCount());
		assertEquals(title, text(cell(main, 0), R.id.text));
	}

	@Test
	public void typeFilterKeepsProgressAndUpdateFlags() {
		Main main = Shelf.launch().get();
		Spinner types = main.findViewById(R.id.spinner);
		// Each label counts the books of its type.
		assertEquals("All (4)", types.getItemAtPosition(0));
		assertEquals("Catalog (2)", types.getItemAtPosition(1));
		assertEquals("Manual (2)", types.getItemAtPosition(2));
		Shelf.state(main)[2] = 40;
		Shelf.updates(main)[0] = true;
		// Progress for book 2, and an update flag plus ready state for book 0, are set on the
		// unfiltered shelf.
		Shelf.state(main)[0] = Main.BOOK_ISREADY;
		types.setSelection(1);
		Shelf.await(() -> grid(main).getCount() == 2 && grid(main).getChildCount() == 2);
		assertEquals("Price List", text(cell(main, 1), R.id.text));
		// Under Catalog, book 2 moves to cell 1 and keeps its 40 %, while book 0 stays at cell 0
		// as Update.
		assertEquals("40 %", text(cell(main, 1), R.id.pbText));
		assertEquals("Update", text(cell(main, 0), R.id.btnDL));
		types.setSelection(0);
		Shelf.await(() -> grid(main).getChildCount() == 4);
		// Back to All, both books return to their places with the same states.
		assertEquals("40 %", text(cell(main, 2), R.id.pbText));
		assertEquals("Update", text(cell(main, 0), R.id.btnDL));
	}

	@Test
	public void backAsksBeforeClosingAndMenuIsSwallowed() {
		Main main = Shelf.launch().get();
		// onKeyDown returns false for MENU.
		assertTrue(!main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.MSG_Req_Exit), shadowOf(ask).getMessage().toString());
		// The back key only asks; the activity finishes after the positive button.
		assertTrue(!main.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Shelf.await(main::isFinishing);
	}

	@Test
	public void thumbnailsInColourOnceDownloadedElseGrey() throws Exception {
		File page = new File(Shelf.flipbook(), "data/co01/b101/b101-1_A.jpg");
		page.getParentFile().mkdirs();
		// Only b101 gets a page on the device.
		Files.copy(new File("stubs/data/co01/b101/b101-1_A.jpg").toPath(), page.toPath());
		Main main = Shelf.launch().get();
		Shelf.await(() -> Shelf.thumb(main, 3) != null);
		for (int pos = 0; pos < 4; pos++) {
			int rgb = Shelf.thumb(main, pos).getBitmap().getPixel(10, 10);
			// Reads the 8-bit channels out of the packed pixel.
			int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
			// RGB_565 keeps 5 bits of red and blue, 6 of green
			boolean grey = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 8;
			// A spread between channels under 8 counts as grey; only book 0, which has files, may
			// be in colour.
			assertEquals("book " + pos, pos != 0, grey);
		}
		// binding a downloaded book's cell leaves no file open
		GridViewAdapter cells = (GridViewAdapter) grid(main).getAdapter();
		// Open descriptors are counted in /proc/self/fd before and after 30 bindings; allowing
		// under 10 more leaves room for unrelated ones.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++) cells.getView(0, null, grid(main));
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// a thumbnail fetched for a cell since shown for another book is not shown there
		ImageView first = cell(main, 0).findViewById(R.id.image);
		Drawable shown = first.getDrawable();
		// Fetches book 3's thumbnail for position 3 into cell 0's ImageView, which shows book 0.
		cells.new getUrlRunnable(Shelf.host() + "data/co01/b104/b104-1_A.jpg", 3, first).run();
		Shelf.await(() -> true);
		assertSame(shown, first.getDrawable());
	}

	@Test
	public void rotationRecomputesColumns() {
		ActivityController<Main> shelf = Shelf.launch();
		Main main = shelf.get();
		// Portrait gives 4 columns and landscape 5; the same Main instance survives, so the change
		// is handled without recreating the activity.
		assertEquals(4, grid(main).getNumColumns());
		RuntimeEnvironment.setQualifiers("+land");
		shelf.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Shelf.await(() -> grid(shelf.get()).getNumColumns() == 5);
		assertSame(main, shelf.get());
	}

	@Test
	public void firstStartCopiesThePlayerOnce() throws Exception {
		Main main = Shelf.launch().get();
		File script = new File(main.fbRoot, "micmath.js");
		assertTrue(new File(main.fbRoot, "offlineplayer/index.html").isFile());
		Files.write(script.toPath(), "kept".getBytes());
		Shelf.launch();
		// The file overwritten after the first start keeps its content, so a second launch does
		// not copy the player again.
		assertEquals("kept", new String(Files.readAllBytes(script.toPath())));
	}
}
