/*
 * Runs checkout from confirm order to payment against the test server. It covers two stores with
 * their own freight, choosing an address and an invoice, committing, and the pay result screens.
 * Screens that return a result are driven by hand: ask() takes the for-result request, the chooser
 * is built from its intent, and result() hands its result code and intent back. Payment answers
 * come from the static PayTask.service hook, so a test that replaces it restores it in finally.
 * Committed orders are checked through lastOrder, the newest entry in the server's orders array.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.alipay.sdk.app.PayTask;

import java.util.function.Function;

import me.talredex.jinhuobao.avtivity.AddInvoiceActivity;
import me.talredex.jinhuobao.avtivity.ChooseAddressActivity;
import me.talredex.jinhuobao.avtivity.ConfirmOrderActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.InvoiceActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyAddressActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.avtivity.PayResultActivity;
import me.talredex.jinhuobao.avtivity.ShoppingCarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J12 (confirm order, address, invoice, commit) and J13 (pay and its result screen). */
@Config(qualifiers = "h1600dp")
public class OrderCheckoutTest extends ShopTestBase {

	/** ConfirmOrderActivity opened for cart rows as the cart's checkout opens it. */
	private static ConfirmOrderActivity confirm(String cart) throws Exception {
		// Opens the screen with ifcart "1" and the given "cartId|quantity," list, as the cart's
		// checkout does. It returns only once the store list has its adapter.
		ConfirmOrderActivity c = Robolectric.buildActivity(ConfirmOrderActivity.class,
				new Intent().putExtra("cart_id", cart).putExtra("ifcart", "1")).setup().get();
		waitFor(() -> ((ListView) c.findViewById(R.id.listview_store)).getAdapter() != null);
		return c;
	}

	private static void waitText(Activity a, int id, String expected) throws Exception {
		waitFor(() -> expected.equals(text(a, id)));
	}

