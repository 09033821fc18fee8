/*
 * Exercises the browsing screens with Robolectric against the test server's JSON data: the main
 * screen's home and promotions tabs, search, store and goods pages, and articles. Small helpers
 * build activities, read the next started intent, tap list rows, pull to refresh and click
 * load-more footers. Tests grow the server's lists with copies to get several pages. They point
 * Constants.URL at port 1, where loads fail, or at a one-off server, where they answer errors.
 * Counts add the lists' extra rows: in XListView lists item k sits at position k, except the home
 * stores, which start at position 2.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.talredex.jinhuobao.avtivity.ArticleDetailActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.SearchActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.view.AutoGallery;
import me.talredex.jinhuobao.view.FlowIndicator;
import me.talredex.jinhuobao.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J3 home, J4 search, J5 store, J6 goods detail (without the cart), J7 promotions, J8 articles. */
public class BrowseTest extends ShopTestBase {

	/** Users touch the screen: lists then lay out from their first row, XListView's pull header. */
	@Before
	public void touchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** Taps the row at a list position, on its own row view when it is on screen. */
	static void tap(ListView list, int position) {
		// Runs pending main-thread work first so the rows are laid out. If the position is off
		// screen, the index misses the children and getChildAt gives null, so the click goes
		// through without a view.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The item id is taken from the list itself, as a real tap would pass it.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** XListView's load-more footer ("查看更多"): shown while its height is above 0. */
	static TextView footer(XListView list) {
		// Reads the list's last position with no view to reuse; tests check its text and its max
		// height.
		return (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	/** XListView's pull header: "正在刷新..." while a refresh runs. */
	static TextView header(XListView list) {
		return (TextView) list.getAdapter().getView(0, null, list);
	}

	/** Drags the list down past its header and lets go. */
	static void pull(XListView list) {
		long t = SystemClock.uptimeMillis();
		// All three events share one time stamp and go straight to onTouchEvent, skipping the
		// view's dispatch.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}

	static Intent next(Activity a) {
		// getNext consumes the intent, so each started activity is read once; it gives null when
		// nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// Creates, starts and resumes the activity, with the intent as its launch intent.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Callable<Boolean> shows(Activity a, int id, String s) {
		// A waitFor condition that holds once the view's text equals s exactly.
		return () -> text(a, id).equals(s);
	}

	/** Adds n copies of item `from` of the stand-in's list `name`, with new ids under idKey. */
	void copies(String name, int from, String idKey, int n) {
		JsonArray all = server.db.getAsJsonArray(name);
		for (int i = 0; i < n; i++) {
			// Deep copy, so setting the id leaves the source item untouched. Ids count up from
			// 200: copies of 11 adds ids 200 to 210, so the last copy's id is 200 + n - 1.
			JsonObject c = all.get(from).getAsJsonObject().deepCopy();
			c.addProperty(idKey, "" + (200 + i));
			all.add(c);
		}
	}

	@Test
	public void homeTab() throws Exception {
		MainActivity main = StartTest.launch();
		XListView stores = (XListView) main.findViewById(R.id.listView_order_list);
		ListView classes = (ListView) main.findViewById(R.id.list_store_type);
		AutoGallery gallery = (AutoGallery) main.findViewById(R.id.headline_image_gallery);
		// The three lists come from separate loads, so the test waits on all three before
		// asserting on the screen.
		waitFor(() -> stores.getAdapter() != null && classes.getAdapter() != null && gallery.getAdapter() != null);
		// Three stores plus the home list's three extra rows.
		assertEquals(3 + 3, stores.getCount());
		FlowIndicator dots = (FlowIndicator) main.findViewById(R.id.headline_circle_indicator);
		// The indicator is read through its private fields: three dots for three banners.
		assertEquals(3, (int) ReflectionHelpers.getField(dots, "count"));
		// After 3.1 seconds of main-looper time the gallery has moved on once, so the second dot
		// is selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(1, (int) ReflectionHelpers.getField(dots, "selection"));
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		assertNull(next(main)); // banner 2 has no pic_url
		// Two positions on is a banner with a pic_url. It opens as an article, and the URL is
		// passed along and loaded in the web view.
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition() + 2, 0);
		Intent article = next(main);
		assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(server.url() + "article/1.html", article.getStringExtra("pic_url"));
		ArticleDetailActivity a = open(ArticleDetailActivity.class, article);
		assertEquals(server.url() + "article/1.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());

		// Choosing the third store class reloads the stores with only the one in that class, which
		// sits at position 2.
		tap(classes, 2);
		waitFor(() -> stores.getCount() == 1 + 3);
		tap(stores, 2);
		Intent store = next(main);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("3", store.getStringExtra("storeId"));
		StoreDetailActivity detail = open(StoreDetailActivity.class, store);
		waitFor(shows(detail, R.id.headertitle, "优品服饰数码"));

		main.findViewById(R.id.img_search).performClick();
		Intent search = next(main);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// Searching from home searches everything.
		assertTrue(search.getBooleanExtra("search_all", false));
	}

	@Test
	public void homeStoresPageOnTheFlagAndRefresh() throws Exception {
		// Fourteen stores in all: a first page of 12 and a second page of 2, with ids 200 to 210
		// for the copies.
		copies("stores", 0, "store_id", 11);
		MainActivity main = StartTest.launch();
		XListView stores = (XListView) main.findViewById(R.id.listView_order_list);
		waitFor(() -> stores.getAdapter() != null);
		assertEquals(12 + 3, stores.getCount());
		Constants.URL = "http://127.0.0.1:1/"; // a failed load-more stops its footer, keeps its page
		footer(stores).performClick();
		// Nothing answers at port 1, so the footer's load fails and a toast shows.
		waitFor(() -> ShadowToast.showedToast("网络异常"));
		assertEquals("查看更多", footer(stores).getText().toString());
		Constants.URL = server.url();
		footer(stores).performClick();
		// Waits for any growth, then checks that the whole second page arrived: 14 stores.
		waitFor(() -> stores.getCount() > 12 + 3);
		assertEquals(14 + 3, stores.getCount());
		tap(stores, 15);
		// Position 15 is the fourteenth store, the last copy, id 210.
		assertEquals("210", next(main).getStringExtra("storeId"));
		footer(stores).performClick(); // the last page said no more: footer goes, no rows added
		waitFor(() -> footer(stores).getMaxHeight() == 0);
		assertEquals(14 + 3, stores.getCount());
		pull(stores);
		// A refresh drops the second page and shows the first 12 stores again.
		waitFor(() -> stores.getCount() == 12 + 3);
	}

	@Test
	public void noBannerLeavesTheGalleryEmpty() throws Exception {
		// JsonObject.add replaces the existing screens list with an empty one, so the banner load
		// gets no rows.
		server.db.add("screens", new JsonArray());
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selects as a device does
		try {
			MainActivity main = StartTest.launch();
			XListView stores = (XListView) main.findViewById(R.id.listView_order_list);
			AutoGallery gallery = (AutoGallery) main.findViewById(R.id.headline_image_gallery);
			waitFor(() -> stores.getAdapter() != null && gallery.getAdapter() != null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, gallery.getCount());
		} finally {
			// Cleared in finally, so later tests run with the default spinner behaviour even when
			// this one fails.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void search() throws Exception {
		copies("stores", 1, "store_id", 12); // 13 stores named 山野土特产
		SearchActivity s = open(SearchActivity.class, new Intent().putExtra("search_all", true));
		XListView list = (XListView) s.findViewById(R.id.listView_goods_list);
		EditText edit = (EditText) s.findViewById(R.id.headertitle);
		edit.setText("茶");
		// The search runs from the keyboard's search action.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getAdapter() != null);
		// Six goods match 茶 and fit on one page, so the footer is collapsed from the start.
		assertEquals(6 + 2, list.getCount());
		assertEquals(0, footer(list).getMaxHeight());
		tap(list, 6);
		Intent goods = next(s);
		assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("6", goods.getStringExtra("goodsId"));

		edit.setText("");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty query finds all goods: a page of 12, then 4 more on the next page. Position 16
		// is the last of them, id 19.
		waitFor(() -> list.getCount() == 12 + 2);
		footer(list).performClick();
		waitFor(() -> list.getCount() == 16 + 2);
		tap(list, 16);
		assertEquals("19", next(s).getStringExtra("goodsId"));
		footer(list).performClick();
		// The page after that brings nothing, so the footer collapses and no rows are added.
		waitFor(() -> footer(list).getMaxHeight() == 0);
		assertEquals(16 + 2, list.getCount());

		edit.setText("没有的东西");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "没有相关搜索内容".equals(ShadowToast.getTextOfLatestToast()));

		((Spinner) s.findViewById(R.id.spinner_search)).setSelection(1);
		// Spinner entry 1 switches the search to stores. 特产 matches the 13 stores, which arrive as
		// 12 and then 1; the last is copy 211.
		edit.setText("特产");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 12 + 2);
		footer(list).performClick();
		waitFor(() -> list.getCount() == 13 + 2);
		tap(list, 13);
		Intent store = next(s);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("211", store.getStringExtra("storeId"));
	}

	@Test
	public void storeDetail() throws Exception {
		copies("goods", 1, "goods_id", 7); // store 1 now has 13 goods
		StoreDetailActivity s = open(StoreDetailActivity.class, new Intent().putExtra("storeId", "1"));
		XListView goods = (XListView) s.findViewById(R.id.listView_goods_list);
		ListView classes = (ListView) s.findViewById(R.id.list_goods_type);
		waitFor(() -> goods.getAdapter() != null && classes.getAdapter() != null);
		assertEquals("清风茶行", text(s, R.id.headertitle));
		// Three goods classes, and a first page of 12 of the 13 goods; the next page gives the
		// last copy, id 206.
		assertEquals(3, classes.getCount());
		assertEquals(12 + 2, goods.getCount());
		footer(goods).performClick();
		waitFor(() -> goods.getCount() == 13 + 2);
		tap(goods, 13);
		assertEquals("206", next(s).getStringExtra("goodsId"));
		// Choosing the third class reloads only its 3 goods, and position 1 is goods 4.
		tap(classes, 2);
		waitFor(() -> goods.getCount() == 3 + 2);
		tap(goods, 1);
		Intent detail = next(s);
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", detail.getStringExtra("goodsId"));
		waitFor(shows(open(GoodsDetailActivity.class, detail), R.id.txt_goodsname, "祁门红茶 200g"));

		s.findViewById(R.id.img_search).performClick();
		SearchActivity search = open(SearchActivity.class, next(s));
		XListView found = (XListView) search.findViewById(R.id.listView_goods_list);
		EditText edit = (EditText) search.findViewById(R.id.headertitle);
		edit.setText("茶");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> found.getAdapter() != null);
		assertEquals(12 + 2, found.getCount()); // store 3's goods are not found
		// A search opened from a store offers one kind only, so its spinner has a single entry.
		assertEquals(1, ((Spinner) search.findViewById(R.id.spinner_search)).getCount());
	}

	@Test
	public void goodsDetail() throws Exception {
		// Logged in, so the goods page shows the member's favourite state: goods 1 is already
		// collected.
		login();
		GoodsDetailActivity g = open(GoodsDetailActivity.class, new Intent().putExtra("goodsId", "1"));
		waitFor(shows(g, R.id.txt_goodsname, "西湖龙井茶 250g"));
		assertEquals("¥148.00", text(g, R.id.txt_goodsprice)); // the promotion price
		assertEquals("已收藏", text(g, R.id.txt_addcollect));
		ViewGroup dots = (ViewGroup) g.findViewById(R.id.viewGroup);
		// One dot per image. After paging to the second image, its dot takes dot2 and the first
		// dot goes back to dot1.
		assertEquals(2, dots.getChildCount());
		((ViewPager) g.findViewById(R.id.viewpager1)).setCurrentItem(1);
		assertEquals(R.drawable.dot2, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot1, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		ViewGroup rules = (ViewGroup) g.findViewById(R.id.layout_activity_describe);
		// The rules layout holds two children; the second is the promotion rule's text.
		assertEquals(2, rules.getChildCount());
		assertEquals("单笔订单满500元，立减现金60元", ((TextView) rules.getChildAt(1)).getText().toString());
		WebView web = (WebView) g.findViewById(R.id.webview);
		// The description arrives later and goes into the web view as data with a base URL.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("明前采摘"));
		ViewGroup recommended = (ViewGroup) g.findViewById(R.id.radiogroup_comgoods);
		assertEquals(5, recommended.getChildCount());
		// Tapping a recommended goods fills this same page's views with that goods.
		recommended.getChildAt(0).performClick();
		waitFor(shows(g, R.id.txt_goodsname, "洞庭碧螺春茶 200g"));
		assertEquals("¥128.00", text(g, R.id.txt_goodsprice));
	}

	/** The text view of a spec value on the goods page. */
	static TextView spec(Activity a, String value) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.layout_spec);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each spec row holds its values in a group, and the text view inside each value is
			// matched on its exact text.
			ViewGroup group = (ViewGroup) rows.getChildAt(i).findViewById(R.id.radiogroup_spec);
			for (int j = 0; j < group.getChildCount(); j++) {
				TextView t = (TextView) group.getChildAt(j).findViewById(R.id.textview);
				if (t.getText().toString().equals(value))
					return t;
			}
		}
		// Fails the test, naming the value, when no row offers it.
		throw new AssertionError(value);
	}

