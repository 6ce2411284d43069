/*
 * Launches the app the way AppStartTest does and prints the front activity's class and visible
 * texts. It then draws the decor view into a bitmap and writes it as a PNG to
 * target/screenshot.png.
 */
package com.pribenix.iriveron;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the app as a phone's launcher does, prints the front screen's
 * class and visible texts and saves its screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.prepare();
		Activity front = AppHost.launch();
		System.out.println("Front screen: " + front.getClass().getName());
		System.out.println("Visible texts: " + AppHost.visibleTexts(front));
		View root = front.getWindow().getDecorView();
		// Native graphics mode makes the draw fill real pixels; the bitmap takes the decor view's
		// laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}
}
