package com.tormevik.villagegis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, as the host, starts the real VGISApplication and VGISMainActivity,
 * prints the title and saves a picture of the main screen as target/main-screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		VGISMainActivity activity = Robolectric.setupActivity(VGISMainActivity.class);
		System.out.println(activity.getTitle());
		View screen = activity.getWindow().getDecorView();
		// setupActivity has already laid the window out, so the decor view has a real size;
		// createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory, which is the project root when
		// Maven runs the test.
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main screen saved as " + png.getAbsolutePath());
	}
}