	@Test
	public void specValueLoadsItsVariant() throws Exception {
		GoodsDetailActivity g = open(GoodsDetailActivity.class, new Intent().putExtra("goodsId", "12"));
		waitFor(shows(g, R.id.txt_goodsname, "纯棉圆领T恤 红色 S"));
		// Not logged in, so the goods shows as not collected.
		assertEquals("收藏", text(g, R.id.txt_addcollect));
		spec(g, "红色").performClick(); // the values already chosen load nothing
		spec(g, "S").performClick();
		// The dialog from the first load is closed and no other is showing, so tapping the values
		// already chosen started no load.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Each other value loads the variant that pairs it with the value chosen in the other row:
		// blue with S, then blue with M, then red with M.
		spec(g, "蓝色").performClick();
		waitFor(shows(g, R.id.txt_goodsname, "纯棉圆领T恤 蓝色 S"));
		spec(g, "M").performClick();
		waitFor(shows(g, R.id.txt_goodsname, "纯棉圆领T恤 蓝色 M"));
		assertEquals("¥62.00", text(g, R.id.txt_goodsprice));
		spec(g, "红色").performClick();
		waitFor(shows(g, R.id.txt_goodsname, "纯棉圆领T恤 红色 M"));
	}

	/** Opens the quantity dialog on the count, types n and confirms. */
	static void typeQuantity(Activity a, String n) {
		a.findViewById(R.id.txt_goodsnum).performClick();
		// The quantity dialog is taken to be the latest dialog shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_goodsnum)).setText(n);
		d.findViewById(R.id.txt_confirm).performClick();
	}

