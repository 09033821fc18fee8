/*
 * Tests the order list and order detail screens reached from the me tab. It covers cancel, pay and
 * confirm receipt for each order state, the shortcut entries that open a state tab, paging,
 * reloads after actions, pull to refresh, and failed loads. The static helpers open, layout, pull,
 * confirm and started are also used by FavouriteTest. Payment goes through the static
 * PayTask.service hook; payService wraps the default answer to record each order info, and @After
 * restores it. Outcomes are checked against the server's stored order states through orderState.
 */
package me.talredex.jinhuobao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyOrderDetailActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.config.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderListTest extends ShopTestBase {
	/**
	 * Captured when the class loads, so it holds the hook before any test here replaces it.
	 */
	private static final Function<String, String> UNPAID = PayTask.service;
	/**
	 * Each test instance gets its own list of the order info strings sent to payment.
	 */
	private final List<String> paid = new ArrayList<>();

	@After
	public void unpaid() {
		PayTask.service = UNPAID;
	}

	/** Logs in, starts the app and shows the me tab. */
	static MainActivity meTab() throws Exception {
		login();
		MainActivity main = StartTest.launch();
		// radio_2 is the me tab, whose entries open the order and favourite screens.
		main.findViewById(R.id.radio_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The screen a started, and the given extra of its intent. */
	static String started(Activity a, String extra) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Strips the package from the class name and appends one extra. For example, goods 8 gives
		// "GoodsDetailActivity 8".
		return i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getExtras().get(extra);
	}

	static <T extends Activity> T open(Class<T> screen, int entry) throws Exception {
		MainActivity main = meTab();
		main.findViewById(entry).performClick();
		return follow(main, screen).get();
	}

	/** Lets the views lay out. */
	static void layout() {
		// Idles for 200 ms of looper time, so delayed posts such as layout passes also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Pulls the list down by dy pixels and lets go. */
	static void pull(View list, float dy) {
		// Presses at y = 10, moves in ten equal steps 10 ms apart, and lets go 200 ms in at y = 10
		// + dy. With dy 400 the moves reach 50, 90 and so on up to 410.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	static void confirm(String title) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Checks the dialog's title before confirming, so the test fails if a different dialog
		// opened.
		assertEquals(title, ((TextView) d.findViewById(R.id.txt_title)).getText().toString());
		d.findViewById(R.id.txt_confirm).performClick();
	}

	/** The order (store) views of the list's rows, as the adapter builds them, or as shown when shown. */
	static List<View> orders(ListView list, boolean shown) {
		List<View> l = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// shown=true reads the laid-out children, which can be tapped. shown=false builds every
		// adapter view fresh, so rows off screen count too.
		int n = a == null ? 0 : shown ? list.getChildCount() : a.getCount();
		for (int i = 0; i < n; i++) {
			// A list row can hold several order views under layout_orderlist. The header and
			// footer have none, and the null check skips them.
			ViewGroup g = (shown ? list.getChildAt(i) : a.getView(i, null, list)).findViewById(R.id.layout_orderlist);
			for (int j = 0; g != null && j < g.getChildCount(); j++)
				l.add(g.getChildAt(j));
		}
		return l;
	}

	static List<String> states(ListView list) {
		List<String> s = new ArrayList<>();
		for (View v : orders(list, false))
			s.add(((TextView) v.findViewById(R.id.textView_all_info_state)).getText().toString());
		return s;
	}

	static String shown(View v, int id) {
		View b = v.findViewById(id);
		// A hidden or gone view reads as "", so a missing button shows as an empty slot in the
		// action strings.
		return b.getVisibility() == View.VISIBLE ? ((TextView) b).getText().toString() : "";
	}

	String orderState(String id) {
		// Searches the stored orders for the id and returns null if no order has it.
		for (com.google.gson.JsonElement e : server.db.getAsJsonArray("orders"))
			if (e.getAsJsonObject().get("order_id").getAsString().equals(id))
				return e.getAsJsonObject().get("order_state").getAsString();
		return null;
	}

	void payService() {
		// Records each order info, then answers as the default hook would, so the result screen
		// still reports failure.
		PayTask.service = info -> {
			paid.add(info);
			return UNPAID.apply(info);
		};
	}

	@Test
	public void orderListCancelPayReceiveAndOpen() throws Exception {
		MyOrderListActivity a = open(MyOrderListActivity.class, R.id.txt_myorder);
		ListView list = a.findViewById(R.id.listView_order_list);
		waitFor(() -> states(list).size() == 3);
		// The first tab lists the three unpaid orders.
		assertEquals(asList("待付款", "待付款", "待付款"), states(list));
		layout();
		// Cancelling the first order shown stores order 3 with state "0" and removes it from the
		// tab.
		orders(list, true).get(0).findViewById(R.id.button_cancel_event).performClick();
		confirm("确定要取消该订单吗？");
		waitFor(() -> states(list).size() == 2);
		assertEquals("0", orderState("3"));
		assertEquals("取消订单成功！", ShadowToast.getTextOfLatestToast());

		layout();
		View row = orders(list, true).get(0);
		payService();
		// Paying sends order 2's trade number, and the result screen receives result false.
		row.findViewById(R.id.button_state_event).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(paid.get(0).contains("out_trade_no=\"560001795140900001\""));
		assertEquals("PayResultActivity false", started(a, "result"));
		// The same row opens the detail of order 2, and its first goods opens goods 8.
		row.performClick();
		assertEquals("MyOrderDetailActivity 2", started(a, "order_id"));
		((ViewGroup) row.findViewById(R.id.layout_goodslist)).getChildAt(0).performClick();
		assertEquals("GoodsDetailActivity 8", started(a, "goodsId"));

		// btn_3 shows the two orders awaiting receipt. Confirming the first stores order 6 as "40"
		// and leaves one order.
		a.findViewById(R.id.btn_3).performClick();
		waitFor(() -> states(list).equals(asList("待收货", "待收货")));
		layout();
		orders(list, true).get(0).findViewById(R.id.button_state_event).performClick();
		confirm("确定已经收货了吗？");
		waitFor(() -> states(list).size() == 1);
		assertEquals("40", orderState("6"));
	}

	@Test
	public void orderDetailShowsOrderAndCancels() throws Exception {
		MyOrderListActivity list = open(MyOrderListActivity.class, R.id.txt_myorder);
		waitFor(() -> states(list.findViewById(R.id.listView_order_list)).size() == 3);
		layout();
		orders(list.findViewById(R.id.listView_order_list), true).get(0).performClick();
		MyOrderDetailActivity d = follow(list, MyOrderDetailActivity.class).get();
		waitFor(() -> d.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
		View v = d.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.txt_name, R.id.txt_telephone, R.id.txt_address, R.id.textView_store_content, R.id.txt_ordersn,
				R.id.textView_all_info_fare_content, R.id.textView_all_info_price_content, R.id.textView_all_info_state })
			texts.add(shown(v, id));
		assertEquals(asList("收货人：张三", "13800000000", "收货地址：广东省 深圳市 南山区 科技园路1号", "优品服饰数码", "订单编号：2026112514303",
				"¥10.00", "¥69.80", "待付款"), texts);
		ListView goods = d.findViewById(R.id.layout_list_goods);
		layout();
		View g = goods.getChildAt(0);
		// The name, price and count of the goods row are read as one string.
		assertEquals("快充数据线 1米 ¥:29.90 X2", shown(g, R.id.textView_goods_name) + " " + shown(g, R.id.textView_goods_price_content) + " "
				+ shown(g, R.id.textView_goods_count_content));
		goods.performItemClick(g, 0, 0);
		assertEquals("GoodsDetailActivity 18", started(d, "goodsId"));
		// The store line opens the store of that order, store 3.
		d.findViewById(R.id.layout_store).performClick();
		assertEquals("StoreDetailActivity 3", started(d, "storeId"));

		payService();
		// Payment from the detail uses order 3's trade number.
		d.findViewById(R.id.txt_right).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertTrue(paid.get(0).contains("out_trade_no=\"560001795588200003\""));
		assertEquals("PayResultActivity false", started(d, "result"));
		d.findViewById(R.id.txt_left).performClick();
		confirm("确定要取消该订单吗？");
		// Once cancelled, the detail shows the cancelled state and hides both action buttons.
		waitFor(() -> shown(v, R.id.textView_all_info_state).equals("已取消"));
		assertEquals("0", orderState("3"));
		assertEquals("", shown(v, R.id.txt_left) + shown(v, R.id.txt_right));
	}

	@Test
	public void shortcutsOpenTheirStateTabs() throws Exception {
		MainActivity main = meTab();
		// These arrays are read in parallel: shortcut i must check tab i and mark i and list
		// counts[i] orders, all in states[i].
		int[] entries = { R.id.txt_statenew, R.id.txt_statepay, R.id.txt_statesend, R.id.txt_statesuccess, R.id.txt_statecancel };
		int[] tabs = { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_5, R.id.btn_6 };
		int[] marks = { R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_5, R.id.img_6 };
		String[] states = { "待付款", "待发货", "待收货", "交易完成", "已取消" };
		int[] counts = { 3, 1, 2, 1, 1 };
		MyOrderListActivity a = null;
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			a = follow(main, MyOrderListActivity.class).get();
			ListView list = a.findViewById(R.id.listView_order_list);
			waitFor(() -> list.getAdapter() != null);
			assertTrue(((android.widget.RadioButton) a.findViewById(tabs[i])).isChecked());
			assertTrue(((android.widget.RadioButton) a.findViewById(marks[i])).isChecked());
			List<String> expected = new ArrayList<>();
			for (int k = 0; k < counts[i]; k++)
				expected.add(states[i]);
			assertEquals(expected, states(list));
		}
		// a tab without orders says so
		server.db.getAsJsonArray("orders").remove(3);
		// Removing the fourth stored order leaves the btn_2 tab with no orders, so the tab shows a
		// toast and an empty list.
		ListView list = a.findViewById(R.id.listView_order_list);
		a.findViewById(R.id.btn_2).performClick();
		waitFor(() -> "暂无订单！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, states(list).size());
		assertTrue(((android.widget.RadioButton) a.findViewById(R.id.img_2)).isChecked());
	}

	@Test
	public void pagingRefreshAndReloads() throws Exception {
		ActivityController<MyOrderListActivity> c;
		MainActivity main = meTab();
		assertEquals("我的订单", text(main, R.id.txt_myorder));
		main.findViewById(R.id.txt_myorder).performClick();
		c = follow(main, MyOrderListActivity.class);
		MyOrderListActivity a = c.get();
		ListView list = a.findViewById(R.id.listView_order_list);
		waitFor(() -> states(list).size() == 3);
		// btn_0 shows every order, five to a page, with page 1 in the order given next.
		a.findViewById(R.id.btn_0).performClick();
		List<String> page1 = asList("已取消", "交易完成", "待收货", "待收货", "待发货");
		waitFor(() -> states(list).equals(page1));
		TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		// The footer loads page 2, adding three orders, so the list holds 8.
		waitFor(() -> states(list).size() == 8);
		assertEquals("待付款", states(list).get(5));
		footer.performClick(); // page 2 held under 4 rows: no more loading
		assertEquals("查看更多", footer.getText().toString());

		// back on the screen after paging: page 1 again, not page 2 twice
		c.pause().stop().restart().start().resume();
		waitFor(() -> states(list).equals(page1));

		// cancel and receipt after paging: the tab is reloaded from page 1
		footer.performClick();
		waitFor(() -> states(list).size() == 8);
		// Cancelling the sixth order, which comes from page 2, reloads the tab from page 1.
		orders(list, false).get(5).findViewById(R.id.button_cancel_event).performClick();
		confirm("确定要取消该订单吗？");
		waitFor(() -> "取消订单成功！".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> states(list).equals(page1));
		footer.performClick();
		waitFor(() -> states(list).size() == 8);
		// Confirming receipt of the third order turns it to completed and also reloads from page
		// 1.
		orders(list, false).get(2).findViewById(R.id.button_state_event).performClick();
		confirm("确定已经收货了吗？");
		waitFor(() -> states(list).equals(asList("已取消", "交易完成", "交易完成", "待收货", "待发货")));

		// pull to refresh loads page 1 and closes the header
		server.db.getAsJsonArray("orders").remove(7);
		TextView header = (TextView) list.getAdapter().getView(0, null, list);
		layout();
		pull(list, 400);
		// The header shows its refreshing text while the pull is handled. After the reply it
		// returns to the idle text at zero height.
		assertEquals("正在刷新...", header.getText().toString());
		waitFor(() -> states(list).get(0).equals("交易完成"));
		assertEquals("下拉刷新", header.getText().toString());
		assertEquals(0, header.getHeight());
	}

	@Test
	public void actionsOfEachOrderState() throws Exception {
		MyOrderListActivity a = open(MyOrderListActivity.class, R.id.txt_myorder);
		ListView list = a.findViewById(R.id.listView_order_list);
		waitFor(() -> states(list).size() == 3);
		a.findViewById(R.id.btn_0).performClick();
		waitFor(() -> states(list).size() == 5);
		// The footer of the all tab loads page 2, giving all eight orders.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> states(list).size() == 8);
		List<String> actions = new ArrayList<>();
		for (View v : orders(list, false))
			actions.add(shown(v, R.id.textView_all_info_state) + ":" + shown(v, R.id.button_cancel_event) + "," + shown(v, R.id.button_state_event));
		// Unpaid orders offer cancel and pay, orders awaiting receipt offer confirm, and every
		// other state offers no action.
		assertEquals(asList("已取消:,", "交易完成:,", "待收货:,确认收货", "待收货:,确认收货", "待发货:,", "待付款:取消订单,立即支付",
				"待付款:取消订单,立即支付", "待付款:取消订单,立即支付"), actions);

		// the detail offers the same; receipt confirmed there
		actions.clear();
		// Positions 0, 1, 2, 4 and 5 cover each distinct state once, since 3 repeats 2 and 6 and 7
		// repeat 5.
		for (int k : new int[] { 0, 1, 2, 4, 5 }) {
			orders(list, false).get(k).performClick();
			MyOrderDetailActivity d = follow(a, MyOrderDetailActivity.class).get();
			View v = d.getWindow().getDecorView();
			waitFor(() -> d.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
			actions.add(shown(v, R.id.textView_all_info_state) + ":" + shown(v, R.id.txt_left) + "," + shown(v, R.id.txt_right));
			// Receipt is confirmed from the detail. The screen then shows completed with both
			// buttons hidden, and order 6 is stored as "40".
			if (k == 2) {
				d.findViewById(R.id.txt_right).performClick();
				confirm("确定已经收货了吗？");
				waitFor(() -> shown(v, R.id.textView_all_info_state).equals("交易完成"));
				assertEquals("确认收货成功！", ShadowToast.getTextOfLatestToast());
				assertEquals(",", shown(v, R.id.txt_left) + "," + shown(v, R.id.txt_right));
			}
		}
		assertEquals(asList("已取消:,", "交易完成:,", "待收货:,确认收货", "待发货:,", "待付款:取消订单,立即支付"), actions);
		assertEquals("40", orderState("6"));
	}

	@Test
	public void failedLoadMoreAndRefreshStopAndLoadAgain() throws Exception {
		MyOrderListActivity a = open(MyOrderListActivity.class, R.id.txt_myorder);
		ListView list = a.findViewById(R.id.listView_order_list);
		waitFor(() -> states(list).size() == 3);
		a.findViewById(R.id.btn_0).performClick();
		waitFor(() -> states(list).size() == 5);
		TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// The server's URL is kept so it can be restored after the failed load.
		String url = Constants.URL;
		Constants.URL = "http://127.0.0.1:1/";
		// With the URL at port 1 the load fails, and the footer returns to its idle text.
		footer.performClick();
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("查看更多", footer.getText().toString());
		// the failed page 2 is asked for again, not page 3
		Constants.URL = url;
		// With the URL restored, the retry loads page 2 again, not page 3, so position 5 is the
		// first unpaid order.
		footer.performClick();
		waitFor(() -> states(list).size() == 8);
		assertEquals("待付款", states(list).get(5));

		Constants.URL = "http://127.0.0.1:1/";
		// Clears the earlier failure toast, so the wait below sees only the refresh's own failure.
		ShadowToast.reset();
		TextView header = (TextView) list.getAdapter().getView(0, null, list);
		layout();
		// A failed refresh still returns the header to its idle text and collapses it to zero
		// height.
		pull(list, 400);
		assertEquals("正在刷新...", header.getText().toString());
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下拉刷新", header.getText().toString());
		assertEquals(0, header.getHeight());
	}
}
