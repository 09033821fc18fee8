package me.talredex.jinhuobao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Callable;

import me.talredex.jinhuobao.Control.PersonControl;

import me.talredex.jinhuobao.config.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ShopServer;

/** Starts the shop server's stand-in on 127.0.0.1 and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start(0);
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
		HashMap<String, Object> result = PersonControl.userLogin(params);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.putInfo("userkey", result.get("key"));
		app.putInfo("userid", result.get("userid"));
		app.putInfo("username", result.get("username"));
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