	@Test
	public void quantityRoundedToTheMinimumAndBoundByStock() throws Exception {
		GoodsDetailActivity g = open(GoodsDetailActivity.class, new Intent().putExtra("goodsId", "10"));
		waitFor(shows(g, R.id.txt_goodsname, "手工红薯干 500g")); // minimum 6, stock 300
		assertEquals("6", text(g, R.id.txt_goodsnum));
		// The buttons step by the minimum: 6 goes to 12, then back down to 6, where a further cut
		// leaves it at 6.
		g.findViewById(R.id.img_add).performClick();
		assertEquals("12", text(g, R.id.txt_goodsnum));
		g.findViewById(R.id.img_cut).performClick();
		g.findViewById(R.id.img_cut).performClick();
		assertEquals("6", text(g, R.id.txt_goodsnum));
		// A typed 7 becomes 12, the next multiple of the minimum.
		typeQuantity(g, "7");
		assertEquals("12", text(g, R.id.txt_goodsnum));
		// 294 plus one step of 6 reaches the stock of 300. One more step is refused with a toast,
		// and the count stays at 300.
		typeQuantity(g, "294");
		g.findViewById(R.id.img_add).performClick();
		assertEquals("300", text(g, R.id.txt_goodsnum));
		g.findViewById(R.id.img_add).performClick();
		assertEquals("300", text(g, R.id.txt_goodsnum));
		assertEquals("库存不足！", ShadowToast.getTextOfLatestToast());
		typeQuantity(g, "12");
		// A typed 301 is above the stock, so the count keeps its last value, 12, and the same
		// toast shows.
		typeQuantity(g, "301");
		assertEquals("12", text(g, R.id.txt_goodsnum));
		assertEquals("库存不足！", ShadowToast.getTextOfLatestToast());
	}

