// The start (see README): plays the engine and the script side under Robolectric, and prints what
// each call gives back and each event.
package org.velritor.extension.ko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

@RunWith(RobolectricTestRunner.class)
public class KoHelperExample
{
	/**
	 * Reached by name through the HaxeObject given to setEventHandler, which looks for a public
	 * method of this name with two parameters, so this signature must stay as it is; it prints
	 * each event the helper sends to the script side.
	 */
	public void notifyListeners (String type, String data)
	{
		System.out.println("event: " + type + " \"" + data + "\"");
	}
	
	@Test
	public void run () throws Exception
	{
		// Both values can be set with -Durl and -Ddir. With an empty dir, the folder below is the
		// data directory, which matches the path the helper is queried with.
		String url = System.getProperty("url", "https://example.org/");
		String dir = System.getProperty("dir", "/tmp");
		
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Extension.mainActivity = activity;
		Extension.mainContext = activity;
		KoHelper helper = new KoHelper();
		helper.onCreate(null);
		KoHelper.setEventHandler(new HaxeObject(this));
		
		KoHelper.disableStrictMode();
		System.out.println("disableStrictMode: thread policy " + StrictMode.getThreadPolicy());
		System.out.println("getAndroidBuildModel: " + KoHelper.getAndroidBuildModel());
		System.out.println("getAndroidVersionNumber: " + KoHelper.getAndroidVersionNumber());
		System.out.println("isNetworkConnected: " + KoHelper.isNetworkConnected());
		
		File folder = dir.isEmpty() ? Environment.getDataDirectory() : new File(dir);
		// Robolectric's StatFs knows only the paths registered with it, so the real folder's
		// total, free and usable bytes are each divided by the shadow's block size into block
		// counts.
		long block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / block),
				(int) (folder.getFreeSpace() / block), (int) (folder.getUsableSpace() / block));
		System.out.println("getAvailableStorage(\"" + dir + "\"): " + KoHelper.getAvailableStorage(dir) + " MiB");
		
		// The helper's background work is sent to this single-thread executor, so shutdown and
		// awaitTermination can wait up to 60 seconds for the close-button image download to finish
		// before it is read.
		ExecutorService downloads = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		KoHelper.initializeWebView(url);
		System.out.println("initializeWebView: loaded " + shadowOf(helper.webView).getLastLoadedUrl());
		downloads.shutdown();
		downloads.awaitTermination(60, TimeUnit.SECONDS);
		// Idling the main looper runs whatever the download posted back, so the drawable is in
		// place before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		BitmapDrawable image = (BitmapDrawable) helper.close.getDrawable();
		System.out.println("close button has an image: " + (image != null && image.getBitmap() != null));
		
		// The click sends the webview-closed event, which notifyListeners prints once the looper
		// is idled.
		helper.close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		
		KoHelper.rateApp();
		// No browser is registered here, so this shows the market Uri that rateApp starts first.
		System.out.println("rateApp: started " + shadowOf(activity).getNextStartedActivity().getData());
	}
}
