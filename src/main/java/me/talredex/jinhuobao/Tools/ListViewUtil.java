/*
 * Binds a list of row maps to one of three list widgets through an inner adapter that inflates
 * layout_item for each row and lets OnListViewListener fill it and handle clicks. Each constructor
 * sets just one widget field. The first initListView call with a state other than IS_REFLASH or
 * IS_ADD attaches the adapter and click listener; later calls with IS_REFLASH swap in a new list
 * and IS_ADD appends to the current one. The adapter keeps no list of its own and always reads the
 * outer listItem, so every data change goes through that shared field. After each change the plain
 * ListView can be resized to fit all rows.
 */
package me.talredex.jinhuobao.Tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.view.XListView;

/**
 * listview工具类;
 */
public class ListViewUtil {
	/**
	 * LOCK_HEIGHT and NO_LOCK_HEIGHT are the lockHeight values for initListView; IS_INIT,
	 * IS_REFLASH and IS_ADD are its dataState values.
	 */
	public static int LOCK_HEIGHT =1;
	public static int NO_LOCK_HEIGHT=0;
	public static int IS_INIT = 10;
	public static int IS_REFLASH = 11;
	public static int IS_ADD= 12;

	private XListView xListView;
	private ListView listView;
	private PullToRefreshListView listview;
	private ArrayList<HashMap<String, Object>> listItem;
	private ListViewUtil.ListAdapter listAdapter;
	private Context context;
	private int layout_item;
	private int lockHeight;
	private OnListViewListener listener;

	public ListViewUtil(Context context, XListView xListView,
			int layout_item, OnListViewListener listener) {
		this.context = context;
		this.xListView = xListView;
		this.layout_item = layout_item;
		this.listener = listener;
	}

	public ListViewUtil(Context context, ListView listView,
						int layout_item, OnListViewListener listener) {
		this.context = context;
		this.listView = listView;
		this.layout_item = layout_item;
		this.listener = listener;
	}

	public ListViewUtil(Context context, PullToRefreshListView listView,
			int layout_item, OnListViewListener listener) {
		this.context = context;
		this.listview = listView;
		this.layout_item = layout_item;
		this.listener = listener;
	}

	public void initListView(ArrayList<HashMap<String, Object>> listItem,
			int lockHeight, int dataState) {
		// With no widget set nothing happens, and the data is not stored either.
		if (xListView != null || listView != null || listview != null) {
			this.lockHeight = lockHeight;
			// The adapter is built once and reused; after removeAdapter the next call builds a new
			// one around the list passed in.
			if (listAdapter == null) {
				listAdapter = new ListViewUtil.ListAdapter(context,
						listItem);
			}
			// IS_REFLASH replaces the list reference, while IS_ADD calls addAll on the list stored
			// earlier, so the caller's earlier list object grows in place.
			if (dataState == IS_REFLASH) {
				this.listAdapter.updata(listItem);
			} else if (dataState == IS_ADD) {
				this.listAdapter.add(listItem);
			} else {
				this.listItem = listItem;
				if (listView != null) {
					listView.setAdapter(listAdapter);
					listView.setOnItemClickListener(clickListener);
				}else if (xListView != null) {
					xListView.setAdapter(listAdapter);
					xListView.setOnItemClickListener(clickListener);
				} else if (listview != null) {
					listview.setAdapter(listAdapter);
					listview.setOnItemClickListener(clickListener);
				}
			}
			// Runs after every change so a locked height follows the current row count.
			lockListHeight(lockHeight);
		}
	}


	/**
	 * Measures every row with unspecified size and sets a plain ListView's height to the total.
	 * For example, three 100px rows with a 2px divider give 300 + 2*2 = 304, and no rows give 0.
	 * The other view types are not resized.
	 */
	private void lockListHeight(int lockHeight) {
		if (lockHeight == LOCK_HEIGHT) {
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItemView;
				// Each row is inflated fresh with a null parent, and onCreateItem is called for it
				// too, so the listener must accept a null parent.
				listItemView = listAdapter.getView(i, null, null);
				listItemView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				listItemView.measure(0, 0);
				totalHeight += listItemView.getMeasuredHeight();
			}
			if (listView != null) {
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight
						+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
				listView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Only the pull-to-refresh widget is handled; an append finishes through a handler message on
	 * a later looper pass instead of directly.
	 */
	public void onRefreshComplete(int dataState) {
		if (listview != null) {
			if (dataState == ListViewUtil.IS_REFLASH) {
				listview.onRefreshComplete();
			} else if (dataState == ListViewUtil.IS_ADD) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs ListViewUtil, so
	 * construction must happen on a looper thread such as the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			listview.onRefreshComplete();
			super.handleMessage(msg);
		}
	};

	public interface OnListViewListener {
		/***
		 * convertViews的配置在此
		 * @param position
		 * @param convertView
		 * @param parent
		 */
		public void onCreateItem(int position, View convertView,
				ViewGroup parent);

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id);
	}

	/**
	 * The constructor sets the outer listItem, and getCount, remove, updata and add all work on
	 * that same field.
	 */
	public class ListAdapter extends BaseAdapter {
		Context context;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layout_item, null);
			}
			if (listener != null) {
				listener.onCreateItem(position, convertView, parent);
			}
			return convertView;
		}

		public ListAdapter(Context context,
				ArrayList<HashMap<String, Object>> data) {
			listItem = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers get the data from
			// getListItem().get(position).
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void remove(int index) {
			listItem.remove(index);
			notifyDataSetChanged();
		}

		public void updata(ArrayList<HashMap<String, Object>> listItem) {
			ListViewUtil.this.listItem = listItem;
			notifyDataSetChanged();
		}

		public void add(ArrayList<HashMap<String, Object>> listItem) {
			ListViewUtil.this.listItem.addAll(listItem);
			notifyDataSetChanged();
		}
	}

	public ListAdapter getAdapter() {
		return this.listAdapter;
	}

	/**
	 * The widget keeps showing the old adapter until a later initListView with an initial state
	 * attaches the new one.
	 */
	public void removeAdapter() {
		this.listAdapter = null;
	}

	public ArrayList<HashMap<String, Object>> getListItem() {
		return this.listItem;
	}

	/**
	 * With no listener set, clicks are ignored.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (listener != null)
				listener.onItemClick(parent, view, position, id);
		}
	};
}
