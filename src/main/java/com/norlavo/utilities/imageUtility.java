package com.norlavo.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class imageUtility {
	public static Bitmap toGrayscale(Bitmap bmOrg) {  
		int w=bmOrg.getWidth(); 
		int h=bmOrg.getHeight(); 
		// RGB_565 has no alpha channel, so the result keeps no transparency.
		Bitmap rzt = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);  
		// remove transparency 
		Canvas c = new Canvas(rzt); 
		Paint p = new Paint(); 
		ColorMatrix cm = new ColorMatrix();  
		// we set the saturation to 0, which will make the image completely desaturated, 
		//thus giving it a "black and white" look. 
		cm.setSaturation(0); 
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm); 
		p.setColorFilter(f); 
		// Drawn at 0,0 at the same size, so every pixel goes through the zero-saturation filter.
		c.drawBitmap(bmOrg, 0, 0, p);  
		return  rzt;
	 } 
	//Create a new Bitmap based on the half of the original (source) Bitmap  

	public static Bitmap halfBitmap(Bitmap bmOrg) { 
	        //Get the width and height of the original Bitmap  
	        int w = bmOrg.getWidth()/2; 
	        // Integer division rounds down, so 101x51 becomes 50x25; false turns off filtering.
	        int h = bmOrg.getHeight()/2; 
	        return Bitmap.createScaledBitmap(bmOrg, w, h, false); 
	    } 	
	 
}
