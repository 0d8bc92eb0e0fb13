/*
 * Drives Main's download, cancel, update, unpack and delete flows under Robolectric against the
 * stub book server. Tests launch the shelf, press a cell's button or call Main's inner tasks
 * directly, then poll with Shelf.await, which runs the main looper until a condition holds. They
 * check the shelf's state arrays, read by reflection, and the files under Flipbook. The helpers
 * pick a cell's button, confirm the latest dialog and plant page files as if a book were already
 * on the device; ScreensTest reuses deviceCopy.
 */
package com.example.phonegap1;

import static com.example.phonegap1.Shelf.cell;
import static com.example.phonegap1.ShelfTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.priviVio.sj.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Every test needs the server listening, so this waits on its port before any launch.
	 */
	@Before
	public void serve() throws Exception {
		Shelf.serve();
	}

	/**
	 * pos is a child index of the grid, so it counts only the cells now shown, not books in the
	 * full list.
	 */
	static Button button(Main main, int pos) {
		return cell(main, pos).findViewById(R.id.btnDL);
	}

	/**
	 * Tests pair this with !main.isDownloading to wait for a download or update to end and the
	 * cell to return to its idle look.
	 */
	static boolean paneGone(Main main, int pos) {
		return cell(main, pos).findViewById(R.id.linearLayout2).getVisibility() == View.GONE;
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition already holds, so this is a single looper pass that runs the work the
		// click posted before the caller asserts.
		Shelf.await(() -> true);
	}

	/** Book bid's page 1 copied to Flipbook/ as the pages 1 to n of the copy on the device. */
	static void deviceCopy(String bid, int n) throws Exception {
		// Every page is a copy of the same page-1 image from stubs, so n = 4 yields bid-1 to bid-4
		// with identical bytes.
		for (int i = 1; i <= n; i++) {
			File page = new File(Shelf.flipbook(), "data/co01/" + bid + "/" + bid + "-" + i + "_A.jpg");
			// Files.copy does not create parent directories, so they are made first.
			page.getParentFile().mkdirs();
			Files.copy(new File("stubs/data/co01/" + bid + "/" + bid + "-1_A.jpg").toPath(), page.toPath());
		}
	}

	/**
	 * Cell 2's book asks for a password before downloading; this types it into the dialog and
	 * confirms.
	 */
	static void password(Main main, String password) {
		button(main, 2).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput)).setText(password);
		confirm();
	}

	@Test
	public void downloadAsksThePasswordThenUnpacks() {
		Main main = Shelf.launch().get();
		// A wrong password only shows the check-error toast; the right one starts the download.
		password(main, "wrong");
		assertEquals(main.getString(R.string.MSG_PwdCheckError), ShadowToast.getTextOfLatestToast());
		password(main, "1234");
		// After the task ends, the unpacked page, the book's xml for the offline player and the
		// absence of the temporary dw.zip are checked.
		Shelf.await(() -> !main.isDownloading && paneGone(main, 2));
		assertTrue(new File(main.fbRoot, "data/co01/b103/b103-2_A.jpg").isFile());
		assertTrue(new File(main.fbRoot, "offlineplayer/co01/b103.xml").isFile());
		assertFalse(new File(main.fbRoot, "dw.zip").exists());
	}

	@Test
	public void progressShowsPercentAndHoldsHundredForUnpacking() {
		Main main = Shelf.launch().get();
		// curDLPos tells the task which cell its progress belongs to; it is set by hand because no
		// download was started.
		main.curDLPos = 1;
		Main.DownloadFileAsync task = main.new DownloadFileAsync();
		task.onProgressUpdate("40");
		// The progress text is the number followed by " %", and while progress shows the button
		// reads Cancel.
		Shelf.await(() -> text(cell(main, 1), R.id.pbText).equals("40 %"));
		assertEquals("Cancel", text(cell(main, 1), R.id.btnDL));
		task.onProgressUpdate("100");
		// A reported 100 is stored as 99, so the book is not yet counted as ready while the
		// archive is unpacked.
		assertEquals(99, Shelf.state(main)[1]);
	}

	@Test
	public void failedDownloadSaysSo() {
		Main main = Shelf.launch().get();
		main.curDLPos = 0;
		// The server has no such file, so the task fails; the test waits for isDownloading to drop
		// and reads the failure dialog.
		main.new DownloadFileAsync().execute(Shelf.host() + "dl/no-such.zip");
		Shelf.await(() -> !main.isDownloading);
		assertEquals(main.MSG_DLFail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void cancelStopsTheDownloadWhileOthersWait() throws Exception {
		Main main = Shelf.launch().get();
		Button download = button(main, 0);
		download.performClick();
		assertEquals("Cancel", download.getText().toString());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs the looper one task at a time, sleeping while it is idle, until the background
		// task's first progress makes state[0] non-negative; the 20 s deadline fails the test
		// instead of hanging.
		for (long end = System.currentTimeMillis() + 20000; Shelf.state(main)[0] < 0; ) {
			assertTrue(System.currentTimeMillis() < end);
			if (looper.isIdle()) Thread.sleep(10);
			else looper.runOneTask();
		}
		// While one download runs, another book's button only shows the "downloading" toast.
		button(main, 1).performClick();
		assertEquals(main.MSG_Downloading, ShadowToast.getTextOfLatestToast());
		download.performClick();
		assertEquals(main.MSG_CancelDownload, ShadowToast.getTextOfLatestToast());
		// Cancel resets the state to -1 at once, before the task itself has finished.
		assertEquals(-1, Shelf.state(main)[0]);
		Shelf.await(() -> main.aTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Download", download.getText().toString());
		// After the task finishes, the button reads Download again and no partial book directory
		// is left.
		assertFalse(new File(main.fbRoot, "data/co01/b101").exists());
	}

	@Test
	public void downloadGoesOnWhileATypeHidesItsBook() throws Exception {
		Main main = Shelf.launch().get();
		button(main, 0).performClick();
		// Polls the real clock without turning the looper, so the shelf has not yet received any
		// progress when the filter changes.
		for (long end = System.currentTimeMillis() + 20000; !main.isDownloading; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// Manual hides b101 before the task's progress reaches the shelf
		Spinner types = main.findViewById(R.id.spinner);
		// Calling the listener directly applies filter position 2 at once, without waiting for the
		// spinner's own posted selection.
		types.getOnItemSelectedListener().onItemSelected(types, null, 2, 2);
		// bkStateAll, read by reflection, keeps the states of all books while the shelf is
		// filtered; b101 reaching ready there shows the download finished off-screen.
		Shelf.await(() -> ((int[]) ReflectionHelpers.getField(main, "bkStateAll"))[0] == Main.BOOK_ISREADY);
		assertFalse(main.isDownloading || new File(main.fbRoot, "dw.zip").exists());
		types.getOnItemSelectedListener().onItemSelected(types, null, 0, 0);
		// Back on position 0 the four cells return, b101's pane is gone and its third page has
		// been unpacked.
		Shelf.await(() -> Shelf.grid(main).getChildCount() == 4 && paneGone(main, 0));
		assertTrue(new File(main.fbRoot, "data/co01/b101/b101-3_A.jpg").isFile());
	}

	/** b102 as first downloaded: version 1, with a fourth page that version 2 drops. */
	static File oldCopy() throws Exception {
		deviceCopy("b102", 4);
		StringBuilder xml = new StringBuilder("<book fup=\"co01\" bkid=\"b102\" version=\"1\">\n");
		for (int i = 1; i <= 4; i++) xml.append("<file>data/co01/b102/b102-" + i + "_A.jpg</file>\n");
		File f = new File(Shelf.flipbook(), "offlineplayer/co01/b102.xml");
		f.getParentFile().mkdirs();
		// The extra ../outside.txt entry points outside Flipbook, so an update that removes listed
		// files must leave it alone.
		Files.write(f.toPath(), (xml + "<file>../outside.txt</file>\n</book>\n").getBytes());
		return f;
	}

	@Test
	public void updateCheckOffersNewerServerCopy() throws Exception {
		File xml = oldCopy();
		Main main = Shelf.launch().get();
		// The update check run at launch should turn b102's button, in cell 1, to Update.
		Shelf.await(() -> button(main, 1).isShown() && text(cell(main, 1), R.id.btnDL).equals("Update"));
		// an answer that comes after the filter changed flags its own book, not the one shown there
		((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
		Shelf.await(() -> Shelf.grid(main).getCount() == 2);
		// curCkPos is set by reflection as though the check had been sent for cell 1 before the
		// filter changed.
		ReflectionHelpers.setField(main, "curCkPos", 1);
		// run() performs the check on the test thread; the looper pass that follows delivers its
		// answer.
		main.new GetUpdateCheck(Shelf.host() + Main.BOOK_DOWNLOAD_API + "?act=upc", xml.getPath()).run();
		Shelf.await(() -> true);
		assertFalse(Shelf.updates(main)[1]);
	}

	@Test
	public void updateReplacesDroppedFilesAndClearsTheFlag() throws Exception {
		File xml = oldCopy();
		File outside = new File(Shelf.flipbook().getParentFile(), "outside.txt");
		// A one-byte file beside Flipbook, where the xml's ../outside.txt entry resolves.
		Files.write(outside.toPath(), new byte[1]);
		Main main = Shelf.launch().get();
		Shelf.await(() -> Shelf.updates(main)[1]);
		button(main, 1).performClick();
		Shelf.await(() -> !main.isDownloading && paneGone(main, 1));
		assertFalse(Shelf.updates(main)[1]);
		// Version 2 drops page 4, so the update deletes it, rewrites the xml as version 2 and
		// keeps outside.txt.
		assertFalse(new File(main.fbRoot, "data/co01/b102/b102-4_A.jpg").exists());
		assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("version=\"2\""));
		assertTrue(outside.exists());
		URL zip = new URL(Shelf.host() + "dl/" + ReflectionHelpers.getField(main, "dFname"));
		// The zip named by dFname must disappear from the server; polling until it answers 404
		// shows the server copy was removed after the update.
		Shelf.await(() -> {
			try {
				return ((HttpURLConnection) zip.openConnection()).getResponseCode() == 404;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void unpackSkipsEntriesLeavingFlipbook() throws Exception {
		Main main = Shelf.launch().get();
		// Two empty entries: one whose path climbs out of Flipbook, and one in a nested directory
		// that must be created.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(main.fbRoot, "dw.zip")))) {
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.putNextEntry(new ZipEntry("kept/deep.txt"));
		}
		main.curDLPos = 0;
		// run() unpacks on the test thread, so the checks after it need no waiting.
		main.new unzipBookRunnable(new ProgressDialog(main)).run();
		assertTrue(new File(main.fbRoot, "kept/deep.txt").exists());
		// Had the entry been extracted, escaped.txt would sit in Flipbook's parent.
		assertFalse(new File(Shelf.flipbook().getParentFile(), "escaped.txt").exists());
		assertEquals(Main.BOOK_ISREADY, Shelf.state(main)[0]);
		// an archive cut short leaves the book not downloaded
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(cut)) {
			zip.putNextEntry(new ZipEntry("cut.txt"));
			zip.write(new byte[1000]);
		}
		// Keeping only the first 40 bytes cuts into the entry, so reading fails partway through
		// it.
		Files.write(new File(main.fbRoot, "dw.zip").toPath(), Arrays.copyOf(cut.toByteArray(), 40));
		main.curDLPos = 0;
		main.new unzipBookRunnable(new ProgressDialog(main)).run();
		assertEquals(Main.BOOK_USELESS, Shelf.state(main)[0]);
	}

	@Test
	public void deleteModeRemovesAReadyBook() throws Exception {
		// Only b101 has files on the device, so in delete mode only cell 0 shows a delete control.
		deviceCopy("b101", 1);
		Main main = Shelf.launch().get();
		main.findViewById(R.id.btnDel).performClick();
		Shelf.await(() -> cell(main, 0).findViewById(R.id.delBook).isShown());
		assertFalse(cell(main, 1).findViewById(R.id.delBook).isShown());
		cell(main, 0).findViewById(R.id.delBook).performClick();
		confirm();
		// After the deletion is confirmed, the cell offers Download again and the book's directory
		// is gone.
		Shelf.await(() -> button(main, 0).isShown());
		assertEquals("Download", text(cell(main, 0), R.id.btnDL));
		assertFalse(new File(main.fbRoot, "data/co01/b101").exists());
	}
}