	/** Opens main's promotions tab and waits for its rebate and mansong lists. */
	static View promotionsTab(MainActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.radio_1)).setChecked(true);
		// Idles so the tab switch's fragment work runs before the view is read; fragment 1 is
		// taken to be the promotions tab.
		shadowOf(Looper.getMainLooper()).idle();
		View tab = main.getSupportFragmentManager().getFragments().get(1).getView();
		waitFor(() -> ((XListView) tab.findViewById(R.id.list_rebates)).getAdapter() != null
				&& ((XListView) tab.findViewById(R.id.list_mansong)).getAdapter() != null);
		return tab;
	}

	@Test
	public void promotionsTabAndArticle() throws Exception {
		MainActivity main = StartTest.launch();
		View tab = promotionsTab(main);
		XListView rebates = (XListView) tab.findViewById(R.id.list_rebates);
		XListView mansong = (XListView) tab.findViewById(R.id.list_mansong);
		// Rebates come in pages of 5. The second page holds only 1, so it is read as the last
		// page.
		assertEquals(5 + 2, rebates.getCount());
		footer(rebates).performClick();
		waitFor(() -> rebates.getCount() == 6 + 2);
		assertEquals(0, footer(rebates).getMaxHeight()); // a short page is the last
		// Position 6 is the sixth rebate, goods 19.
		tap(rebates, 6);
		Intent goods = next(main);
		assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("19", goods.getStringExtra("goodsId"));
		pull(rebates);
		waitFor(() -> rebates.getCount() == 5 + 2);

		// The second button shows the mansong list, already loaded with 3 rows; position 2 opens
		// store 2.
		tab.findViewById(R.id.btn2).performClick();
		assertEquals(3 + 2, mansong.getCount());
		tap(mansong, 2);
		Intent store = next(main);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("2", store.getStringExtra("storeId"));

		// The third button shows the articles, loaded in pages of 5. The sixth article opens, and
		// its body reaches the web view as data.
		tab.findViewById(R.id.btn3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		XListView articles = (XListView) tab.findViewById(R.id.list_article);
		assertEquals(5 + 2, articles.getCount());
		footer(articles).performClick();
		waitFor(() -> articles.getCount() == 6 + 2);
		tap(articles, 6);
		ArticleDetailActivity a = open(ArticleDetailActivity.class, next(main));
		waitFor(shows(a, R.id.headertitle, "发票开具说明"));
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("下单时可选择个人或企业发票"));
	}

	@Test
	public void promotionTabsKeepTheirPagesAndStopOnFailure() throws Exception {
		JsonArray rebated = server.db.getAsJsonObject("xianshi").getAsJsonArray("goods");
		for (int i = 0; i < 6; i++)
			rebated.add(rebated.get(i).deepCopy()); // 12 rebates: pages of 5, 5 and 2
		MainActivity main = StartTest.launch();
		View tab = promotionsTab(main);
		XListView rebates = (XListView) tab.findViewById(R.id.list_rebates);
		XListView mansong = (XListView) tab.findViewById(R.id.list_mansong);
		CartTest.settle(); // the articles' first page too
		Constants.URL = "http://127.0.0.1:1/";
		footer(rebates).performClick();
		// With nothing answering, the rebate load-more fails with a toast and its footer returns
		// to its idle text.
		waitFor(() -> ShadowToast.showedToast("网络连接失败"));
		assertEquals("查看更多", footer(rebates).getText().toString());
		tab.findViewById(R.id.btn2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Toasts are cleared so that the wait below sees only the refresh's own failure.
		ShadowToast.reset();
		pull(mansong);
		waitFor(() -> ShadowToast.showedToast("网络连接失败"));
		// The failed refresh sets the header back to its idle text.
		assertEquals("下拉刷新", header(mansong).getText().toString());
		Constants.URL = server.url();
		tab.findViewById(R.id.btn1).performClick();
		footer(rebates).performClick();
		// The next load-more gets page 2, so the failed try did not move the page on: 10 rebates.
		waitFor(() -> rebates.getCount() > 5 + 2);
		assertEquals(10 + 2, rebates.getCount());
		tab.findViewById(R.id.btn3).performClick(); // another tab and back: page 3 comes next
		tab.findViewById(R.id.btn1).performClick();
		footer(rebates).performClick();
		waitFor(() -> rebates.getCount() > 10 + 2);
		// Page 3 adds the last 2 rebates.
		assertEquals(12 + 2, rebates.getCount());
	}

	@Test
	public void replyErrorsShownAsToasts() throws Exception {
		open(StoreDetailActivity.class, new Intent().putExtra("storeId", "99"));
		waitFor(() -> ShadowToast.shownToastCount() == 2); // both of its requests answer the error
		assertEquals("店铺不存在", ShadowToast.getTextOfLatestToast());
		GoodsDetailActivity g = open(GoodsDetailActivity.class, new Intent().putExtra("goodsId", "99"));
		waitFor(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
		// An error reply for the goods hides the page's main layout.
		assertEquals(View.GONE, g.findViewById(R.id.layout_ll).getVisibility());
		open(ArticleDetailActivity.class, new Intent().putExtra("articleId", "99"));
		waitFor(() -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A stand-in of its own at 127.0.0.1 that answers every request with body. */
	static HttpServer replying(String body) throws Exception {
		// Port 0 lets the system pick a free port. Callers read it from getAddress and stop the
		// server when they are done.
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", x -> {
			// The length sent is that of the UTF-8 bytes, not of the string's characters; the two
			// differ for Chinese text.
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			// Closing the exchange ends the response.
			x.close();
		});
		h.start();
		return h;
	}

	@Test
	public void searchListAfterFailedPagesEmptyResultsAndErrors() throws Exception {
		copies("stores", 1, "store_id", 12); // 13 stores named 山野土特产
		SearchActivity s = open(SearchActivity.class, new Intent().putExtra("search_all", true));
		XListView list = (XListView) s.findViewById(R.id.listView_goods_list);
		EditText edit = (EditText) s.findViewById(R.id.headertitle);
		// No text is set, so this searches with an empty query, which lists all goods.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 12 + 2);
		Constants.URL = "http://127.0.0.1:1/"; // a failed load-more stops its footer and keeps its page
		footer(list).performClick();
		// A failed goods load-more toasts 网络错误！, while the store search's failure further down
		// toasts 网络异常.
		waitFor(() -> "网络错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("查看更多", footer(list).getText().toString());
		Constants.URL = server.url();
		footer(list).performClick();
		waitFor(() -> list.getCount() == 16 + 2);
		((Spinner) s.findViewById(R.id.spinner_search)).setSelection(1); // rows shown still open goods
		tap(list, 16);
		assertEquals("19", next(s).getStringExtra("goodsId"));

		edit.setText("特产");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 12 + 2);
		Constants.URL = "http://127.0.0.1:1/";
		footer(list).performClick();
		waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("查看更多", footer(list).getText().toString());
		Constants.URL = server.url();
		footer(list).performClick();
		waitFor(() -> list.getCount() == 13 + 2);
		edit.setText("没有的店"); // no stores found: no rows of the last search stay
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "没有相关搜索内容".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getCount());

		edit.setText("特产");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 12 + 2);
		// A server of its own answers every request with code 400 and an error text.
		HttpServer busy = replying("{\"code\":\"400\",\"datas\":{\"error\":\"店铺搜索暂停\"}}");
		Constants.URL = "http://127.0.0.1:" + busy.getAddress().getPort() + "/";
		// The same query is searched again, this time against that server. Its error text shows as
		// a toast, and the list is left with no rows.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "店铺搜索暂停".equals(ShadowToast.getTextOfLatestToast()));
		busy.stop(0);
		assertEquals(2, list.getCount());
	}

	@Test
	public void storeDetailAfterFailedLoadsAndEmptyRefresh() throws Exception {
		copies("goods", 1, "goods_id", 7); // store 1 now has 13 goods
		StoreDetailActivity s = open(StoreDetailActivity.class, new Intent().putExtra("storeId", "1"));
		XListView goods = (XListView) s.findViewById(R.id.listView_goods_list);
		ListView classes = (ListView) s.findViewById(R.id.list_goods_type);
		waitFor(() -> goods.getAdapter() != null && classes.getAdapter() != null);
		// The header view is read once here and checked again after each refresh.
		TextView header = (TextView) goods.getAdapter().getView(0, null, goods);
		Constants.URL = "http://127.0.0.1:1/"; // failed load-more and refresh stop, the page is kept
		footer(goods).performClick();
		// Failures are counted by toasts, since the failed load-more and the failed refresh each
		// show one.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("查看更多", footer(goods).getText().toString());
		Constants.URL = server.url();
		footer(goods).performClick();
		waitFor(() -> goods.getCount() == 13 + 2);
		Constants.URL = "http://127.0.0.1:1/";
		pull(goods);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("网络错误！", ShadowToast.getTextOfLatestToast());
		// The failed refresh collapses the pull header to height 0.
		assertEquals(0, header.getMaxHeight());

		Constants.URL = server.url();
		JsonArray all = server.db.getAsJsonArray("goods"); // a refresh that finds no goods
		// Walks backwards, so removing an entry does not shift the ones still to be checked.
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).getAsJsonObject().get("store_id").getAsString().equals("1"))
				all.remove(i);
		pull(goods);
		waitFor(() -> "没有相关商品".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, header.getMaxHeight());
		// Only the two extra rows remain, so the 13 goods from before are cleared.
		assertEquals(2, goods.getCount());
	}
}
