/*
 * Lets a Haxe game drive Android features through static calls that reach the one instance stored
 * in onCreate. initializeWebView shows a web page in a full-screen container with a tappable close
 * image. The page is closed by tapping that image, and an open that fails sends "webview-closed"
 * to the Haxe callback registered by setEventHandler. Other static helpers report network state,
 * device model, SDK level and free storage in megabytes, and open the app's store listing.
 * onCreate must run before setEventHandler or initializeWebView has any effect, and all view work
 * runs on the UI thread.
 */
package org.velritor.extension.ko;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

public class KoHelper extends Extension
{
	
	
	/**
	 * Set in onCreate; until then the static wrappers below do nothing, so calls made earlier are
	 * dropped without error.
	 */
	private static KoHelper _instance = null;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		_instance = this;
	}
	
	@Override public void onStart () {}
	
	@Override public void onStop () {}
	
	@Override public void onDestroy() {}
  
	public WebView webView;
  public ImageView close;
	public LinearLayout webViewContainer;
	/**
	 * Stays null until setEventHandler runs, and while it is null no "webview-closed" notification
	 * is sent.
	 */
	public HaxeObject haxeCallback;
  
  /**
   * Returns at once; the view work is posted to the UI thread because Android views may only be
   * changed there.
   */
  public void doInitializeWebView(final String url){
    Log.i("KoHelper", "Attempting to access " + url);
    
		mainActivity.runOnUiThread (new Runnable () {
      public void run() {
        
        Log.i("KoHelper", "Initializing web view");
        
        // a web view still open is replaced, not left behind in the container
        if(webView != null){
          webViewContainer.removeView(webView);
          webView.destroy();
        }
        webView = new WebView(mainContext);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
				
				// addContainer holds back attaching a new container until the close image is set
				// up, and cancelOpen records whether that setup threw.
				boolean addContainer = false;
				boolean cancelOpen = false;
				
				// only add the container view ONCE
				if(webViewContainer == null){
					addContainer = true;
					
					webViewContainer = new LinearLayout(mainContext);
					webViewContainer.setPadding(40, 0, 40, 0);
				}
				
				// each new web view goes into the container, which may already exist
				webViewContainer.addView(webView);
					
				// A new close image is made on every open, and tapping it calls closeWebView.
				close = new ImageView(mainContext);
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){ 
						closeWebView();
					}
			 });
				
				try {
					Log.i("KoHelper", "Loading close image");
					// The download runs off the UI thread, so the image stays blank until
					// onPostExecute sets the bitmap; a failed download leaves it blank but does
					// not cancel the open.
					new DownloadImageTask(close).execute("http://studio.example/dump/game/messaging/imgs/close_hdpi.png");
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
					
					// margin
					params.setMargins(40, 40, 0, 0);
					webView.addView(close, params);
				} catch (Exception e) {
					e.printStackTrace();
					cancelOpen = true;
				}
			
				// The container is attached to the activity only when it was created in this call,
				// so later opens reuse it in place.
				if(!cancelOpen){
					// if success
					if(addContainer)
						mainActivity.addContentView(webViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					
					webView.loadUrl(url);
				}else{
					// if error
					webView.destroy();
					webView = null;
					// On failure the Haxe side gets the same "webview-closed" event as a normal
					// close.
					if(haxeCallback != null){
						mainActivity.runOnUiThread(new Runnable () {
							public void run() {
								haxeCallback.call2("notifyListeners", "webview-closed", "");
							}
						});
					}
				}
      }
    });
  }
  
  /**
   * Needs an open web view, since webView and webViewContainer are used without null checks; the
   * container is kept for the next open.
   */
  public void closeWebView(){
      Log.i("KoHelper", "Closing web view");
			
			webViewContainer.removeView(webView);
		
      webView.stopLoading();		
      webView.destroy();
      webView = null;
      
      if(haxeCallback != null){
        mainActivity.runOnUiThread(new Runnable () {
          public void run() {
            haxeCallback.call2("notifyListeners", "webview-closed", "");
          }
        });
      }
  }
  
  /**
   * permitAll lifts StrictMode checks only for the calling thread, for example letting it do
   * network I/O.
   */
  public static void disableStrictMode(){
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
  }
  
  public static boolean isNetworkConnected() {
      ConnectivityManager cm =
          (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      // A network that is still connecting also counts as connected.
      boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();
      
      if(isConnected)
          Log.e("KoHelper", "Network is connected"); 
      
      if(activeNetwork == null)
        Log.e("KoHelper", "Network is null"); 
      
      return isConnected;
  }
  
  public static String getAndroidBuildModel(){
    return android.os.Build.MODEL; 
  }
  
  public static int getAndroidVersionNumber(){
    return android.os.Build.VERSION.SDK_INT;
  }
  
  public static int getAvailableStorage(String fileDirectory){
		
		// An empty string selects the device data directory.
		if("".equals(fileDirectory)){
			File path = Environment.getDataDirectory();
			fileDirectory = path.getPath();
		}
		
		StatFs stats; 
		
		long availableBytes;
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			// >= API 18
			stats = new StatFs(fileDirectory);
			// The cast to long keeps the product from overflowing int: 1,000,000 blocks of 4096
			// bytes give 4,096,000,000 bytes.
			availableBytes = (long) stats.getAvailableBlocks() * stats.getBlockSize();
			// Whole megabytes, rounded down: 4,096,000,000 / 1,048,576 = 3906.25, returned as
			// 3906.
			return (int) (availableBytes / (1024 * 1024));
		}else{
			// legacy API
			stats = new StatFs(fileDirectory);
			availableBytes = (long) stats.getAvailableBlocks() * stats.getBlockSize();
			return (int) (availableBytes / (1024 * 1024));
		}
    
  }
  
  public static void rateApp(){
		// The market scheme opens the store app when one handles it.
		Uri marketUri = Uri.parse("market://details?id=" + mainContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		
		try {
			mainActivity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// Used when no activity handles the market link; this second startActivity is not
			// guarded.
			mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + mainContext.getPackageName())));
		}
  }
  
  /**
   * Has no effect before onCreate, and replaces any earlier callback.
   */
  public static void setEventHandler(HaxeObject haxeCallback){
    if(_instance != null)
      _instance.haxeCallback = haxeCallback;
  }
  
  public static void initializeWebView(String url){
    if(_instance != null)
      _instance.doInitializeWebView(url);
  }
	
	
	
	  private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
			private ImageView bmImage;

			public DownloadImageTask(ImageView bmImage) {
				this.bmImage = bmImage;
			}
			
			protected void onPreExecute(){
				
			}

			/**
			 * Only the first URL is read, and any failure yields a null bitmap.
			 */
			protected Bitmap doInBackground(String... urls) {
				Bitmap bitmap = null;
				try (InputStream in = new URL(urls[0]).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
	     
				return bitmap;
			}
	     
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread, so the image view can be updated here.
				bmImage.setImageBitmap(result);
			}
		}
	
	
}
