/*
 * Robolectric tests of the account flows: logging in, registering, logging out, the me tab's
 * profile and shortcuts, an expired key, a network failure, the distributor application with its
 * area chooser, and leaving by a double back press. Tests that start MainActivity keep its
 * controller in mainController, so the After method can detach it from EventBus. Activities a
 * screen starts are taken from its shadow and built to carry the flow on, and the login state is
 * read from the application's preferences. Answers from the server arrive later, so checks that
 * rest on them first wait for the expected text or state.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.security.Permission;


import de.greenrobot.event.EventBus;

import me.talredex.jinhuobao.Fragment.ShoppingCarFragment;
import me.talredex.jinhuobao.avtivity.AreaInfoActivity;
import me.talredex.jinhuobao.avtivity.DistributorActivity;
import me.talredex.jinhuobao.avtivity.LoginActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.avtivity.RegisterActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.view.CitySortModel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 login, register, logout and the me tab; J10 re-login; J17 distributor application; J1 exit. */
public class AccountTest extends ShopTestBase {
	/**
	 * Set by main() and meTabLeftBeforeItsReplies; JUnit makes a new test instance per test, so it
	 * starts null.
	 */
	private ActivityController<MainActivity> mainController;

	/** MainActivity never unregisters: the next tests must not get this one's events. */
	@After
	public void unregister() {
		// Checked first, since tests that never start MainActivity leave it null.
		if (mainController != null)
			EventBus.getDefault().unregister(mainController.get());
	}

	/**
	 * Where the app keeps userid, username and userkey; logging out leaves all three as empty
	 * strings.
	 */
	static SharedPreferences prefs() {
		return ((MyApplication) RuntimeEnvironment.getApplication()).getPreferences();
	}

	/** MainActivity started, on the given tab. */
	MainActivity main(int tab) {
		// setup() runs the activity up to resume; the tab is then checked and the main looper
		// idled so the tab's fragment is in place before its views are read.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		((RadioButton) mainController.get().findViewById(tab)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		return mainController.get();
	}

	/** The me tab's profile, once loaded. */
	MainActivity meTab() throws Exception {
		// radio_2 is the me tab; its name view stays empty until the profile is applied.
		MainActivity main = main(R.id.radio_2);
		waitFor(() -> text(main, R.id.user_name).length() > 0);
		return main;
	}

