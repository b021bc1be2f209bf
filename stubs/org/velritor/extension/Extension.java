// Stand-in for the game engine's extension base class, which is not to be had here. The engine's
// activity sets the two statics and calls the lifecycle methods; extensions override them.
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Extension
{
	public static Activity mainActivity;
	public static Context mainContext;
	
	public void onCreate (Bundle savedInstanceState) {}
	
	public void onStart () {}
	
	public void onStop () {}
	
	public void onDestroy () {}
}
