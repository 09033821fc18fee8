/*
 * Shared base for the app's screen tests, run under Robolectric. Before each test it starts
 * ShopServer and rewrites the static Constants.URL and UPDATE_URL to point at it, and after each
 * test it stops it, so settings one test changes are reset by the next setup. Static helpers find
 * views and buttons, type into fields, follow started screens and run the main looper until a
 * condition holds, letting subclasses script the UI step by step.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.concurrent.Callable;

import me.talredex.jinhuobao.Control.PersonControl;

import me.talredex.jinhuobao.config.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ShopServer;

/** Starts the shop server's stand-in on 127.0.0.1 and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start(0);
		// Constants fields are static and outlive a test, so each setup rewrites them for the new
		// server; UPDATE_URL is derived from the same base.
		Constants.URL = server.url();
		Constants.UPDATE_URL = server.url() + "data/resource/app/update.json";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs the seeded member in through PersonControl and stores it as LoginActivity does. */
	public static void login() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", "test");
		params.put("password", "123456");
		// Calls PersonControl directly on the test thread, so the result is available at once
		// without running any activity.
		HashMap<String, Object> result = PersonControl.userLogin(params);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.putInfo("userkey", result.get("key"));
		app.putInfo("userid", result.get("userid"));
		app.putInfo("username", result.get("username"));
	}

	/** The stand-in's member at index i (0: the seeded member). */
	protected JsonObject member(int i) {
		return server.db.getAsJsonArray("members").get(i).getAsJsonObject();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The button showing text, under root. */
	static Button button(View root, String text) {
		// Depth-first search in child order: the first Button whose text equals text exactly wins;
		// null if none, so tap then fails with a NullPointerException.
		if (root instanceof Button && text.equals(((Button) root).getText().toString()))
			return (Button) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void tap(Activity a, String text) {
		button(a.getWindow().getDecorView(), text).performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Follows the screen a started, which must be a screen, and opens it. */
	static <T extends Activity> ActivityController<T> follow(Activity a, Class<T> screen) {
		// getNextStartedActivity consumes the entry, so a second call sees the next screen
		// started, not this one.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed condition, so a condition already true
		// returns on the first pass.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling first runs any callbacks posted by background work, so the condition sees
			// their effects; the 20 ms sleep gives that work time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