	private static Intent started(Activity from, Class<?> screen) throws Exception {
		// The peek does not consume the intent, so the get that follows still finds it.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void back(Activity a) {
		// Sends a back key-down straight to onKeyDown, the path the screens handle for back.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Taps the view and returns the screen it asks a result from. */
	private static IntentForResult ask(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		// Pops the plain started entry first, so later started() checks do not find this request.
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	private static void result(Activity to, IntentForResult asked, Activity from) {
		// Delivers the chooser's result code and intent to the asking screen as the reply to the
		// intent it asked with.
		shadowOf(to).receiveResult(asked.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private JsonObject lastOrder() {
		JsonArray orders = server.db.getAsJsonArray("orders");
		// Fails on an empty orders array; the tests call it only after a commit.
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	@Test
	public void twoStoresFromAddingToUnpaidResult() throws Exception {
		login();
		// Adds goods 17, which belongs to another store, so the cart spans two stores.
		GoodsDetailActivity d = CartTest.detail("17");
		d.findViewById(R.id.txt_addshoppingcar).performClick();
		waitFor(() -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		d.findViewById(R.id.txt_myshoppingcar).performClick();
		ShoppingCarActivity car = Robolectric.buildActivity(ShoppingCarActivity.class,
				started(d, ShoppingCarActivity.class)).setup().get();
		waitFor(() -> car.findViewById(R.id.list_store) != null);
		ListView list = (ListView) car.findViewById(R.id.list_store);
		// The cart now has one more row, six positions in all, and every one of them is laid out.
		waitFor(() -> list.getCount() == 6 && list.getChildCount() == 6);
		CartTest.settle();
		CartTest.click(list, 1);
		// Position 1 is the newly added goods 17 and position 4 is goods 1, the oldest row.
		CartTest.click(list, 4);
		assertEquals("蓝牙耳机", text(CartTest.row(list, 1), R.id.textView_item_name_collect));
		car.findViewById(R.id.txt_account).performClick();

		Intent checkout = started(car, ConfirmOrderActivity.class);
		// The ids show the two selected cart rows, 1 and 101, one item each.
		assertEquals("1|1,101|1,", checkout.getStringExtra("cart_id"));
		ConfirmOrderActivity c = Robolectric.buildActivity(ConfirmOrderActivity.class, checkout).setup().get();
		// Store 1: 148.00 below its free freight of 200, store 3: 169.00 below 300; Shenzhen costs 10.
		waitText(c, R.id.txt_allcost, "订单总金额：¥337.00");
		ListView stores = (ListView) c.findViewById(R.id.listview_store);
		// Idles so the store rows and their goods lists are laid out before children are read.
		shadowOf(Looper.getMainLooper()).idle();
		String[][] shown = { { "店铺名称：清风茶行", "运费：¥10.00", "本店总价：¥148.00", "西湖龙井茶 250g" },
				{ "店铺名称：优品服饰数码", "运费：¥10.00", "本店总价：¥169.00", "蓝牙耳机" } };
		for (int i = 0; i < 2; i++) {
			View store = stores.getChildAt(i);
			assertEquals(shown[i][0], text(store, R.id.txt_storename));
			assertEquals(shown[i][1], text(store, R.id.txt_freight));
			assertEquals(shown[i][2], text(store, R.id.txt_sum));
			ListView goods = (ListView) store.findViewById(R.id.listview_goods);
			assertEquals(shown[i][3], text(goods.getChildAt(0), R.id.txt_goodsname));
			// a redraw after both stores were built still shows the row's own store's goods
			assertEquals(shown[i][3], text(goods.getAdapter().getView(0, null, goods), R.id.txt_goodsname));
		}
		assertEquals("收货人：张三", text(c, R.id.txt_name));
		// Commits with the default address and without pay-after, which leads to payment.
		c.findViewById(R.id.txt_commit).performClick();

		Intent pay = started(c, PayResultActivity.class);
		assertTrue(c.isFinishing());
		// The new order is stored with order_state "10", the server now holds 10 orders, and the
		// two ordered rows have left the cart.
		assertEquals("10", lastOrder().get("order_state").getAsString());
		assertEquals(10, server.db.getAsJsonArray("orders").size());
		assertEquals(2, member(0).getAsJsonArray("cart").size());
		PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, pay).setup().get();
		// The default payment hook leads to the failure result.
		assertEquals("支付失败", text(result, R.id.txt_result));
		// From the result screen, the left button opens the main screen and the right one opens
		// the order list.
		result.findViewById(R.id.txt_left).performClick();
		started(result, MainActivity.class);
		result.findViewById(R.id.txt_right).performClick();
		started(result, MyOrderListActivity.class);
	}

	@Test
	public void addressChoiceReloadAndNone() throws Exception {
		login();
		ConfirmOrderActivity c = confirm("1|1,");
		// One goods 1 at 148.00 plus 10.00 freight to the default address gives 158.00.
		waitText(c, R.id.txt_allcost, "订单总金额：¥158.00");

		// Back from the chooser reloads the page: the same total, not goods counted twice.
		IntentForResult asked = ask(c, R.id.rela_address);
		ChooseAddressActivity choose = Robolectric.buildActivity(ChooseAddressActivity.class, asked.intent).setup().get();
		back(choose);
		((TextView) c.findViewById(R.id.txt_allcost)).setText("");
		result(c, asked, choose);
		waitFor(() -> text(c, R.id.txt_allcost).length() > 0);
		assertEquals("订单总金额：¥158.00", text(c, R.id.txt_allcost));

		// Another address: freight to Beijing is 6.
		asked = ask(c, R.id.rela_address);
		assertEquals(ChooseAddressActivity.class.getName(), asked.intent.getComponent().getClassName());
		ChooseAddressActivity choose2 = Robolectric.buildActivity(ChooseAddressActivity.class, asked.intent).setup().get();
		ListView addresses = (ListView) choose2.findViewById(R.id.listView_address);
		// The chooser lists the two saved addresses.
		waitFor(() -> addresses.getChildCount() == 2);
		// The edit button opens address management rather than choosing.
		choose2.findViewById(R.id.btn_update).performClick();
		started(choose2, MyAddressActivity.class);
		// Choosing the second address returns it, and freight changes: 148.00 + 6.00 = 154.00.
		addresses.getChildAt(1).findViewById(R.id.btn_relative).performClick();
		result(c, asked, choose2);
		waitText(c, R.id.txt_allcost, "订单总金额：¥154.00");
		assertEquals("收货人：李四", text(c, R.id.txt_name));

		// With pay-after checked, the commit opens the order list instead of payment, and the
		// order is stored as state "20" with the chosen receiver.
		c.findViewById(R.id.layout_payafter).performClick();
		assertTrue(((CheckBox) c.findViewById(R.id.checkbox_payafter)).isChecked());
		c.findViewById(R.id.txt_commit).performClick();
		started(c, MyOrderListActivity.class);
		assertEquals("李四", lastOrder().get("reciver_name").getAsString());
		assertEquals("20", lastOrder().get("order_state").getAsString());

		// With no address saved there is no freight, and the commit is refused.
		member(0).add("addresses", new JsonArray());
		// With the saved addresses emptied, the screen shows the choose-address prompt. The commit
		// then only repeats it as a toast and starts nothing.
		ConfirmOrderActivity none = confirm("2|2,");
		assertEquals("请选择收货地址", text(none, R.id.txt_name));
		none.findViewById(R.id.txt_commit).performClick();
		waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void invoiceDeleteNoneAddAndPick() throws Exception {
		login();
		ConfirmOrderActivity c = confirm("1|1,");
		// The default invoice is shown before any change.
		waitText(c, R.id.edit_fapiao, "个人 明细");

		IntentForResult asked = ask(c, R.id.edit_fapiao);
		// The chooser receives the current invoice id, and that invoice's row comes up checked.
		assertEquals("1", asked.intent.getStringExtra("inv_id"));
		InvoiceActivity inv = Robolectric.buildActivity(InvoiceActivity.class, asked.intent).setup().get();
		ListView list = (ListView) inv.findViewById(R.id.list_invoice);
		waitFor(() -> list.getChildCount() == 1);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox_invoice)).isChecked());
		// Deleting the only invoice empties both the list and the server. Going back then sets the
		// no-invoice text, which ends with a space.
		list.getChildAt(0).findViewById(R.id.img_delete).performClick();
		waitFor(() -> list.getCount() == 0);
		assertEquals(0, member(0).getAsJsonArray("invoices").size());
		back(inv);
		result(c, asked, inv);
		assertEquals("不需要发票 ", text(c, R.id.edit_fapiao));

		asked = ask(c, R.id.edit_fapiao);
		// The controller is kept so the list can be restarted after adding.
		ActivityController<InvoiceActivity> ic = Robolectric.buildActivity(InvoiceActivity.class, asked.intent).setup();
		InvoiceActivity inv2 = ic.get();
		inv2.findViewById(R.id.btn_add).performClick();
		AddInvoiceActivity add = Robolectric.buildActivity(AddInvoiceActivity.class, started(inv2, AddInvoiceActivity.class)).setup().get();
		Spinner contents = (Spinner) add.findViewById(R.id.txt_choose_content);
		waitFor(() -> contents.getAdapter() != null);
		assertEquals(5, contents.getAdapter().getCount());
		// Picking the company type makes the name required, so adding with no name is refused with
		// a toast.
		add.findViewById(R.id.layout_com).performClick();
		add.findViewById(R.id.txt_add_invoice).performClick();
		assertEquals("请输入企业名！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edit_com)).setText("星河贸易");
		// Chooses the third of the five content entries. The invoice line later shows it after the
		// company name.
		contents.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.txt_add_invoice).performClick();
		waitFor(add::isFinishing);
		// Restarting the invoice list reloads it, and the new invoice then appears as its one row.
		ic.pause().stop().restart().start().resume();
		ListView list2 = (ListView) inv2.findViewById(R.id.list_invoice);
		waitFor(() -> list2.getChildCount() == 1);
		// Tapping the row returns that invoice, and the confirm screen shows its name and content.
		list2.performItemClick(list2.getChildAt(0), 0, 0);
		result(c, asked, inv2);
		assertEquals("星河贸易 食品", text(c, R.id.edit_fapiao));

		c.findViewById(R.id.layout_payafter).performClick();
		c.findViewById(R.id.txt_commit).performClick();
		started(c, MyOrderListActivity.class);
		// The committed order stores the same invoice text.
		assertEquals("星河贸易 食品", lastOrder().get("invoice").getAsString());
	}

	@Test
	public void paidAndPendingAnswersOnlyFromTheTestHook() throws Exception {
		// PayTask.service is a static hook, so the old value is saved and put back in finally even
		// when an assertion fails.
		Function<String, String> unpaid = PayTask.service;
		StringBuilder order = new StringBuilder();
		try {
			login();
			// The hook records the order info it is given and answers status 9000, which the app
			// shows as success. The recorded info carries total_fee 158.00.
			PayTask.service = info -> {
				order.append(info);
				return "resultStatus={9000};memo={};result={success=\"true\"}";
			};
			ConfirmOrderActivity c = confirm("1|1,");
			waitText(c, R.id.txt_allcost, "订单总金额：¥158.00");
			c.findViewById(R.id.txt_commit).performClick();
			PayResultActivity paid = Robolectric.buildActivity(PayResultActivity.class, started(c, PayResultActivity.class)).setup().get();
			assertEquals("支付成功", text(paid, R.id.txt_result));
			assertTrue(order.toString().contains("total_fee=\"158.00\""));

			// Status 8000 finishes the confirm screen with a pending toast, and no result screen
			// opens.
			PayTask.service = info -> "resultStatus={8000};memo={};result={}";
			ConfirmOrderActivity c2 = confirm("2|2,");
			waitFor(() -> text(c2, R.id.txt_allcost).length() > 0);
			c2.findViewById(R.id.txt_commit).performClick();
			waitFor(c2::isFinishing);
			assertEquals("支付结果确定中", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(c2).getNextStartedActivity());
		} finally {
			PayTask.service = unpaid;
		}
	}
}
