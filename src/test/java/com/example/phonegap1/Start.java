package com.example.phonegap1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): Main launched against the book server, its screen written to a PNG. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Shelf.serve();
		Main main = Shelf.launch().get();
		// thumbnails missing from the assets come from the server
		for (int pos = 0; pos < Shelf.grid(main).getCount(); pos++) {
			int shown = pos;
			Shelf.await(() -> Shelf.thumb(main, shown) != null);
		}
		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/shelf.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The shelf's screen: " + png.getAbsolutePath());
	}
}
