/*
 * Starts PlatformServer and prints the port that the login screen connects to. It then builds
 * LoginActivity under native graphics, draws its window into a bitmap and writes the bitmap as PNG
 * to target/start.png. Finally it stops the server.
 */
package com.dh.mm.android.platfrom.xc;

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

import standin.PlatformServer;

/**
 * The start: the stand-in platform servers and the launcher activity under Robolectric, with
 * what the screen shows written to target/start.png. Run it with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		PlatformServer server = new PlatformServer(new File("stubs/server/data"));
		// ports[0] is the port the login screen connects to, as LoginFlowTest's sign-in shows.
		int[] ports = server.start(0, 0, 0, 0);
		System.out.println("stand-in CMS on 127.0.0.1:" + ports[0]);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// setup has laid out the window, so its width and height are set before drawing.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist for this stream to open.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("the screen is in target/start.png");
		// Stopped only once the picture is written.
		server.stop();
	}
}
