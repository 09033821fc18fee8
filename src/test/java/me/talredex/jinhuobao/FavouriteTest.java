/*
 * Tests the favourites screen reached from the me tab: opening a row, deleting with confirmation,
 * footer paging and pull to refresh. names reads every row through the adapter, so it counts rows
 * that are not laid out. row reads laid-out children after OrderListTest.layout, for taps.
 * Deletions are checked against the server's stored favourites as well as the list.
 */
package me.talredex.jinhuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.talredex.jinhuobao.avtivity.MyCollectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FavouriteTest extends ShopTestBase {

	/** The goods names of the rows, between the list's header and footer. */
	static List<String> names(ListView list) {
		List<String> s = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Adapter position 0 is the header and the last position is the footer, so names are read
		// from 1 to count - 2. A missing adapter gives an empty list.
		for (int i = 1; a != null && i < a.getCount() - 1; i++)
			s.add(((TextView) a.getView(i, null, list).findViewById(R.id.textView_item_name_collect)).getText().toString());
		return s;
	}

	static View row(ListView list, int position) {
		// Idles the main looper first, so the child found reflects the latest reply and layout.
		OrderListTest.layout();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void favouritesOpenAndDelete() throws Exception {
		MyCollectActivity a = OrderListTest.open(MyCollectActivity.class, R.id.txt_mycollect);
		ListView list = a.findViewById(R.id.listview_collect);
		waitFor(() -> names(list).size() == 8);
		assertEquals("西湖龙井茶 250g", names(list).get(0));
		// Position 1 is the first favourite, goods 1, and tapping it opens that goods' detail.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("GoodsDetailActivity 1", OrderListTest.started(a, "goodsId"));

		// Deletes the second favourite, goods 2, through its confirmation dialog.
		row(list, 2).findViewById(R.id.img_delete).performClick();
		OrderListTest.confirm("确定要删除该收藏吗？");
		waitFor(() -> names(list).size() == 7);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(names(list).contains("洞庭碧螺春茶 200g"));
		assertFalse(member(0).getAsJsonArray("favorites").toString().contains("\"2\""));
	}

	@Test
	public void pagingAndRefresh() throws Exception {
		MyCollectActivity a = OrderListTest.open(MyCollectActivity.class, R.id.txt_mycollect);
		ListView list = a.findViewById(R.id.listview_collect);
		waitFor(() -> names(list).size() == 8);
		// The footer is the adapter's last view, and tapping it loads the next page.
		TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> names(list).size() == 9);
		assertEquals("移动电源 10000mAh", names(list).get(8));
		// the last page said no more: the next load adds nothing and ends loading
		footer.performClick();
		// The loading text shows at once and then returns to the idle text with no rows added.
		assertEquals("正在加载...", footer.getText().toString());
		waitFor(() -> footer.getText().toString().equals("查看更多"));
		assertEquals(9, names(list).size());
		// Once the last page has been reached, a tap keeps the idle text, so no load starts.
		footer.performClick();
		assertEquals("查看更多", footer.getText().toString());

		OrderListTest.layout();
		// A 400 px pull refreshes from page 1, which drops the ninth row and leaves 8.
		OrderListTest.pull(list, 400);
		waitFor(() -> names(list).size() == 8);
	}
}