	static void waitToast(String text) throws Exception {
		// Only the latest toast counts, so a matching toast left from earlier ends the wait at
		// once.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginFromMeTabStoresMemberAndShowsProfile() throws Exception {
		MainActivity main = main(R.id.radio_2);
		// Before login the me tab shows its logged-out panel.
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_collect_null).getVisibility());
		main.findViewById(R.id.login).performClick();
		LoginActivity login = follow(main, LoginActivity.class).get();
		tap(login, "登录");
		// With both fields empty the refusal is read without waiting, unlike the server's answers
		// below.
		assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
		type(login, R.id.txt_username, "test");
		type(login, R.id.txt_password, "654321");
		tap(login, "登录");
		waitToast("用户名或密码错误");
		// A wrong password keeps the login screen open.
		assertFalse(login.isFinishing());
		type(login, R.id.txt_password, "123456");
		tap(login, "登录");
		waitFor(login::isFinishing);
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", prefs().getString("userid", ""));
		assertEquals("test", prefs().getString("username", ""));
		// The stored key has to be one of the member record's keys.
		assertTrue(member(0).getAsJsonArray("keys").toString().contains(prefs().getString("userkey", "-")));
		// back on the me tab, which loads with the stored key
		mainController.pause().resume();
		ImageView avatar = (ImageView) main.findViewById(R.id.imge_user);
		// A drawable not created from a resource id means a loaded avatar replaced the default
		// image.
		waitFor(() -> text(main, R.id.user_name).equals("test")
				&& main.findViewById(R.id.txt_send_count).getVisibility() == View.VISIBLE
				&& avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);
		assertEquals(View.GONE, main.findViewById(R.id.ll_collect_null).getVisibility());
		assertEquals("积分：120", text(main, R.id.user_point));
		assertEquals("预付款：500.00", text(main, R.id.user_predepoit));
		assertEquals("申请成为渠道商", text(main, R.id.txt_qudaoshang));
		assertTrue(main.findViewById(R.id.txt_qudaoshang).isEnabled());
		// seed: 3 orders to pay (待付款), 1 to send (待发货), 2 to receive (待收货)
		assertEquals("3", text(main, R.id.txt_new_count));
		assertEquals("1", text(main, R.id.txt_pay_count));
		assertEquals("2", text(main, R.id.txt_send_count));
		assertEquals("版本号：1.0", text(main, R.id.txt_versionname));
	}

	@Test
	public void registerRefusesMistakesAndLogsTheNewMemberIn() throws Exception {
		MainActivity main = main(R.id.radio_2);
		main.findViewById(R.id.login).performClick();
		LoginActivity login = follow(main, LoginActivity.class).get();
		tap(login, "注册新用户");
		// Choosing register finishes the login screen, so the register screen is taken from the
		// login activity's started intents.
		assertTrue(login.isFinishing());
		RegisterActivity reg = follow(login, RegisterActivity.class).get();
		type(reg, R.id.txt_username, "test");
		type(reg, R.id.txt_password, "abc123");
		type(reg, R.id.txt_agin_password, "abc124");
		tap(reg, "注册");
		// The email is still empty, so the completeness check fires before the mismatched
		// passwords are noticed.
		assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.txt_email, "new@example.com");
		tap(reg, "注册");
		assertEquals("俩次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.txt_agin_password, "abc123");
		tap(reg, "注册");
		// The form is now valid, but the existing user name is refused.
		waitToast("用户名已存在");
		type(reg, R.id.txt_username, "newbuyer");
		tap(reg, "注册");
		waitFor(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Registering also logs in: the new name is stored.
		assertEquals("newbuyer", prefs().getString("username", ""));
		// the new member's own profile, with no orders: no badges
		mainController.pause().resume();
		waitFor(() -> text(main, R.id.user_name).equals("newbuyer"));
		assertEquals("积分：0", text(main, R.id.user_point));
		// With no orders each badge is hidden rather than showing 0.
		assertEquals(View.GONE, main.findViewById(R.id.txt_new_count).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txt_pay_count).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txt_send_count).getVisibility());
	}

	@Test
	public void logoutThroughDialogShowsLoggedOutPanels() throws Exception {
		login();
		MainActivity main = meTab();
		main.findViewById(R.id.logout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您确定要退出该账号？", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
		// Cancel closes the dialog and keeps the key.
		dialog.findViewById(R.id.txt_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(prefs().getString("userkey", "").isEmpty());
		main.findViewById(R.id.logout).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.txt_confirm).performClick();
		assertFalse(dialog.isShowing());
		// The defaults differ from the expected value, so each of the three keys is shown to hold
		// an empty string rather than be absent.
		assertEquals("", prefs().getString("userkey", "x"));
		assertEquals("", prefs().getString("userid", "x"));
		assertEquals("", prefs().getString("username", "x"));
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_collect_null).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.scrollview).getVisibility());
		// Logging out also starts the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// the cart's logged-out panel, and its login button
		((RadioButton) main.findViewById(R.id.radio_3)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		View cart = null;
		// Cart stays null if no ShoppingCarFragment is attached, and the next lookup then fails
		// the test.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ShoppingCarFragment)
				cart = f.getView();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.ll_collect_null).getVisibility());
		cart.findViewById(R.id.login).performClick();
		follow(main, LoginActivity.class).get();
	}

	@Test
	public void meTabShortcutsAndComplaint() throws Exception {
		login();
		MainActivity main = meTab();
		int[] views = { R.id.txt_statenew, R.id.txt_statepay, R.id.txt_statesend, R.id.txt_statesuccess,
				R.id.txt_statecancel, R.id.txt_myorder };
		String[] states = { "state_new", "state_pay", "state_send", "state_success", "state_cancel", "state_new" };
		// Each shortcut must put its order state in the started intent; txt_myorder uses state_new
		// as well.
		for (int i = 0; i < views.length; i++) {
			main.findViewById(views[i]).performClick();
			// Peeked, not taken, so the last intent stays queued for follow below; the others are
			// taken inside the loop.
			Intent intent = shadowOf(main).peekNextStartedActivity();
			assertEquals(states[i], intent.getStringExtra("state"));
			if (i < views.length - 1)
				shadowOf(main).getNextStartedActivity();
		}
		MyOrderListActivity orders = follow(main, MyOrderListActivity.class).get();
		// state_new leaves btn_1 checked in the order list.
		assertTrue(((RadioButton) orders.findViewById(R.id.btn_1)).isChecked());
		main.findViewById(R.id.txt_complain).performClick();
		AlertDialog complain = ShadowAlertDialog.getLatestAlertDialog();
		// The complaint dialog shows a contact mail that its positive button copies to the
		// clipboard.
		assertTrue(shadowOf(complain).getMessage().toString().contains("kefu@example.com"));
		complain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so the copy and its toast have run.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("kefu@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredKeyOpensReloginDialog() throws Exception {
		// A stored key the server does not accept, so opening the me tab leads to the relogin
		// dialog.
		prefs().edit().putString("userkey", "0badc0ffee").apply();
		MainActivity main = main(R.id.radio_2);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.showedToast("请登录"));
		// The rejected key is cleared before the dialog is answered.
		assertEquals("", prefs().getString("userkey", "x"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("当前登陆已经失效，是否重新登陆", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		TextView now = (TextView) dialog.findViewById(R.id.txt_confirm);
		assertEquals("现在登陆", now.getText().toString());
		// Confirm closes the dialog and opens the login screen.
		now.performClick();
		assertFalse(dialog.isShowing());
		follow(main, LoginActivity.class).get();
	}

	@Test
	public void networkFailureIsShownAndKeepsTheMember() throws Exception {
		login();
		String key = prefs().getString("userkey", "");
		// All requests now go to an address where the test expects the connection to fail.
		Constants.URL = "http://127.0.0.1:1/";
		MainActivity main = main(R.id.radio_2);
		waitFor(() -> ShadowToast.showedToast("网络连接失败"));
		shadowOf(Looper.getMainLooper()).idle();
		// A network failure opens no relogin dialog and keeps the stored key, unlike a rejected
		// key.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(key, prefs().getString("userkey", ""));
		// The key is cleared directly to leave the member logged out before logging in again.
		prefs().edit().putString("userkey", "").apply();
		main.findViewById(R.id.login).performClick();
		LoginActivity login = follow(main, LoginActivity.class).get();
		type(login, R.id.txt_username, "test");
		type(login, R.id.txt_password, "123456");
		// Reset so the earlier failure toast cannot satisfy waitToast before the login request has
		// failed.
		ShadowToast.reset();
		tap(login, "登录");
		waitToast("网络连接失败");
		assertFalse(login.isFinishing());
		// A dialog was shown while logging in, since one exists now though none did above, and the
		// failure closes it.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void meTabLeftBeforeItsReplies() throws Exception {
		login();
		Constants.URL = "http://127.0.0.1:1/";
		// Built directly rather than through main(), so the looper is not idled and the requests
		// are still pending when the activity goes.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		((RadioButton) mainController.get().findViewById(R.id.radio_2)).setChecked(true);
		mainController.get().getSupportFragmentManager().executePendingTransactions(); // its requests start
		// Destroyed before any reply can arrive.
		mainController.pause().stop().destroy();
		CartTest.settle(); // the failed replies find the tab gone, and show nothing
		assertFalse(ShadowToast.showedToast("网络连接失败"));
	}

	/** Opens the chooser from the form's field, picks name and hands its result back. */
	static AreaInfoActivity choose(DistributorActivity form, int field, String name) throws Exception {
		form.findViewById(field).performClick();
		// The form asked for a result; that request's intent and code drive the chooser built
		// next.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		AreaInfoActivity area = Robolectric.buildActivity(AreaInfoActivity.class, asked.intent).setup().get();
		ListView list = (ListView) area.findViewById(R.id.country_lvcountry);
		// Waits for the area list to arrive before reading it.
		waitFor(() -> list.getAdapter() != null);
		if (name == null) {
			// No name means backing out without a choice.
			area.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else {
			int pos = 0;
			// Linear search by name; a name not in the list runs the loop past the last item.
			while (!((CitySortModel) list.getAdapter().getItem(pos)).getName().equals(name))
				pos++;
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		}
		assertTrue(area.isFinishing());
		// A pick and a back press both answer with the request code as the result code.
		assertEquals(asked.requestCode, shadowOf(area).getResultCode());
		// Hands the chooser's result back to the form as the framework would.
		shadowOf(form).receiveResult(asked.intent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
		return area;
	}

	@Test
	public void distributorApplicationWithAreaChooser() throws Exception {
		login();
		MainActivity main = meTab();
		main.findViewById(R.id.txt_qudaoshang).performClick();
		DistributorActivity form = follow(main, DistributorActivity.class).get();
		form.findViewById(R.id.textView_city_content).performClick();
		assertEquals("请先对上一级地区信息进行选择", ShadowToast.getTextOfLatestToast());
		// The city field with no province chosen starts nothing.
		assertNull(shadowOf(form).getNextStartedActivity());
		choose(form, R.id.textView_province_content, "浙江省");
		AreaInfoActivity cities = choose(form, R.id.textView_city_content, "杭州市");
		// The city chooser is asked for the chosen province by its id, 4 for that province.
		assertEquals("4", cities.getIntent().getStringExtra("area_id"));
		choose(form, R.id.textView_area_content, "西湖区");
		assertEquals("浙江省杭州市西湖区", text(form, R.id.textView_province_content) + text(form, R.id.textView_city_content)
				+ text(form, R.id.textView_area_content));
		type(form, R.id.editText_distributor, "南山批发部");
		type(form, R.id.editText_address_info, "科技园路1号");
		type(form, R.id.editText_name, "张三");
		type(form, R.id.editText_email, "zs@example.com");
		tap(form, "提交申请");
		// Only the phone number is still missing.
		waitToast("请将申请信息填写完整");
		// a refusal without the login flag leaves the member logged in
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(prefs().getString("userkey", "").isEmpty());
		type(form, R.id.editText_phone, "13800000000");
		tap(form, "提交申请");
		waitFor(form::isFinishing);
		assertEquals("申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		// The stored store address joins the three chosen areas, and the application starts at
		// state 10.
		assertEquals("浙江省杭州市西湖区", member(0).getAsJsonObject("agent_apply").get("agent_store_address").getAsString());
		assertEquals("10", member(0).get("apply_state").getAsString());
		// the me tab's label and whether it opens the form follow apply_state
		String[][] states = { { "10", "渠道商审核中", "false" }, { "50", "申请未通过，重新申请", "true" }, { "20", "渠道商", "false" } };
		for (String[] st : states) {
			// The member record is changed directly, and resume reloads the tab from it.
			member(0).addProperty("apply_state", st[0]);
			mainController.pause().resume();
			waitFor(() -> text(main, R.id.txt_qudaoshang).equals(st[1]));
			assertEquals(Boolean.parseBoolean(st[2]), main.findViewById(R.id.txt_qudaoshang).isEnabled());
		}
	}

	@Test
	public void areaChooserResultCodes() throws Exception {
		login();
		// The form is built on its own, without the me tab.
		DistributorActivity form = Robolectric.buildActivity(DistributorActivity.class).setup().get();
		AreaInfoActivity provinces = choose(form, R.id.textView_province_content, "广东省");
		// The first level's chooser is titled for provinces.
		assertEquals("选择省份", text(provinces, R.id.txt_area_totil));
		AreaInfoActivity cities = choose(form, R.id.textView_city_content, "深圳市");
		// sorted by pinyin: 佛山 广州 深圳 珠海
		assertEquals("佛山市", ((CitySortModel) ((ListView) cities.findViewById(R.id.country_lvcountry)).getAdapter().getItem(0)).getName());
		choose(form, R.id.textView_area_content, "南山区");
		// back from the district list answers the level's code with no area: the choice stays
		choose(form, R.id.textView_area_content, null);
		assertEquals("南山区", text(form, R.id.textView_area_content));
		// a new province clears city and district, and the district waits for a city again
		choose(form, R.id.textView_province_content, "江苏省");
		assertEquals("", text(form, R.id.textView_city_content) + text(form, R.id.textView_area_content));
		form.findViewById(R.id.textView_area_content).performClick();
		assertEquals("请先对上一级地区信息进行选择", ShadowToast.getTextOfLatestToast());
	}

	/** The app's exit is refused while this is set, to keep the test's JVM. */
	@SuppressWarnings("removal")
	static final SecurityManager NO_EXIT = new SecurityManager() {
		// Allowing every other check lets the rest of the test run as usual under this manager.
		@Override
		public void checkPermission(Permission p) {
		}

		@Override
		public void checkExit(int status) {
			// The status goes into the message, so the test can check that exit was called with 0.
			throw new SecurityException("exit " + status);
		}
	};

	@SuppressWarnings("removal")
	@Test
	public void backOnceShowsToastTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity main = main(R.id.radio_0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Installed only around the presses and removed in finally, so later tests run without it.
		System.setSecurityManager(NO_EXIT);
		try {
			main.dispatchKeyEvent(back);
			// The first back press only warns and leaves the activity running.
			assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
			assertFalse(main.isFinishing());
			// A second press within the window calls System.exit(0), which the manager turns into
			// this exception.
			SecurityException exit = assertThrows(SecurityException.class, () -> main.dispatchKeyEvent(back));
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The activity was finished before exit was attempted.
		assertTrue(main.isFinishing());
	}
}
