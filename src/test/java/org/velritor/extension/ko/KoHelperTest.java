/*
 * Checks KoHelper's static calls under Robolectric. Before each test it installs a download
 * executor, sets the activity statics, creates the helper and registers this object as the event
 * sink. The tests then inspect the helper's package-visible fields and the shadows of Android
 * services. Events arrive through notifyListeners and are kept in order as type and data pairs.
 */
package org.velritor.extension.ko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class KoHelperTest
{
	/**
	 * Holds the type and then the data of each event, so one event adds two entries, for example
	 * "webview-closed" and "".
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Installed for AsyncTask work in start. A test that needs a finished download shuts it down
	 * and waits on it, and stop cancels whatever is left.
	 */
	private final ExecutorService downloads = Executors.newSingleThreadExecutor();
	private Activity activity;
	private KoHelper helper;
	
	/**
	 * HaxeObject.call2 finds this method by its name and its two parameters; if either changes,
	 * call2 throws IllegalArgumentException.
	 */
	public void notifyListeners (String type, String data)
	{
		events.add(type);
		events.add(data);
	}
	
	@Before
	public void start ()
	{
		// Installed before the activity and the helper exist, so any task they start runs on this
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Extension.mainActivity = activity;
		Extension.mainContext = activity;
		helper = new KoHelper();
		helper.onCreate(null);
		KoHelper.setEventHandler(new HaxeObject(this));
	}
	
	@After
	public void stop ()
	{
		downloads.shutdownNow();
	}
	
	@Test
	public void webViewsOpenInOneContainerOverTheContent ()
	{
		KoHelper.initializeWebView("https://example.org/a");
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup container = helper.webViewContainer;
		assertSame(content, container.getParent());
		assertSame(helper.webView, container.getChildAt(0));
		assertSame(helper.webView, helper.close.getParent());
		assertEquals("https://example.org/a", shadowOf(helper.webView).getLastLoadedUrl());
		
		// A second open must reuse the same container and leave exactly one child in it, so the
		// new WebView replaces the old one and is not stacked on it.
		KoHelper.initializeWebView("https://example.org/b");
		assertSame(container, helper.webViewContainer);
		assertEquals(1, container.getChildCount());
		assertSame(helper.webView, container.getChildAt(0));
	}
	
	@Test
	public void closeButtonRemovesTheWebViewAndTellsTheScript ()
	{
		KoHelper.initializeWebView("https://example.org/");
		helper.close.performClick();
		// The main looper is idled so that anything the click posted runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, helper.webViewContainer.getChildCount());
		assertNull(helper.webView);
		assertEquals(Arrays.asList("webview-closed", ""), events);
	}
	
	@Test
	public void closeButtonGetsTheDownloadedImage () throws Exception
	{
		// Uses the odd size 3 by 2, so a bitmap of that width and height shows the served PNG was
		// the one used.
		BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(png, "png", bytes);
		// Port 0 lets the system pick a free port. With http.proxyHost set, plain HTTP requests go
		// to this server whatever host they name, and the context matches the image path.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/dump/game/messaging/imgs/close_hdpi.png", exchange -> {
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			KoHelper.initializeWebView("https://example.org/");
			// Shutdown lets the queued download finish. awaitTermination returns false after 30
			// seconds if it has not, which fails the test.
			downloads.shutdown();
			assertTrue(downloads.awaitTermination(30, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap image = ((BitmapDrawable) helper.close.getDrawable()).getBitmap();
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
	}
	
	@Test
	public void networkIsConnectedOnlyWithAnActiveNetwork ()
	{
		// Robolectric starts with an active, connected network, so true is expected first.
		assertTrue(KoHelper.isNetworkConnected());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is still the active one and marked available (the fourth argument), but its
		// DISCONNECTED state alone must make the result false. No active network at all must give
		// false too.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(KoHelper.isNetworkConnected());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(KoHelper.isNetworkConnected());
	}
	
	@Test
	public void deviceModelAndVersion ()
	{
		ShadowBuild.setModel("Tablet 7");
		assertEquals("Tablet 7", KoHelper.getAndroidBuildModel());
		// Expects the SDK level of this Robolectric run to be 35.
		assertEquals(35, KoHelper.getAndroidVersionNumber());
	}
	
	@Test
	public void availableStorageIsWholeMebibytesOfAvailableBlocks ()
	{
		// With 4096-byte blocks, 3000 available blocks make 12,288,000 bytes, or about 11.7 MiB,
		// truncated to 11. The 512 blocks below make exactly 2,097,152 bytes, or 2 MiB.
		ShadowStatFs.registerStats("/games/save", 9000, 5000, 3000);
		assertEquals(11, KoHelper.getAvailableStorage("/games/save"));
		// An empty path is expected to fall back to the data directory, so the stats are
		// registered there.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 9000, 5000, 512);
		assertEquals(2, KoHelper.getAvailableStorage(""));
	}
	
	@Test
	public void rateAppOpensTheStoreOrElseTheWebPage ()
	{
		String id = activity.getPackageName();
		// Activity checks are off by default, so startActivity records the market intent even
		// though nothing resolves it.
		KoHelper.rateApp();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=" + id), market.getData());
		
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=" + id);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		// A browser now resolves the web page, and with activity checks on, starting the
		// unresolved market intent throws. rateApp is therefore expected to fall back to the page
		// Uri.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		KoHelper.rateApp();
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
	}
	
	@Test
	public void disableStrictModePermitsEverything ()
	{
		// Starts from a strict policy with penaltyDeath, so the check proves disableStrictMode
		// replaced it. The policies are compared by toString because ThreadPolicy defines no
		// equals.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyDeath().build());
		KoHelper.disableStrictMode();
		assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
	}
}
