/*
 * Lists the user's collected goods in an XListView that supports pull-to-refresh and load-more and
 * is built through ListViewUtil. Each row can delete its collection entry after a confirm dialog.
 * Loading and deleting run on worker threads that call PersonControl and report back through the
 * Handler as TRUE, TRUE_DEL or FALES messages. The shared params map, curpage and isAdd tell each
 * load which page to ask for and whether its rows replace or extend the list. Failed results are
 * posted on EventBus as Keyresult.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;
import me.talredex.jinhuobao.view.XListView;

public class MyCollectActivity extends BaseActivity implements Handler.Callback,
		XListView.IXListViewListener {
	private XListView xListView;
	private ListViewUtil listUtil;
	private HashMap<String, String> params;
	private MyApplication app;
	private Handler handler;
	/**
	 * Row index waiting to be deleted. It is set when the delete icon is tapped and read in
	 * TRUE_DEL to remove that row.
	 */
	private int indix;
	/**
	 * fav_id of the row waiting to be deleted; it is sent with the delete request.
	 */
	private String favId;
	private final int TRUE = 200;
	private final int TRUE_DEL = 201;
	private final int FALES = 404;
	/**
	 * Page number: onRefresh resets it to 1 and each onLoadMore adds 1.
	 */
	private int curpage = 1;
	/**
	 * When true, the next TRUE result appends rows; when false, the result replaces the list.
	 */
	private Boolean isAdd = false;
	/**
	 * Null until the first successful load. After that it holds the "hasmore" flag of the last
	 * successful load, and the next load-more response checks it.
	 */
	private Boolean hasmore;
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect);
		params = new HashMap<String, String>();
		handler = new Handler(this);
		app = (MyApplication) getApplication();
		aq = new AQuery(this);
		initview();
		params.put("key", app.getPreferences().getString("userkey", ""));
		// The first load sends only the key, with no curpage value.
		new Thread(runnable).start();

	}

	@Override
	protected void initview() {
		findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		xListView = (XListView) findViewById(R.id.listview_collect);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		listUtil = new ListViewUtil(this, xListView, R.layout.item_mycollect,
				listViewListener);

	}

	ListViewUtil.OnListViewListener listViewListener = new ListViewUtil.OnListViewListener() {

		@Override
		public void onCreateItem(final int position, View convertView,
				ViewGroup parent) {
			final ArrayList<HashMap<String, Object>> listItem = listUtil.getListItem();
			convertView.setTag(position);
			// AQuery loads the image with memory and file caching and scales it to a target width
			// of 200.
			aq.id(convertView.findViewById(R.id.imageView_item_collect)).image(
					listItem.get(position).get("goods_image_url").toString(),
					true, true, 200,R.id.icon);
			aq.id(convertView.findViewById(R.id.textView_item_name_collect))
					.text(listItem.get(position).get("goods_name").toString());
			aq.id(convertView.findViewById(R.id.txt_goodsprice)).text(
					"商品单价：¥"
							+ listItem.get(position).get("goods_price")
									.toString());
			convertView.findViewById(R.id.img_delete).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Records which row is being deleted, so that TRUE_DEL removes the
							// same row after the request returns.
							indix = position;
							// 删除收藏
							final MyDialog chooseDialog = new MyDialog(
									MyCollectActivity.this);
							chooseDialog.setDialog(MyDialog.CHOOSE_TYPE);

							chooseDialog
									.setLeftClick(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											chooseDialog.closeDialog();
										}
									});
							chooseDialog
									.setRightClick(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											chooseDialog.closeDialog();
											// A fresh map, so the delete request carries only key
											// and fav_id.
											params = new HashMap<String, String>();
											params.put(
													"key",
													app.getPreferences()
															.getString(
																	"userkey",
																	""));
											params.put("fav_id", favId);
											new Thread(runnable_del).start();
										}
									});
							chooseDialog.showDialog();
							chooseDialog.setTitle("确定要删除该收藏吗？");
							// Assigned before any button can be tapped, so the right-button
							// handler reads this row's fav_id.
							favId = listItem.get(position).get("fav_id")
									.toString();
						}
					});
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions are offset by one: position 3 reads item 2, and position 0 is skipped.
			if (position >= 1) {
				String goodsid =  listUtil.getListItem().get(position-1)
						.get("goods_id").toString();
				 Bundle data = new Bundle();
				 data.putString("goodsId", goodsid);
				 openActivity(GoodsDetailActivity.class, data);
			}

		}
	};

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			HashMap<String, Object> result = PersonControl
					.GetMyCollectList(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALES;
				handler.sendMessage(msg);
			}
		}
	};

	Runnable runnable_del = new Runnable() {

		@Override
		public void run() {
			HashMap<String, Object> result = PersonControl.DeleteCollect(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_DEL;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALES;
				handler.sendMessage(msg);
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRUE:
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			if ((Boolean) result.get("result")) {
				ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) result
						.get("arraylist");
				// A load-more result either appends a page or, when the last response had no more,
				// turns off load-more without adding the rows.
				if (isAdd) {
					if (hasmore) {
						listUtil.getAdapter().add(arrayList);
						listUtil.getAdapter().notifyDataSetChanged();
						xListView.stopLoadMore();
					} else {
						xListView.setPullLoadEnable(false);
					}
				} else {
					xListView.setPullLoadEnable(true);
					// A null adapter means the first load, so the list is set up with IS_INIT;
					// otherwise it is refilled with IS_REFLASH.
					if (listUtil.getAdapter() != null) {
						listUtil.initListView(arrayList,
								ListViewUtil.NO_LOCK_HEIGHT,
								ListViewUtil.IS_REFLASH);
					} else {
						listUtil.initListView(arrayList,
								ListViewUtil.NO_LOCK_HEIGHT,
								ListViewUtil.IS_INIT);
					}
					xListView.stopRefresh();
					// Example: a first page of 5 rows is under 8, so load-more is turned off; a
					// page of 8 or more leaves it on.
					if (arrayList.size() < 8) {
						xListView.setPullLoadEnable(false);
					}

				}
				// Stored for the next load-more response to check.
				hasmore = Boolean.parseBoolean(result.get("hasmore").toString());
			} else {
				EventBus.getDefault().post(new Keyresult(result, this));
				DisPlay(result.get("error").toString());
			}
			break;

		case TRUE_DEL:
			HashMap<String, Object> resultDel = (HashMap<String, Object>) msg.obj;
			if ((Boolean) resultDel.get("result")) {
				DisPlay("删除成功");
				// Removes row indix from the adapter after the server confirms the delete.
				listUtil.getAdapter().remove(indix);
				listUtil.getAdapter().notifyDataSetChanged();
			} else {
				EventBus.getDefault().post(new Keyresult(resultDel, this));
				DisPlay(resultDel.get("error").toString());
			}
			break;
		case FALES:
			DisPlay("网络异常");
			break;
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// 下拉刷新
		curpage = 1;
		// The result will replace the list, starting again from page 1.
		isAdd = false;
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		params.put("curpage", curpage + "");
		new Thread(runnable).start();
	}

	@Override
	public void onLoadMore() {
		// 上拉加载
		curpage = curpage + 1;
		// The result will be appended, using the incremented page number.
		isAdd = true;
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		params.put("curpage", curpage + "");
		new Thread(runnable).start();
	}
}
