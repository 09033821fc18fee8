/*
 * Drives the shopping cart through Robolectric against the test server, checking both the screens
 * and the cart the server stores. It covers the goods detail buttons logged out and logged in, and
 * the cart tab's selection totals, quantity steps, delete and checkout. It also covers overlapping
 * row replies, failed and empty refreshes, the empty panels, and a recreated cart screen. The
 * static helpers detail, settle, row and click are also used by the checkout tests. Any step that
 * makes the app load must be followed by settle or a waitFor, because replies arrive on other
 * threads and are handled only when the main looper is idled.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Arrays;

import me.talredex.jinhuobao.avtivity.ConfirmOrderActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.LoginActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.ShoppingCarActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6's cart parts (goods detail) and J11 (the cart tab and ShoppingCarActivity). */
@Config(qualifiers = "h1600dp")
public class CartTest extends ShopTestBase {

	/** The cart tab of the started app, with its rows loaded. */
	static ListView cartTab(MainActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.radio_3)).setChecked(true);
		// The list view exists only once the cart tab has been inflated after the radio button is
		// checked, so the lookup must wait for it.
		waitFor(() -> main.findViewById(R.id.list_store) != null);
		ListView list = (ListView) main.findViewById(R.id.list_store);
		// The wait ends only when every adapter position has a laid-out child, so row() can reach
		// any position by child index. The tall h1600dp screen gives the list room for all of
		// them.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getCount());
		// The cart loads twice, so the method settles before returning; a selection made by the
		// caller could otherwise be cleared by the later reply.
		settle();
		return list;
	}

	/**
	 * Waits until no other thread runs the app's code, then handles what they posted: the cart
	 * loads twice (onCreateView and onResume), and a late second reply would clear the selection.
	 */
	static void settle() throws Exception {
		// Polls every thread except the test's own until none has a frame from the app's package
		// on its stack, meaning no request is still running. Only then does idling the main looper
		// handle everything those threads posted.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("me.talredex.jinhuobao."))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row at a list position (the XListView's header is position 0). */
	static View row(ListView list, int position) {
		// Runs pending posts and layout first, so the child read next reflects the latest reply.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position. For example, position 3 with first
		// visible position 0 gives child 3. A row scrolled off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(ListView list, int position) {
		// Passes the position as both the position and the id, as a tap on that row would.
		list.performItemClick(row(list, position), position, position);
	}

	/** The cart's goods_num per goods_id on the server, e.g. "1:1,7:2,". */
	private String serverCart() {
		// Builds one "goods_id:goods_num," pair per cart entry in the server's order, so a whole
		// cart compares as one string; an empty cart gives "".
		StringBuilder s = new StringBuilder();
		for (JsonElement c : member(0).getAsJsonArray("cart"))
			s.append(c.getAsJsonObject().get("goods_id").getAsString()).append(':')
					.append(c.getAsJsonObject().get("goods_num").getAsString()).append(',');
		return s.toString();
	}

	static GoodsDetailActivity detail(String goodsId) throws Exception {
		// setup() runs the activity up to resumed. The wait ends once the goods name is filled,
		// which means the detail reply has been handled.
		GoodsDetailActivity d = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent().putExtra("goodsId", goodsId)).setup().get();
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.txt_goodsname).length() > 0);
		return d;
	}

	/**
	 * Fails if the click starts nothing, because next is then null.
	 */
	private static void assertOpens(Activity from, int viewId, Class<?> screen) {
		from.findViewById(viewId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void goodsDetailCartButtons() throws Exception {
		// With no login, each of the four buttons must send the user to login instead of acting.
		GoodsDetailActivity out = detail("3");
		for (int id : new int[] { R.id.txt_addshoppingcar, R.id.txt_addcollect, R.id.txt_goshopping, R.id.txt_myshoppingcar })
			assertOpens(out, id, LoginActivity.class);

		login();
		final GoodsDetailActivity d = detail("3");
		// Raises the quantity to 2 first, so the cart add stores goods 3 with goods_num 2.
		d.findViewById(R.id.img_add).performClick();
		d.findViewById(R.id.txt_addshoppingcar).performClick();
		waitFor(() -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(serverCart().contains("3:2,"));
		d.findViewById(R.id.txt_addcollect).performClick();
		waitFor(() -> "已收藏".equals(text(d.getWindow().getDecorView(), R.id.txt_addcollect)));
		assertTrue(member(0).getAsJsonArray("favorites").toString().contains("\"3\""));
		d.findViewById(R.id.txt_goshopping).performClick();
		Intent buy = shadowOf(d).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), buy.getComponent().getClassName());
		// Buying at once passes ifcart "0" and a cart_id of "goods|quantity", here goods 3 times
		// 2, instead of cart row ids.
		assertEquals("0", buy.getStringExtra("ifcart"));
		assertEquals("3|2", buy.getStringExtra("cart_id"));
		// Opening the confirm screen with that intent proves the direct-buy extras produce a
		// priced order.
		final ConfirmOrderActivity c = Robolectric.buildActivity(ConfirmOrderActivity.class, buy).setup().get();
		waitFor(() -> "订单总金额：¥206.00".equals(text(c.getWindow().getDecorView(), R.id.txt_allcost)));
		// Logged in, the cart button opens the stand-alone cart screen.
		assertOpens(d, R.id.txt_myshoppingcar, ShoppingCarActivity.class);
	}

	@Test
	public void cartRowsTotalQuantityDeleteCheckout() throws Exception {
		login();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = app.get();
		final ListView list = cartTab(main);
		// The total is looked up under ll_commit, because every cart row also has a txt_goodssum
		// view.
		final TextView total = (TextView) main.findViewById(R.id.ll_commit).findViewById(R.id.txt_goodssum);
		CheckBox all = (CheckBox) main.findViewById(R.id.checkBox_collect);
		// Seed rows 1 (1 x 148.00), 7 (2 x 45.00), 10 (6 x 19.90, minimum 6), shown last first.
		assertEquals(5, list.getCount());
		// Rows are newest first: position 1 is goods 10 and position 3 is goods 1.
		assertEquals("手工红薯干 500g", text(row(list, 1), R.id.textView_item_name_collect));
		assertEquals("西湖龙井茶 250g", text(row(list, 3), R.id.textView_item_name_collect));

		// Checking out with nothing selected only shows a toast.
		main.findViewById(R.id.txt_account).performClick();
		assertEquals("请选择一个商品再进行结算", ShadowToast.getTextOfLatestToast());

		// Selecting goods 10 alone gives 6 x 19.90 = 119.40.
		click(list, 1);
		assertTrue(((CheckBox) row(list, 1).findViewById(R.id.checkBox__item_collect)).isChecked());
		assertEquals("共计：¥ 119.40", total.getText().toString());
		click(list, 2);
		// With all three rows selected, the total is 119.40 + 90.00 + 148.00 = 357.40, and the
		// select-all box checks itself.
		click(list, 3);
		assertTrue(all.isChecked());
		assertEquals("共计：¥ 357.40", total.getText().toString());
		// Deselecting goods 1 takes away 148.00, leaving 209.40, and clears the select-all box.
		click(list, 3);
		assertFalse(all.isChecked());
		assertEquals("共计：¥ 209.40", total.getText().toString());
		// The select-all box selects every row (357.40), and a second tap clears them all (0.00).
		all.performClick();
		assertEquals("共计：¥ 357.40", total.getText().toString());
		all.performClick();
		assertEquals("共计：¥ 0.00", total.getText().toString());
		// Only goods 7 stays selected for the quantity steps that follow.
		click(list, 2);

		// + adds one minimum step; the reply updates the row and, as it is selected, the total.
		row(list, 2).findViewById(R.id.img_add).performClick();
		// Goods 7 goes from 2 to 3, so 3 x 45.00 = 135.00. It is the only selected row, so the
		// footer total matches.
		waitFor(() -> text(row(list, 2), R.id.edit_goodsnum).equals("3"));
		assertEquals("商品总价：¥135.00", text(row(list, 2), R.id.txt_goodssum));
		assertEquals("共计：¥ 135.00", total.getText().toString());

		// The dialog rounds 7 up to 12 for a minimum of 6; an empty entry sends nothing.
		row(list, 1).findViewById(R.id.edit_goodsnum).performClick();
		// An empty entry is confirmed first; the dialog must close without sending a change.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_goodsnum)).setText("");
		dialog.findViewById(R.id.txt_confirm).performClick();
		assertFalse(dialog.isShowing());
		row(list, 1).findViewById(R.id.edit_goodsnum).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_goodsnum)).setText("7");
		// For goods 10 the entry 7 becomes the next multiple of its minimum 6, which is 12, so the
		// row sum is 12 x 19.90 = 238.80.
		dialog.findViewById(R.id.txt_confirm).performClick();
		waitFor(() -> text(row(list, 1), R.id.edit_goodsnum).equals("12"));
		assertEquals("商品总价：¥238.80", text(row(list, 1), R.id.txt_goodssum));
		// The server now holds 7:3 and 10:12, and goods 1 is untouched.
		assertEquals("1:1,7:3,10:12,", serverCart());
		// Minus steps down by the minimum, from 12 to 6. Row 1 is not selected, so the footer
		// total stays at 135.00.
		row(list, 1).findViewById(R.id.img_cut).performClick();
		waitFor(() -> text(row(list, 1), R.id.edit_goodsnum).equals("6"));
		assertEquals("共计：¥ 135.00", total.getText().toString());

		// Delete asks first; the selected row's sum leaves the total.
		click(list, 3);
		// Row 3 (goods 1) was just selected, which raised the total to 283.00. Deleting only opens
		// a dialog, and the row goes once its confirm is tapped.
		row(list, 3).findViewById(R.id.img_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
		// The list count drops from 5 to 4 once the delete reply has been handled.
		waitFor(() -> list.getCount() == 4);
		assertEquals("7:3,10:6,", serverCart());
		// After the delete the total is back to 135.00, because the deleted row's 148.00 has left
		// it.
		assertEquals("共计：¥ 135.00", total.getText().toString());

		// Checkout passes "cartId|quantity," for each selected row, here cart row 2 with 3 items,
		// and ifcart "1" for a cart order.
		main.findViewById(R.id.txt_account).performClick();
		Intent checkout = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), checkout.getComponent().getClassName());
		assertEquals("2|3,", checkout.getStringExtra("cart_id"));
		assertEquals("1", checkout.getStringExtra("ifcart"));

		// Back from checkout the cart reloads unselected, and the total starts again from zero.
		app.pause().stop().restart().start().resume();
		waitFor(() -> !((CheckBox) row(list, 2).findViewById(R.id.checkBox__item_collect)).isChecked());
		// Selecting goods 10 alone shows 119.40 rather than 135.00 + 119.40, which proves the
		// total restarted from zero.
		click(list, 1);
		assertEquals("共计：¥ 119.40", total.getText().toString());
	}

	@Test
	public void rowRepliesMinimumAndFailedRefresh() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = cartTab(main);
		// Row 1 is goods 10 at its minimum of 6: minus sends nothing.
		row(list, 1).findViewById(R.id.img_cut).performClick();
		// Settling lets any request run. With no minimum toast and an unchanged server cart, the
		// tap on minus at the minimum sent nothing.
		settle();
		assertFalse(ShadowToast.showedToast("不能少于最小购买数量"));
		assertEquals("1:1,7:2,10:6,", serverCart());

		// + on row 1, then on row 2 before row 1's reply is handled: each reply changes its own row.
		View second = row(list, 2);
		row(list, 1).findViewById(R.id.img_add).performClick();
		// Polls the server for up to 1500 x 20 ms, about 30 s, until the row 1 change is stored.
		// The main looper is not idled meanwhile, so row 1's reply is still unhandled when row 2
		// is tapped.
		for (int i = 0; i < 1500 && !serverCart().contains("10:12,"); i++)
			Thread.sleep(20);
		// Uses the row view captured before the first tap, so the second tap lands on the same row
		// object.
		second.findViewById(R.id.img_add).performClick();
		// Each reply must update the row that sent it: row 2 ends at 3 and row 1 at 12, with 12 x
		// 19.90 = 238.80.
		waitFor(() -> text(row(list, 2), R.id.edit_goodsnum).equals("3"));
		assertEquals("12", text(row(list, 1), R.id.edit_goodsnum));
		assertEquals("商品总价：¥238.80", text(row(list, 1), R.id.txt_goodssum));

		// A refresh that fails, or finds the cart empty, stops its header.
		Constants.URL = "http://127.0.0.1:1/";
		// With the URL pointing at port 1 the refresh fails. The header must go back to its idle
		// text rather than stay refreshing.
		BrowseTest.pull((XListView) list);
		waitFor(() -> ShadowToast.showedToast("网络连接失败"));
		assertEquals("下拉刷新", BrowseTest.header((XListView) list).getText().toString());
		// Constants.URL is static and shared by every test, so the server's address goes back
		// before the next refresh.
		Constants.URL = server.url();
		// An empty stored cart makes the refresh show the empty-cart panel and also reset the
		// header.
		member(0).add("cart", new JsonArray());
		BrowseTest.pull((XListView) list);
		waitFor(() -> main.findViewById(R.id.ll_cart_null).getVisibility() == View.VISIBLE);
		assertEquals("下拉刷新", BrowseTest.header((XListView) list).getText().toString());
	}

	@Test
	public void loggedOutAndEmptyPanelsGoShopping() throws Exception {
		// Logged out, the cart tab shows the ll_collect_null panel and hides the commit bar; that
		// panel's login button opens login.
		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) out.findViewById(R.id.radio_3)).setChecked(true);
		waitFor(() -> out.findViewById(R.id.ll_collect_null) != null);
		assertEquals(View.VISIBLE, out.findViewById(R.id.ll_collect_null).getVisibility());
		assertEquals(View.GONE, out.findViewById(R.id.ll_commit).getVisibility());
		assertOpens(out, R.id.login, LoginActivity.class);

		login();
		// The cart is emptied on the server before the app starts, so the first load already shows
		// ll_cart_null.
		member(0).add("cart", new JsonArray());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_3)).setChecked(true);
		waitFor(() -> main.findViewById(R.id.ll_cart_null) != null
				&& main.findViewById(R.id.ll_cart_null).getVisibility() == View.VISIBLE);
		// Inside the main screen, going shopping switches to the first tab and hides the empty
		// panel.
		main.findViewById(R.id.txt_goshopping).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) main.findViewById(R.id.radio_0)).isChecked());
		assertFalse(main.findViewById(R.id.ll_cart_null).isShown());

		ShoppingCarActivity car = Robolectric.buildActivity(ShoppingCarActivity.class).setup().get();
		waitFor(() -> car.findViewById(R.id.ll_cart_null) != null
				&& car.findViewById(R.id.ll_cart_null).getVisibility() == View.VISIBLE);
		// On the stand-alone cart screen the same button finishes the screen instead.
		car.findViewById(R.id.txt_goshopping).performClick();
		assertTrue(car.isFinishing());
	}

	@Test
	public void recreatedCartScreenHoldsOneCart() throws Exception {
		login();
		ActivityController<ShoppingCarActivity> c = Robolectric.buildActivity(ShoppingCarActivity.class).setup();
		// Settling before recreate keeps the first instance's replies from landing during the
		// recreation.
		waitFor(() -> c.get().findViewById(R.id.list_store) != null);
		settle();
		c.recreate();
		ShoppingCarActivity car = c.get();
		waitFor(() -> car.findViewById(R.id.list_store) != null);
		ListView list = (ListView) car.findViewById(R.id.list_store);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 5);
		settle();
		// The frame layout must hold exactly one child, so a recreated screen does not stack a
		// second cart view over the restored one.
		assertEquals(1, ((android.view.ViewGroup) car.findViewById(R.id.framelayout)).getChildCount());
	}
}
