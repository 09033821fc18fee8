/*
 * Shows one order's details and lets the user cancel it, pay for it or confirm receipt, depending
 * on its state. onCreate fills the shared params map with the stored user key and the intent's
 * order_id, then starts runnable on a background thread. Each of the three Runnables posts a
 * Message with its own code to mHandler, so handleMessage handles the response on the thread that
 * created the handler. A successful detail response fills the views, stores paySn and storeId for
 * the pay and store buttons, and rebuilds the goods list from the intent's extend_order_goods
 * extra. After a cancel or receipt call succeeds, the detail request runs again so the screen and
 * buttons show the new state.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ImageLoaderConfig;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.alipay.AlipayUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderDetailActivity extends BaseActivity implements Handler.Callback {
	private ListView orderList;
	private ListViewUtil orderUtil;
	private ArrayList<HashMap<String, Object>> orderArr;
	private HashMap<String, String> params;
	/**
	 * Message codes: TRUE marks a detail response, TRUE_C a cancel response and TRUE_R a receipt
	 * response; FALSE is sent by any of the three Runnables when its call returned null.
	 */
	private final int TRUE = 201;
	private final int TRUE_C = 202;
	private final int TRUE_R = 206;
	private final int FALSE = 404;
	/**
	 * Filled from pay_sn on each successful detail response; it is null until the first one
	 * arrives, and the pay button reads it at click time.
	 */
	private String paySn;// 调用支付宝支付用的key
	/**
	 * Filled from store_id by the detail response and passed to StoreDetailActivity when the store
	 * row is clicked.
	 */
	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_detail);
		initview();
		// Must be created before the thread below starts, because runnable calls
		// mHandler.obtainMessage.
		mHandler = new Handler(this);

		// 网络请求数据
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		params.put("order_id", getIntent().getStringExtra("order_id"));
		new Thread(runnable).start();

		// handleMessage closes this dialog whichever message code arrives.
		showProgressDialog();
	}

	// 获取订单列表
	private void getOrderList() {

		// Goods come from the launching intent, not from the detail response; optString turns each
		// missing field into "".
		String sOrder = getIntent().getStringExtra("extend_order_goods");
		JSONArray jOrder = null;
		try {
			jOrder = new JSONArray(sOrder);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new list is built on every call, so each refresh after a cancel or receipt replaces
		// the rows instead of appending to them.
		orderArr = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jOrder.length(); i++) {
			JSONObject jsonObject = jOrder.optJSONObject(i);
			String goods_name = jsonObject.optString("goods_name");
			String goods_price = jsonObject.optString("goods_price");
			String goods_num = jsonObject.optString("goods_num");
			String goods_image_url = jsonObject.optString("goods_image_url");
			String goods_id = jsonObject.optString("goods_id");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("goods_name", goods_name);
			map.put("goods_price", goods_price);
			map.put("goods_num", goods_num);
			map.put("goods_image_url", goods_image_url);
			map.put("goods_id", goods_id);
			orderArr.add(map);
		}

	}

	@Override
	protected void initview() {
		orderList = (ListView) findViewById(R.id.layout_list_goods);
		// orderListener is an instance field, so it is already set when onCreate calls initview.
		orderUtil = new ListViewUtil(this, orderList, R.layout.item_list_order_goods, orderListener);

		// 取消点击事件
		findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.layout_store).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("storeId", storeId);
				openActivity(StoreDetailActivity.class, data);
			}
		});

	}

	/***
	 * 根据不同的状态给按钮赋值
	 * 
	 * @param state
	 */
	private void setButton(String state) {
		// state is compared with the exact state_desc text from the server: "待付款" shows cancel and
		// pay, "待收货" shows only confirm receipt, and every other state hides both buttons.
		if ("待付款".equals(state)) {
			findViewById(R.id.txt_left).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_right).setVisibility(View.VISIBLE);

			aq.id(findViewById(R.id.txt_left)).text("取消订单");
			aq.id(findViewById(R.id.txt_right)).text("立即支付");

			// 取消订单
			findViewById(R.id.txt_left).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							final MyDialog mCancelDialog = new MyDialog(
									MyOrderDetailActivity.this);
							// Both dialogs are shown as CHOOSE_TYPE and only differ in title and
							// action.
							mCancelDialog.setDialog(MyDialog.CHOOSE_TYPE);
							mCancelDialog.setTitle("确定要取消该订单吗？");
							mCancelDialog.showDialog();
							mCancelDialog
									.setLeftClick(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mCancelDialog.closeDialog();
										}
									});

							mCancelDialog
									.setRightClick(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											mCancelDialog.closeDialog();
											// Clearing first means the cancel request sends only
											// key and order_id; its response comes back as TRUE_C.
											params.clear();
											params.put("key", app.getPreferences()
													.getString("userkey", ""));

											params.put("order_id", getIntent()
													.getStringExtra("order_id"));
											showProgressDialog();
											new Thread(runnable_cancel).start();
										}
									});

						}
					});

			// 调用支付宝支付接口
			findViewById(R.id.txt_right).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AlipayUtil alipay = new AlipayUtil(
									MyOrderDetailActivity.this, false);
							// Pays with the stored user key and the paySn taken from the last
							// detail response.
							alipay.pay(
									app.getPreferences().getString("userkey",
											""), paySn);
						}
					});

		} else if ("待收货".equals(state)) {
			// GONE removes the left button from the layout, while the final branch uses INVISIBLE,
			// which keeps the space of both buttons.
			findViewById(R.id.txt_left).setVisibility(View.GONE);
			findViewById(R.id.txt_right).setVisibility(View.VISIBLE);

			aq.id(findViewById(R.id.txt_right)).text("确认收货");

			// 确认收货
			findViewById(R.id.txt_right).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final MyDialog mCancelDialog = new MyDialog(
									MyOrderDetailActivity.this);
							mCancelDialog.setDialog(MyDialog.CHOOSE_TYPE);
							mCancelDialog.setLeftClick(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mCancelDialog.closeDialog();
								}
							});

							mCancelDialog
									.setRightClick(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mCancelDialog.closeDialog();
											params.clear();
											params.put("key", app
													.getPreferences()
													.getString("userkey", ""));

											params.put("order_id", getIntent()
													.getStringExtra("order_id"));
											showProgressDialog();
											// Its response arrives as TRUE_R, which refreshes the
											// details on success.
											new Thread(runnable_receive)
													.start();
										}
									});
							mCancelDialog.setTitle("确定已经收货了吗？");
							mCancelDialog.showDialog();
						}
					});
		} else {
			findViewById(R.id.txt_left).setVisibility(View.INVISIBLE);
			findViewById(R.id.txt_right).setVisibility(View.INVISIBLE);
		}
	}

	//网络请求获取订单详情
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Runs off the main thread; a null result from GetOrderDetail is reported as FALSE
			// without an object.
			HashMap<String, Object> result = OrderControl
					.GetOrderDetail(params);
			Message msg = mHandler.obtainMessage();
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				mHandler.sendMessage(msg);
			}
		}
	};

	// 网络请求获取取消订单
		Runnable runnable_cancel = new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> result = OrderControl.CancelOrder(params);
				Message msg = mHandler.obtainMessage();
				if (result != null) {
					msg.what = TRUE_C;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} else {
					msg.what = FALSE;
					mHandler.sendMessage(msg);
				}
			}
		};
		
	// 网络请求获取确认收货
		Runnable runnable_receive = new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> result = OrderControl
						.OrderReceive(params);
				Message msg = mHandler.obtainMessage();
				if (result != null) {
					msg.what = TRUE_R;
					msg.obj = result;
					mHandler.sendMessage(msg);
				} else {
					msg.what = FALSE;
					mHandler.sendMessage(msg);
				}
			}
		};		

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRUE: {
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			// The "result" entry is unboxed as a Boolean, so every response type handled here must
			// include it.
			boolean success = (Boolean) result.get("result");
			if (success) {
				String address = result.get("reciver_address").toString();
				String phone = result.get("reciver_phone").toString();
				paySn = result.get("pay_sn").toString();
				storeId = result.get("store_id").toString();

				aq.id(findViewById(R.id.txt_name)).text(
						"收货人：" + result.get("reciver_name").toString());
				// The phone text has its commas removed, and "&nbsp;" in the address is turned
				// into a plain space.
				aq.id(findViewById(R.id.txt_telephone)).text(
						phone.replace(",", ""));
				aq.id(findViewById(R.id.txt_address)).text(
						"收货地址：" + address.replace("&nbsp;", " "));
				// 赋值到界面
				aq.id(findViewById(R.id.textView_store_content)).text(
						result.get("store_name").toString());
				aq.id(findViewById(R.id.textView_all_info_fare_content)).text(
						"¥" + result.get("shipping_fee").toString());
				aq.id(findViewById(R.id.textView_all_info_price_content)).text(
						"¥" + result.get("order_amount").toString());
				aq.id(findViewById(R.id.txt_ordersn)).text(
						"订单编号：" + result.get("order_sn").toString());
				aq.id(findViewById(R.id.textView_all_info_state)).text(
						result.get("state_desc").toString());

				// The same state_desc text shown to the user picks which action buttons appear.
				setButton(result.get("state_desc").toString());

				// add_time is read as seconds and multiplied by 1000 for Date's milliseconds; for
				// example "60" becomes 60000 ms, one minute after the epoch, formatted in the
				// device's time zone.
				String addtime = result.get("add_time").toString();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				aq.id(findViewById(R.id.txt_addtime)).text(
						"生成时间："
								+ sdf.format(new Date(Long.parseLong(addtime) * 1000)));
				// 获取订单列表
				getOrderList();
				orderUtil.initListView(orderArr, ListViewUtil.LOCK_HEIGHT, ListViewUtil.IS_INIT);

				// The content is only revealed after a successful detail response, and
				// layout_commit is hidden at the same moment.
				findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_commit).setVisibility(View.GONE);
			} else {
				// The failed result is wrapped in a Keyresult and posted to the default EventBus
				// before its error text is shown.
				EventBus.getDefault().post(new Keyresult(result, this));
				DisPlay(result.get("error").toString());
			}
			break;
		}
		case TRUE_C: {
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			boolean success = (Boolean) result.get("result");
			if (success) {
				// After a successful cancel, params is rebuilt and the detail request runs again
				// so the state text and buttons update.
				params.clear();
				params.put("key", app.getPreferences().getString("userkey", ""));
				params.put("order_id", getIntent().getStringExtra("order_id"));
				new Thread(runnable).start();
				DisPlay("取消订单成功！");
			} else {
				DisPlay(result.get("error").toString());
				EventBus.getDefault().post(new Keyresult(result, this));
			}
			break;
		}
		case TRUE_R: {
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			boolean success = (Boolean) result.get("result");
			if (success) {
				params.clear();
				params.put("key", app.getPreferences().getString("userkey", ""));
				params.put("order_id", getIntent().getStringExtra("order_id"));
				new Thread(runnable).start();
				DisPlay("确认收货成功！");
			} else {
				DisPlay(result.get("error").toString());
				EventBus.getDefault().post(new Keyresult(result, this));
			}
			break;
		}
		// A null result shows no message; control falls through to closing the progress dialog.
		case FALSE:
			break;
		default:
			break;
		}
		closeProgressDialog();
		return false;
	}

	//订单商品列表的监听事件
	ListViewUtil.OnListViewListener orderListener = new ListViewUtil.OnListViewListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onCreateItem(int position, View convertView, ViewGroup parent) {

			ArrayList<HashMap<String, Object>> listItem = orderUtil
					.getListItem();

			convertView.setTag(listItem.get(position).get("json"));

			String goods_name, goods_price, goods_num, goods_image_url;
			goods_name = listItem.get(position).get("goods_name").toString();
			goods_price = listItem.get(position).get("goods_price").toString();
			goods_num = listItem.get(position).get("goods_num").toString();
			goods_image_url = listItem.get(position).get("goods_image_url")
					.toString();
			ImageView image = (ImageView) convertView
					.findViewById(R.id.imageView_goods_img);
			ImageLoader.getInstance().displayImage(goods_image_url, image,
					ImageLoaderConfig.initDisplayOptions(false));

			aq.id(convertView.findViewById(R.id.textView_goods_name)).text(
					goods_name);
			aq.id(convertView.findViewById(R.id.textView_goods_price_content))
					.text("¥:" + goods_price);
			aq.id(convertView.findViewById(R.id.textView_goods_count_content))
					.text("X" + goods_num);
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			Bundle data = new Bundle();
			// arg2 is the clicked row's index into the list that ListViewUtil holds, and its
			// goods_id opens the matching goods detail.
			data.putString("goodsId", orderUtil.getListItem().get(arg2)
					.get("goods_id").toString());

			openActivity(GoodsDetailActivity.class, data);
		}

		
	};

}
