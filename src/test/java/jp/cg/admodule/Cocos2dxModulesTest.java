/*
 * Robolectric tests that drive Cocos2dxObdanexAdModule and Cocos2dxCaModule the way a game does.
 * They check the views, their layout, the listener events and the HTML loaded into the banner. A
 * class-wide AdServer serves one JSON file per spot id, and every test gets a fresh
 * Cocos2dxActivity. Loads finish asynchronously, so tests poll with waitFor, which drains the main
 * looper.
 */
package jp.cg.admodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdanex.cgatead.ObdanexAdListener;
import com.obdanex.cgatead.ObdanexAdView;
import com.obdanex.cgatead.ObdanexAdView.ObdanexError;
import com.obdanex.cgatead.ObdanexLog;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The calls of both modules, as a game makes them, against the ad server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxModulesTest {
	/**
	 * Temporary folder that AdServer reads on each request, so writing or deleting a file during a
	 * test changes the next answer.
	 */
	private static Path spots;
	private static HttpServer server;
	private static String adUrl;

	private Activity activity;
	/**
	 * Callback log in arrival order, holding "received" or the ObdanexError name; tests compare
	 * its toString.
	 */
	private final List<String> events = new ArrayList<String>();
	private final ObdanexAdListener listener = new ObdanexAdListener() {
		public void onReceiveAd() {
			events.add("received");
		}

		public void onFailedToReceiveAd(ObdanexError error) {
			events.add(error.name());
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// Spot 1 has one tag and no rotation, 2 has two tags every 500 ms, 10 is not JSON, 11 is
		// an empty file, 12 has no tags and 13 answers width 300 instead of 320. Spot 3 starts
		// with no file, so it gets a 404.
		spots = Files.createTempDirectory("spots");
		writeSpot("1", "{\"width\": 320, \"height\": 50, \"refresh\": 0, \"ads\": [\"<p>one</p>\"]}");
		writeSpot("2", "{\"width\": 320, \"height\": 50, \"refresh\": 500, \"ads\": [\"<p>A</p>\", \"<p>B</p>\"]}");
		writeSpot("10", "<html>not json</html>");
		writeSpot("11", "");
		writeSpot("12", "{\"width\": 320, \"height\": 50, \"refresh\": 0, \"ads\": []}");
		writeSpot("13", "{\"width\": 300, \"height\": 50, \"refresh\": 0, \"ads\": [\"<p>one</p>\"]}");
		// AdServer sits in the unnamed package, which a named package cannot import, so it is
		// reached by reflection. Port 0 lets the system pick a free port, which is read back for
		// adUrl.
		server = (HttpServer) Class.forName("AdServer").getMethod("start", Path.class, int.class).invoke(null, spots, 0);
		adUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		// GetAdDataTask reads this property on each load, and listenerHearsEachErrorUntilRemoved
		// changes it, so it is reset before every test.
		System.setProperty("obdanex.ad.url", adUrl);
		// A new activity per test; the Cocos2dxActivity stub's getContext() then answers this one.
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
	}

	private static void writeSpot(String spot, String json) throws Exception {
		Files.write(spots.resolve(spot + ".json"), json.getBytes("UTF-8"));
	}

	private Cocos2dxObdanexAdModule create(String spot, float width) {
		// After the spot come x and y as screen fractions, then width and height. The listener is
		// set after loading has begun and still hears the result, because onPostExecute waits on
		// the main looper that only waitFor drains.
		Cocos2dxObdanexAdModule module = Cocos2dxObdanexAdModule.createAdView("key", spot, 0.125f, 0.25f, width, 50);
		module.mAdView.setListener(listener);
		return module;
	}

	/** Runs the main looper until done holds, for at most five seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms make the five seconds. The sleep lets the background request
		// progress, and idle() runs what it posted to the main thread, such as onPostExecute and
		// rotation ticks.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test on timeout rather than letting later asserts read a half-finished state.
		assertTrue(done.getAsBoolean());
	}

	private void awaitEvents(int count) throws InterruptedException {
		waitFor(() -> events.size() >= count);
	}

	static String shownHtml(Cocos2dxObdanexAdModule module) {
		// The banner's WebView is child 0 of the ad view; null means nothing has been loaded into
		// it yet.
		ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) module.mAdView.getChildAt(0)).getLastLoadDataWithBaseURL();
		return last == null ? null : last.data;
	}

	private static void assertMargins(FrameLayout.LayoutParams params, int... ltrb) {
		assertEquals(ltrb[0], params.leftMargin);
		assertEquals(ltrb[1], params.topMargin);
		assertEquals(ltrb[2], params.rightMargin);
		assertEquals(ltrb[3], params.bottomMargin);
	}

	@Test
	public void createAdViewShowsServerAdInHiddenBannerAtScreenFraction() throws Exception {
		Cocos2dxObdanexAdModule module = create("1", 320);
		awaitEvents(1);

		assertSame(activity.findViewById(android.R.id.content), module.mFrame.getParent());
		// The banner stays hidden after a successful load until setVisible(true).
		assertEquals(View.GONE, module.mAdView.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) module.mAdView.getLayoutParams();
		assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
		// 320 x 470 px screen: x 0.125 -> 40, y 0.25 from the bottom -> 352 from the top.
		assertMargins(params, 40, 352, 0, 0);
		assertEquals("[received]", events.toString());
		assertEquals(ObdanexAdView.makeHtml("<p>one</p>"), shownHtml(module));
		assertNull(module.mAdView.getObdanexError());
	}

	@Test
	public void setVisibleShowsAndHidesBannerWithCloseButton() {
		Cocos2dxObdanexAdModule module = create("1", 320);
		module.setXButton();

		module.setVisible(true);
		assertEquals(View.VISIBLE, module.mAdView.getVisibility());
		assertEquals(View.VISIBLE, module.xButton.getVisibility());
		module.setVisible(false);
		assertEquals(View.GONE, module.mAdView.getVisibility());
		assertEquals(View.GONE, module.xButton.getVisibility());
	}

	@Test
	public void closeButtonHidesAdWhenClicked() {
		Cocos2dxObdanexAdModule module = create("1", 320);
		module.setVisible(true);
		module.setXButton();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) module.xButton.getLayoutParams();
		assertEquals(Gravity.RIGHT | Gravity.TOP, params.gravity);
		// Top 332 is 20 px above the banner's top margin of 352, and the button sits 10 px in from
		// the right edge.
		assertMargins(params, 0, 332, 10, 0);
		assertEquals(R.drawable.btn_close, shadowOf(module.xButton.getBackground()).getCreatedFromResId());
		// performClick is true only when a click listener ran, and that listener hides both views.
		assertTrue(module.xButton.performClick());
		assertEquals(View.GONE, module.mAdView.getVisibility());
		assertEquals(View.GONE, module.xButton.getVisibility());
		assertSame(module.mFrame, module.xButton.getParent());
	}

	@Test
	public void setPositionFollowsAnchor() {
		Cocos2dxObdanexAdModule module = create("1", 320);
		int cv = Gravity.CENTER_VERTICAL, ch = Gravity.CENTER_HORIZONTAL;
		// anchor x, y, position x, y, then gravity and left, top, right, bottom margins on 320 x 470.
		float[][] rows = {
			{0, 0, .125f, .25f, Gravity.BOTTOM | Gravity.LEFT, 40, 0, 0, 117},
			{0, .5f, .125f, .75f, cv | Gravity.LEFT, 40, 0, 0, 117},
			{0, .5f, .125f, .25f, cv | Gravity.LEFT, 40, 117, 0, 0},
			{0, 1, .125f, .25f, Gravity.TOP | Gravity.LEFT, 40, 352, 0, 0},
			{.5f, 0, .75f, .25f, Gravity.BOTTOM | ch, 80, 0, 0, 117},
			{.5f, 0, .25f, .25f, Gravity.BOTTOM | ch, 0, 0, 80, 117},
			{.5f, .5f, .75f, .75f, cv | ch, 80, 0, 0, 117},
			{.5f, .5f, .25f, .25f, cv | ch, 0, 117, 80, 0},
			{.5f, 1, .75f, .25f, Gravity.TOP | ch, 80, 352, 0, 0},
			{.5f, 1, .25f, .25f, Gravity.TOP | ch, 0, 352, 80, 0},
			{1, 0, .75f, .25f, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 80, 117},
			{1, .5f, .75f, .75f, cv | Gravity.RIGHT, 0, 0, 80, 117},
			{1, .5f, .75f, .25f, cv | Gravity.RIGHT, 0, 117, 80, 0},
			{1, 1, .75f, .25f, Gravity.TOP | Gravity.RIGHT, 0, 352, 80, 0},
			{.3f, .3f, .75f, .25f, cv | ch, 0, 0, 0, 0},
		};
		// Each anchor axis picks the gravity: 0 is left or bottom, 0.5 is centre, 1 is right or
		// top. The position becomes a margin from that side, or from the centre when centred.
		// Example: anchor (0.5, 0.5) at (0.25, 0.25) is 80 px left of centre and 117.5 px below
		// it, which gives right 80 and top 117. An anchor of 0.3 matches no case and gives centre
		// gravity with zero margins.
		for (float[] row : rows) {
			module.setPosition(row[2], row[3], row[0], row[1]);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) module.mAdView.getLayoutParams();
			assertEquals((int) row[4], params.gravity);
			assertMargins(params, (int) row[5], (int) row[6], (int) row[7], (int) row[8]);
		}
	}

	@Test
	public void loadAsksServerAgain() throws Exception {
		// Spot 3 has no file yet, so the server answers 404 and the task reports
		// FAILED_AD_REQUEST.
		Cocos2dxObdanexAdModule module = create("3", 320);
		awaitEvents(1);
		assertEquals("[FAILED_AD_REQUEST]", events.toString());
		assertEquals(ObdanexError.FAILED_AD_REQUEST, module.mAdView.getObdanexError());

		writeSpot("3", "{\"width\": 320, \"height\": 50, \"refresh\": 500, \"ads\": [\"<p>new</p>\"]}");
		module.load();
		// events is never cleared here, so counts add up: 2 means the second load has finished.
		awaitEvents(2);
		assertEquals(ObdanexAdView.makeHtml("<p>new</p>"), shownHtml(module));
		assertNull(module.mAdView.getObdanexError());

		// A failed reload leaves no tags to rotate: the next ticks keep the ad shown.
		Files.delete(spots.resolve("3.json"));
		module.load();
		awaitEvents(3);
		// 700 ms is longer than the 500 ms interval spot 3 gave, so a rotation tick falls due
		// during this wait.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ObdanexAdView.makeHtml("<p>new</p>"), shownHtml(module));
		// Stops the rotation that the second load started.
		module.pause();
	}

	@Test
	public void releaseTakesBannerOffScreen() throws Exception {
		Cocos2dxObdanexAdModule module = create("2", 320);
		awaitEvents(1);
		FrameLayout frame = module.mFrame;
		WebView webView = (WebView) module.mAdView.getChildAt(0);

		// The frame and the WebView were taken first because release sets mAdView to null.
		module.release();
		assertNull(frame.getParent());
		assertNull(module.mAdView);
		// The wait is longer than spot 2's 500 ms interval, so still showing A means release
		// stopped the rotation.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ObdanexAdView.makeHtml("<p>A</p>"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void pauseAndResumeStopAndStartRotation() throws Exception {
		Cocos2dxObdanexAdModule module = create("2", 320);
		// The game resumes before the answer has given the interval; rotation still starts with it.
		module.resume();
		awaitEvents(1);
		String first = ObdanexAdView.makeHtml("<p>A</p>"), second = ObdanexAdView.makeHtml("<p>B</p>");
		assertEquals(first, shownHtml(module));
		// With two tags and a 500 ms interval, the banner moves from A to B well within waitFor's
		// five seconds.
		waitFor(() -> !first.equals(shownHtml(module)));
		assertEquals(second, shownHtml(module));

		module.pause();
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second, shownHtml(module));

		module.resume();
		waitFor(() -> !second.equals(shownHtml(module)));
		assertEquals(first, shownHtml(module));
		module.pause();
	}

	@Test
	public void setDebugModeTurnsLoggingOn() {
		Cocos2dxObdanexAdModule module = create("1", 320);
		// ShadowLog collects android.util.Log calls per tag, so an empty "Obdanex" list shows that
		// d() printed nothing while logging was off.
		module.setDebugMode(false);
		ObdanexLog.d("before");
		assertTrue(ShadowLog.getLogsForTag("Obdanex").isEmpty());

		module.setDebugMode(true);
		ObdanexLog.d("after");
		assertEquals("after", ShadowLog.getLogsForTag("Obdanex").get(0).msg);
	}

	@Test
	public void listenerHearsEachErrorUntilRemoved() throws Exception {
		String closedUrl;
		// Binding port 0 and closing the socket leaves a port with no listener, so the connect
		// fails and ends in FAILED_AD_REQUEST.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/ad";
		}
		// 480 is wider than the 320 px screen, so that case fails before any request. Spot 11's
		// empty file arrives as a 200 with no body.
		Object[][] cases = {
			{"1", 480f, adUrl, ObdanexError.AD_SIZE_TOO_LARGE},
			{"10", 320f, adUrl, ObdanexError.INVALID_RESPONSE_TYPE},
			{"11", 320f, adUrl, ObdanexError.FAILED_AD_DOWNLOAD},
			{"12", 320f, adUrl, ObdanexError.FAILED_AD_DOWNLOAD},
			{"13", 320f, adUrl, ObdanexError.AD_SIZE_DIFFERENCES},
			{"1", 320f, closedUrl, ObdanexError.FAILED_AD_REQUEST},
		};
		for (Object[] c : cases) {
			System.setProperty("obdanex.ad.url", (String) c[2]);
			events.clear();
			Cocos2dxObdanexAdModule module = create((String) c[0], (Float) c[1]);
			awaitEvents(1);
			assertEquals("[" + ((ObdanexError) c[3]).name() + "]", events.toString());
			assertEquals(c[3], module.mAdView.getObdanexError());
			assertNull(shownHtml(module));
		}

		System.setProperty("obdanex.ad.url", adUrl);
		events.clear();
		Cocos2dxObdanexAdModule module = create("1", 320);
		// With no listener there is no event to wait for, so the wait is on the loaded HTML
		// instead.
		module.mAdView.removeListener();
		waitFor(() -> shownHtml(module) != null);
		assertTrue(events.isEmpty());
	}

	@Test
	public void linkGoesToBrowser() {
		Cocos2dxObdanexAdModule module = create("1", 320);
		WebView webView = (WebView) module.mAdView.getChildAt(0);

		// Calls the client directly; true means the WebView does not load the URL itself.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/ad"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/ad", intent.getDataString());
	}

	@Test
	public void notifyAppLaunchHandsItsValuesOn() {
		// The CARController stub logs the values that Cocos2dxCaModule stored, at INFO under the
		// tag CARController.
		Cocos2dxCaModule.notifyAppLaunch("app", "c1", "p1", "cpi1", true);

		assertEquals(Log.INFO, ShadowLog.getLogsForTag("CARController").get(0).type);
		assertEquals("notifyAppLaunch appkey=app cid=c1 pid=p1 cpi=cpi1 nor=1 mcwait=true",
				ShadowLog.getLogsForTag("CARController").get(0).msg);
	}
}
