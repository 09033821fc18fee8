/*
 * Runs the app from its launcher screen and captures what it shows. It first lets the main looper
 * and background work run for about three seconds. It then lays MainActivity's window out at 480
 * by 800, prints each visible non-empty text in tree order, and draws the window into a PNG.
 */
package me.talredex.jinhuobao;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import me.talredex.jinhuobao.avtivity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start run: starts the launcher screen against the server stand-in, waits until
 * MainActivity shows its home tab, prints the texts on the screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ShopTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = StartTest.launch();
		for (int i = 0; i < 30; i++) {
			// Each pass advances the main looper by 100 ms of clock time and also sleeps 100 ms of
			// real time, so replies on other threads can arrive between passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = main.getWindow().getDecorView();
		// Fixes the window at 480 by 800 pixels before drawing, so the layout matches the bitmap's
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path is resolved from the working directory, and the target folder must
		// already exist or opening the file fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped with its whole subtree, so texts under a hidden or
		// gone group are left out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
