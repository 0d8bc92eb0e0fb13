/*
 * Checks the screens the shelf opens: the offline player activity, the online reader and enquiry
 * form in OnlineActivity, that page's link handling and JavaScript bridge, and Videoplay's scaling
 * and pause handling. Each test starts the target activity from the Intent the shelf recorded and
 * reads the URL the WebView loaded through its Robolectric shadow. Shelf.offline removes the
 * active network to reach the offline branches.
 */
package com.example.phonegap1;

import static com.example.phonegap1.Shelf.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priviVio.sj.R;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void serve() throws Exception {
		Shelf.serve();
	}

	static Intent next(Activity from, Class<?> to) {
		// Fails unless the next started Intent targets the given class; the Intent is returned so
		// the test can launch it.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() drives create, start and resume; the looper pass after it lets the work posted
		// during those run.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Shelf.await(() -> true);
		return activity;
	}

	/** The Cordova page's WebView, which Cordova makes the content view. */
	static WebView web(Activity page) {
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	static OnlineActivity reader() {
		// Opens OnlineActivity for b101 directly, without going through the shelf.
		return start(OnlineActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnlineActivity.class)
				.putExtra("bid", "b101"));
	}

	@Test
	public void thumbnailTapOpensAReadyBookInTheOfflinePlayer() throws Exception {
		DownloadTest.deviceCopy("b101", 1);
		Main main = Shelf.launch().get();
		// State 50 marks cell 2's book as mid-download, so tapping its thumbnail must do nothing,
		// not even show a toast.
		Shelf.state(main)[2] = 50;
		cell(main, 2).findViewById(R.id.image).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		cell(main, 1).findViewById(R.id.image).performClick();
		// Cell 1's book has no files on the device, so a tap only says it is useless and starts no
		// activity.
		assertEquals(main.MSG_Useless, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		cell(main, 0).findViewById(R.id.image).performClick();
		// The offline player URL carries the fup and bkid taken from the Intent's extras.
		String url = shadowOf(web(start(MainActivity.class, next(main, MainActivity.class)))).getLastLoadedUrl();
		assertEquals("file://" + main.fbRoot + "/offlineplayer/index.html?fup=co01&bkid=b101", url);
		// The page the URL names exists because the first start copied the player into Flipbook.
		assertTrue(new File(Uri.parse(url).getPath()).isFile());
	}

	@Test
	public void viewOnlineOpensTheOnlineReaderOrSaysOffline() {
		Main main = Shelf.launch().get();
		cell(main, 1).findViewById(R.id.btnOnline).performClick();
		OnlineActivity page = start(OnlineActivity.class, next(main, OnlineActivity.class));
		// The online reader loads the server's mobiler page for b102, the book in cell 1.
		assertEquals(Shelf.host() + "mobiler/index.php?fup=co01&bkid=b102", shadowOf(web(page)).getLastLoadedUrl());
		Shelf.offline();
		cell(main, 1).findViewById(R.id.btnOnline).performClick();
		// Offline, the same button shows the MSG_Online alert instead of opening a page.
		assertEquals(main.MSG_Online, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void enquiryOpensTheContactFormInTheLocalesLanguage() {
		Locale.setDefault(Locale.TAIWAN);
		Main main = Shelf.launch().get();
		main.findViewById(R.id.btnEnquiry).performClick();
		Intent form = next(main, OnlineActivity.class);
		// Each pair maps a lang extra, written country:language, to the code the contact form URL
		// expects.
		String[][] langs = {{"TW:zh", "tw"}, {"CN:zh", "cn"}, {"US:en", "en"}};
		for (String[] lang : langs) {
			OnlineActivity page = start(OnlineActivity.class, form.putExtra("lang", lang[0]));
			assertEquals(Shelf.host() + "/xform3_client/contact3.php?fup=co01&erpid=E1001&lang=" + lang[1],
					shadowOf(web(page)).getLastLoadedUrl());
		}
		Shelf.offline();
		main.findViewById(R.id.btnEnquiry).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.MSG_Online, shadowOf(dialog).getTitle().toString());
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void bookServerLinksStayInThePageOthersGoToApps() {
		OnlineActivity page = reader();
		WebView view = web(page);
		WebViewClient client = shadowOf(view).getWebViewClient();
		String inside = Shelf.host() + "mobiler/index.php?fup=co01&bkid=b102";
		// A URL on the book server is overridden and loaded in the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(view, inside));
		assertEquals(inside, shadowOf(view).getLastLoadedUrl());
		// The second URL is also on localhost but on another port, so staying in the page depends
		// on more than the host name.
		for (String outside : new String[] {"https://example.com/", "http://localhost:1/"}) {
			assertTrue(client.shouldOverrideUrlLoading(view, outside));
			Intent it = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			assertEquals(outside, it.getDataString());
		}
		// The outside links each started an ACTION_VIEW Intent and left the WebView on the last
		// inside page.
		assertEquals(inside, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void bridgeClosesThePageAndSharesToLine() {
		OnlineActivity page = reader();
		// The activity registers itself as the JavaScript interface named "android".
		assertSame(page, shadowOf(web(page)).getJavascriptInterface("android"));
		page.goLine("Spring Catalogue");
		// When no app answers the share Intent, goLine opens a store page instead.
		assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android",
				shadowOf(page).getNextStartedActivity().getDataString());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		line.activityInfo.name = "jp.naver.line.android.activity.SelectChatActivity";
		// Registering an activity for ACTION_SEND text/plain in the package goLine looks for makes
		// it share the text there.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), line);
		page.goLine("Spring Catalogue");
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("jp.naver.line.android", share.getPackage());
		assertEquals("Spring Catalogue", share.getStringExtra(Intent.EXTRA_TEXT));
		page.closeWeb();
		assertTrue(page.isFinishing());
	}

	@Test
	public void loadedPageGetsAssignWebView() {
		WebView view = web(reader());
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		// Once a page finishes, the client loads javascript:assignWebView(); the test waits
		// because the load may arrive through the looper.
		Shelf.await(() -> "javascript:assignWebView()".equals(shadowOf(view).getLastLoadedUrl()));
	}

	@Test
	public void videoPlaysScaledToTheScreensWidthAndStopsOnPause() {
		String movie = Environment.getExternalStorageDirectory().getPath() + "/movies/a.mp4";
		// The shadow player needs media info for the exact path, external storage plus moviepath,
		// here a 5000 ms duration and a 1000 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(5000, 1000));
		ActivityController<Videoplay> c = Robolectric.buildActivity(Videoplay.class,
				new Intent().putExtra("moviepath", "movies/a.mp4")).setup();
		Videoplay video = c.get();
		int[] surface = new int[2];
		// The fake holder records the size the activity asks the surface for.
		video.sh = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public void setFixedSize(int width, int height) {
				surface[0] = width;
				surface[1] = height;
			}
		};
		video.onVideoSizeChanged(video.mp, 640, 360);
		Shelf.await(video.mp::isPlaying);
		// 640x360 on the 1440-pixel-wide screen scales by 1440 / 640 = 2.25, giving 1440x810.
		assertEquals(1440, surface[0]);
		assertEquals(810, surface[1]);
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A touch shows the media controller.
		assertTrue(video.mc.isShowing());
		c.pause();
		// Pausing releases the player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(video.mp).getState());
		// a resume brings a new player, which plays when its size comes after its preparation
		c.resume();
		Shelf.await(() -> c.get() != video && shadowOf(c.get().mp).getState() == ShadowMediaPlayer.State.PREPARED);
		c.get().onVideoSizeChanged(c.get().mp, 640, 360);
		Shelf.await(c.get().mp::isPlaying);
		// without a movie, a touch and a pause do nothing
		ActivityController<Videoplay> none = Robolectric.buildActivity(Videoplay.class).setup();
		// Built with no moviepath extra, the activity must survive a touch, a pause and a resume.
		none.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		none.pause().resume();
	}
}
