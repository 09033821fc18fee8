/*
 * Drives the app's push receiver with broadcasts shaped like the push service's and checks what
 * follows from them. broadcast sends an intent with ACTION and runs the main looper, so the
 * receiver has handled it before the test reads any result. push builds a JSON message with a
 * title, content and a type/key/value payload, sends it as action 10001, and expects the receiver
 * to advance the shared static Constants.ReceiverId by one, so the value read beforehand is the
 * posted notification's id. The tests follow each notification's pending intent to the screen it
 * names, and send action 10002 to set the client id that login and registration pass to the
 * server.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import me.talredex.jinhuobao.avtivity.ArticleDetailActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.LoginActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyAddressActivity;
import me.talredex.jinhuobao.avtivity.MyCollectActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.avtivity.RegisterActivity;
import me.talredex.jinhuobao.avtivity.ShoppingCarActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.config.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends ShopTestBase {
	/** The action the manifest registers PushDemoReceiver for. */
	private static final String ACTION = "com.igexin.sdk.action.me.talredex.jinhuobao";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's NotificationManager; posted notifications can be looked up by id and
	 * counted through it.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Broadcasts as the push service does and delivers it to the manifest's receiver. */
	private void broadcast(Intent extras) {
		app.sendBroadcast(new Intent(ACTION).putExtras(extras));
		// sendBroadcast only queues delivery on the main looper, so without this idle the receiver
		// would not yet have run when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pushes a payload message; returns the notification it posted, checked to be the next id. */
	private Notification push(String title, String type, String key, String value) {
		// Read before the broadcast: if the counter is 5, the notification is posted under id 5
		// and the counter becomes 6, which the assertion after the broadcast checks.
		int id = Constants.ReceiverId;
		JsonObject payload = new JsonObject();
		payload.addProperty("type", type);
		payload.addProperty("key", key);
		payload.addProperty("value", value);
		JsonObject msg = new JsonObject();
		msg.addProperty("title", title);
		msg.addProperty("content", "about " + title);
		msg.add("payload", payload);
		// Action 10001 marks a payload message; the whole JSON message travels as UTF-8 bytes
		// under the payload extra.
		broadcast(new Intent().putExtra("action", 10001).putExtra("payload", msg.toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals(id + 1, Constants.ReceiverId);
		return notifications.getNotification(id);
	}

	private static Intent target(Notification n) {
		// The intent saved inside the notification's PendingIntent, so the target screen and
		// extras can be checked without starting anything.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushedMessageNotifiesAndOpensItsScreen() throws Exception {
		Notification n = push("New tea", "goodsInfo.html", "goodsId", "1");
		assertEquals("New tea", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("about New tea", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the pending intent records a started activity on the application shadow, which
		// is then built as a real GoodsDetailActivity with that intent.
		n.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final GoodsDetailActivity goods = Robolectric.buildActivity(GoodsDetailActivity.class, opened).setup().get();
		final TextView name = (TextView) goods.findViewById(R.id.txt_goodsname);
		// The goods name arrives from the server asynchronously, so the test waits until the view
		// has any text before comparing it with the seeded goods id 1.
		waitFor(() -> name.getText().length() > 0);
		assertEquals("西湖龙井茶 250g", name.getText().toString());
	}

	@Test
	public void eachTypeOpensItsScreenUnderItsOwnId() {
		// Parallel to screens: types[i] must open screens[i]; promotion and member pages both land
		// on MainActivity.
		String[] types = { "goodsInfo.html", "shopInfo.html", "article.html", "promotion.html", "member.html",
				"shoppingCart.html", "orderList.html", "favorites.html", "addressList.html" };
		Class<?>[] screens = { GoodsDetailActivity.class, StoreDetailActivity.class, ArticleDetailActivity.class,
				MainActivity.class, MainActivity.class, ShoppingCarActivity.class, MyOrderListActivity.class,
				MyCollectActivity.class, MyAddressActivity.class };
		// Counted before pushing, so the later check measures only the notifications this test
		// posts.
		int before = notifications.size();
		Notification[] posted = new Notification[types.length];
		for (int i = 0; i < types.length; i++)
			posted[i] = push("t" + i, types[i], "k" + i, "v" + i);
		// Nine more notifications means each push used a fresh id instead of replacing an earlier
		// one.
		assertEquals(before + types.length, notifications.size());
		// each notification keeps its own screen and extra after the later ones
		for (int i = 0; i < types.length; i++) {
			assertEquals("t" + i, posted[i].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(screens[i].getName(), target(posted[i]).getComponent().getClassName());
			assertEquals("v" + i, target(posted[i]).getStringExtra("k" + i));
		}
		// without a key the screen opens without an extra
		assertNull(target(push("none", "orderList.html", null, null)).getExtras());
		// a type that names no page opens the main screen
		assertEquals(MainActivity.class.getName(), target(push("odd", "unknown.html", "k", "v")).getComponent().getClassName());
	}

	@Test
	public void clientIdIsSentAtLoginAndRegister() throws Exception {
		// Action 10002 carries the client id; the receiver stores it in the static
		// Constants.CLIENTID, which the login and register requests below read.
		broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-42"));
		assertEquals("cid-42", Constants.CLIENTID);

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// These credentials match the seeded member; tap finds the button by its exact label.
		type(login, R.id.txt_username, "test");
		type(login, R.id.txt_password, "123456");
		tap(login, "登录");
		waitFor(() -> login.isFinishing());
		// Read from the server's member record, so this proves the login request carried the
		// client id.
		assertEquals("cid-42", member("test").get("cid").getAsString());

		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.txt_username, "newbie");
		type(register, R.id.txt_password, "abc123");
		type(register, R.id.txt_agin_password, "abc123");
		type(register, R.id.txt_email, "newbie@example.com");
		tap(register, "注册");
		waitFor(() -> register.isFinishing());
		// The register request must also have carried the same client id, stored on the new
		// member's record.
		assertEquals("cid-42", member("newbie").get("cid").getAsString());
	}

	/**
	 * Linear search of the server's members array by username; an absent name fails the test with
	 * an AssertionError naming it.
	 */
	private JsonObject member(String name) {
		for (com.google.gson.JsonElement m : server.db.getAsJsonArray("members"))
			if (m.getAsJsonObject().get("username").getAsString().equals(name))
				return m.getAsJsonObject();
		throw new AssertionError(name);
	}
}
