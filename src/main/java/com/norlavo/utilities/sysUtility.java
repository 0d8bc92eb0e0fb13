/*
 * Static helpers that read the default display of the given activity's window manager: its size
 * into a Point the caller supplies, its density factor, and a summary string.
 */
package com.norlavo.utilities;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public final class sysUtility {

	public static void getDeviceSize(Activity at, Point size){
		Display dp=at.getWindowManager().getDefaultDisplay();
		dp.getSize(size);
	}
	
	public static float getDensity (Activity at){
		Display display=at.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics); 
		return metrics.density;
	}
	
	public static String ScreenInfo(Activity at) {
		String rzt="";
		Display display=at.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics); 
		// The labels are joined without separators, so a density of 2.0 at 320 dpi gives "density
		// :2.0D density :320…".
		rzt += ("density :"+metrics.density);
		rzt += ("D density :"+metrics.densityDpi);
		rzt += ("width pix :"+metrics.widthPixels);
		rzt += ("xdpi :"+metrics.xdpi);
		rzt += ("ydpi :"+metrics.ydpi);
		return rzt;
	}	
}
