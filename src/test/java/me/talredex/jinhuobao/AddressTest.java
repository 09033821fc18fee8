/*
 * Drives the address screens through Robolectric against the test server's data: the member's
 * address list, the add and edit form, and the three-level area chooser that the form opens for a
 * result. The static helpers work in pairs. chooser only peeks at the form's pending start, so
 * back can later take that start and deliver the chooser's result to the form. pick wraps both
 * around a tap on a named area. Assertions read the screens and also the server's stored JSON, so
 * each save and delete is checked on both sides.
 */
package me.talredex.jinhuobao;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import me.talredex.jinhuobao.avtivity.AreaInfoActivity;
import me.talredex.jinhuobao.avtivity.EditAddressActivity;
import me.talredex.jinhuobao.avtivity.MainActivity;
import me.talredex.jinhuobao.avtivity.MyAddressActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ShopTestBase {

	/** Name, address and mark of each row; "*" marks the default. */
	static List<String> rows(ListView list) {
		List<String> s = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// A null adapter, before the list has loaded, gives an empty list, so waitFor can poll the
		// size before the first answer arrives.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is built fresh with no view to reuse, so it reflects the adapter's data
			// rather than what is laid out on screen.
			View v = a.getView(i, null, list);
			// The default mark is read from the drawable resource the icon's background was made
			// from; address_pre marks the default row.
			boolean mark = shadowOf(v.findViewById(R.id.img_address).getBackground()).getCreatedFromResId() == R.drawable.address_pre;
			s.add(text(v, R.id.txt_username) + " " + text(v, R.id.txt_address) + (mark ? "*" : ""));
		}
		return s;
	}

	JsonArray addresses() {
		// Reads the first member's addresses straight from the server's data, so saves and deletes
		// are checked where they land.
		return member(0).getAsJsonArray("addresses");
	}

	/** Opens the area chooser of the field, waits for its list and returns it. */
	static AreaInfoActivity chooser(EditAddressActivity e, int field) throws Exception {
		e.findViewById(field).performClick();
		// peek leaves the start request queued and back later takes it with getNext, so each
		// chooser must go through chooser and then back, in that order.
		AreaInfoActivity ar = Robolectric.buildActivity(AreaInfoActivity.class, shadowOf(e).peekNextStartedActivityForResult().intent).setup().get();
		ListView list = ar.findViewById(R.id.country_lvcountry);
		// The chooser fills its list from the server in the background; callers get the chooser
		// only once the adapter is set.
		waitFor(() -> list.getAdapter() != null);
		return ar;
	}

	/** Hands the chooser's result back to the form, as its request code says. */
	static int back(EditAddressActivity e, AreaInfoActivity ar) {
		// Fails unless a tap or the back key has already finished the chooser, since only then is
		// its result set.
		assertTrue(ar.isFinishing());
		IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
		shadowOf(e).receiveResult(r.intent, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
		// Packs both codes into one number: request code times ten plus result code, so request 2
		// with result 2 gives 22. This reads back cleanly only while the result code is below 10.
		return r.requestCode * 10 + shadowOf(ar).getResultCode();
	}

	/** Taps the named area in the field's chooser; returns request code and result code. */
	static int pick(EditAddressActivity e, int field, String name) throws Exception {
		AreaInfoActivity ar = chooser(e, field);
		ListView list = ar.findViewById(R.id.country_lvcountry);
		// No break: every row is checked, so each row with that name gets tapped, and with no
		// match nothing is tapped and back's finishing check fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.txt_sort_name).equals(name)) {
				// Scrolls the row into view and lays out, so getChildAt on its offset from the
				// first visible row finds its view.
				list.setSelection(i);
				OrderListTest.layout();
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		return back(e, ar);
	}

	static void save(EditAddressActivity e) {
		ViewGroup form = (ViewGroup) e.findViewById(R.id.ll_moren).getParent();
		// The save button is taken as the last child of the form that holds the default toggle, so
		// this depends on that layout order.
		form.getChildAt(form.getChildCount() - 1).performClick();
	}

	@Test
	public void addressesAddEditDelete() throws Exception {
		MainActivity main = OrderListTest.meTab();
		main.findViewById(R.id.txt_myaddress).performClick();
		ActivityController<MyAddressActivity> c = follow(main, MyAddressActivity.class);
		MyAddressActivity a = c.get();
		ListView list = a.findViewById(R.id.listView_address);
		// Two stored addresses at the start; the star shows the first one is the default.
		waitFor(() -> rows(list).size() == 2);
		assertEquals(asList("张三 广东省 深圳市 南山区科技园路1号*", "李四 北京市 北京市 海淀区中关村大街27号"), rows(list));

		a.findViewById(R.id.btn_add).performClick();
		EditAddressActivity e = follow(a, EditAddressActivity.class).get();
		assertEquals("添加收货地址", text(e.getWindow().getDecorView(), R.id.headertitle));
		// Each level returns its own code: 11 for province, 22 for city, 33 for district. Each
		// level is opened only after its parent has been set.
		assertEquals(11, pick(e, R.id.textView_province_content, "广东省"));
		assertEquals(22, pick(e, R.id.textView_city_content, "珠海市"));
		assertEquals(33, pick(e, R.id.textView_area_content, "斗门区"));
		((TextView) e.findViewById(R.id.editText_name)).setText("王五");
		((TextView) e.findViewById(R.id.editText_phone)).setText("13700000000");
		((TextView) e.findViewById(R.id.editText_address_info)).setText("井岸镇1号");
		// Tapping the default toggle makes the new address the default.
		e.findViewById(R.id.ll_moren).performClick();
		save(e);
		waitFor(() -> e.isFinishing());
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The third stored address carries the ids of the three picked areas and is_default 1.
		JsonObject added = addresses().get(2).getAsJsonObject();
		assertEquals("3 303 30302 1", added.get("prov_id").getAsString() + " " + added.get("city_id").getAsString() + " "
				+ added.get("area_id").getAsString() + " " + added.get("is_default").getAsString());
		// Pausing and resuming the list screen makes it load again, now with three rows. Only the
		// new row keeps the star, so the new default replaces the old one.
		c.pause().resume();
		waitFor(() -> rows(list).size() == 3);
		assertEquals("王五 广东省 珠海市 斗门区井岸镇1号*", rows(list).get(2));
		assertEquals("张三 广东省 深圳市 南山区科技园路1号", rows(list).get(0));

		// Lays out the list so that its row views exist before the second row's edit button is
		// tapped.
		OrderListTest.layout();
		list.getChildAt(1).findViewById(R.id.btn_relative).performClick();
		ActivityController<EditAddressActivity> ec = follow(a, EditAddressActivity.class);
		EditAddressActivity e2 = ec.get();
		// The edit form fills its fields after a load, so the phone field becomes non-empty only
		// once the address has arrived.
		waitFor(() -> text(e2.getWindow().getDecorView(), R.id.editText_phone).length() > 0);
		List<String> form = new ArrayList<>();
		for (int id : new int[] { R.id.headertitle, R.id.editText_name, R.id.textView_province_content, R.id.textView_city_content,
				R.id.textView_area_content, R.id.editText_address_info })
			form.add(text(e2.getWindow().getDecorView(), id));
		assertEquals(asList("修改收货地址", "李四", "北京市", "北京市", "海淀区", "中关村大街27号"), form);
		((TextView) e2.findViewById(R.id.editText_phone)).setText("13911111111");
		save(e2);
		waitFor(() -> e2.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// On the server only the phone changes; the district id the form was given stays 10104.
		assertEquals("13911111111 10104", addresses().get(1).getAsJsonObject().get("mob_phone").getAsString() + " "
				+ addresses().get(1).getAsJsonObject().get("area_id").getAsString());

		// The edit form has already finished, so a new one is built from the same intent to reach
		// its delete button.
		EditAddressActivity e3 = Robolectric.buildActivity(EditAddressActivity.class, ec.getIntent()).setup().get();
		e3.findViewById(R.id.txt_delete).performClick();
		waitFor(() -> e3.isFinishing());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Back to two addresses, and the edited one is gone from the stored data.
		assertEquals(2, addresses().size());
		assertTrue(addresses().toString().indexOf("李四") < 0);
	}

	@Test
	public void areaLevelsLettersAndRefusals() throws Exception {
		// until its list arrives (here never: no member key) the chooser's side bar is hidden
		EditAddressActivity e = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
		e.findViewById(R.id.textView_province_content).performClick();
		AreaInfoActivity none = Robolectric.buildActivity(AreaInfoActivity.class, shadowOf(e).getNextStartedActivityForResult().intent).setup().get();
		View root = none.getWindow().getDecorView();
		OrderListTest.layout();
		long t = SystemClock.uptimeMillis();
		// A touch near the right edge at mid height, where the side bar would sit, does not bring
		// the bar up.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() - 5, root.getHeight() / 2, 0));
		assertEquals(View.GONE, none.findViewById(R.id.sidrbar).getVisibility());

		// From here on a member is logged in, so the chooser's list loads.
		login();
		e = Robolectric.buildActivity(EditAddressActivity.class).setup().get();
		// a lower level before its parent, and a save without all three levels, are refused
		e.findViewById(R.id.textView_city_content).performClick();
		assertEquals("请先对上一级地区信息进行选择", ShadowToast.getTextOfLatestToast());
		// Nothing was started, so no chooser opened.
		assertNull(shadowOf(e).peekNextStartedActivityForResult());
		((TextView) e.findViewById(R.id.editText_name)).setText("王五");
		save(e);
		assertEquals("请将地址信息填写完整", ShadowToast.getTextOfLatestToast());

		// Adds three provinces to the server's area data before the chooser loads it. This brings
		// in the letters C and T and a second H.
		for (String p : new String[] { "[\"8\",\"重庆市\",\"0\",\"10\"]", "[\"9\",\"天津市\",\"0\",\"6\"]", "[\"10\",\"河南省\",\"0\",\"10\"]" })
			server.db.getAsJsonArray("areas").add(JsonParser.parseString(p));
		AreaInfoActivity ar = chooser(e, R.id.textView_province_content);
		ListView list = ar.findViewById(R.id.country_lvcountry);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			shown.add((v.findViewById(R.id.txt_sort_letter).getVisibility() == View.VISIBLE ? text(v, R.id.txt_sort_letter) : "") + text(v, R.id.txt_sort_name));
		}
		// Rows are sorted by letter, and a letter shows only on the first row of its group: 河南省
		// follows 湖北省 under one H, and 四川省 follows 上海市 under one S.
		assertEquals(asList("B北京市", "C重庆市", "G广东省", "H湖北省", "河南省", "J江苏省", "S上海市", "四川省", "T天津市", "Z浙江省"), shown);
		// the side bar shows the letters in use; touching one jumps to its first area
		View bar = ar.findViewById(R.id.sidrbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		OrderListTest.layout();
		List<String> letters = new ArrayList<>();
		// The bar's height is split into eight equal slots, one per letter in use. A touch at the
		// middle of slot i shows that slot's letter in the dialog view; for example, i = 0 touches
		// at a sixteenth of the height and gives B.
		for (int i = 0; i < 8; i++) {
			t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * (i + 0.5f) / 8, 0));
			letters.add(text(ar.getWindow().getDecorView(), R.id.dialog));
			// Releasing after each press lets the next press start fresh.
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 0, 0));
		}
		assertEquals(asList("B", "C", "G", "H", "J", "S", "T", "Z"), letters);
		t = SystemClock.uptimeMillis();
		// The middle of the third slot is G, so the list then starts at 广东省, which is position 2
		// after 北京市 and 重庆市.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 2.5f / 8, 0));
		OrderListTest.layout();
		assertEquals(2, list.getFirstVisiblePosition());

		// back from a chooser gives its level's code without an area: the form keeps its choice
		ar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key with nothing chosen still returns the province code, 11.
		assertEquals(11, back(e, ar));
		assertEquals(11, pick(e, R.id.textView_province_content, "广东省"));
		assertEquals(22, pick(e, R.id.textView_city_content, "深圳市"));
		AreaInfoActivity areas = chooser(e, R.id.textView_area_content);
		areas.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(33, back(e, areas));
		// The district field stays empty, because the result from the back key carries no area.
		assertEquals("", text(e.getWindow().getDecorView(), R.id.textView_area_content));
		assertEquals(33, pick(e, R.id.textView_area_content, "福田区"));
		// a new province clears the city and the district
		assertEquals(11, pick(e, R.id.textView_province_content, "浙江省"));
		// Both the city and the district are now empty, so the save below is refused.
		assertEquals("", text(e.getWindow().getDecorView(), R.id.textView_city_content) + text(e.getWindow().getDecorView(), R.id.textView_area_content));
		save(e);
		assertEquals("请将地址信息填写完整", ShadowToast.getTextOfLatestToast());
		// Still two stored addresses: the refused save added none.
		assertEquals(2, addresses().size());
	}
}
