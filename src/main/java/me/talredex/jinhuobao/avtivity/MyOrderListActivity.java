/*
 * Shows the signed-in user's orders filtered by order state, loaded page by page on background
 * threads, and lets the user pay for, cancel or confirm receipt of an order. Each request stores a
 * fresh params map in a shared field and starts a thread running one of three Runnables. The
 * Runnable posts a message whose code (TRUE, TRUE_C, TRUE_R or FALSE) handleMessage handles on the
 * main thread. The fields curpage, action, state and hasmore carry the paging state between the
 * tab listener, the refresh and load-more callbacks and handleMessage, which hands each page to
 * ListViewUtil with action. Each row is built by groupListViewListener, which parses nested JSON
 * strings into store and goods views and wires their buttons through makeOrderEvent.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ImageLoaderConfig;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.alipay.AlipayUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;
import me.talredex.jinhuobao.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单列表
 */
public class MyOrderListActivity extends BaseActivity implements
		Handler.Callback, View.OnClickListener, XListView.IXListViewListener {
	
	/**
	 * Created in onCreate with this activity as its callback, so messages sent from worker threads
	 * are handled by handleMessage on the main thread.
	 */
	private Handler handler;
	private XListView listView;
	private RadioGroup group;
	/**
	 * Shared request map: every request puts a new map here before starting its thread, and the
	 * Runnable reads this field when it runs, so it sends whichever map was assigned last.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * Message codes: TRUE, TRUE_C and TRUE_R carry the result map in msg.obj, while FALSE carries
	 * nothing and means the OrderControl call returned null.
	 */
	private final int TRUE = 200;//订单列表
	private final int TRUE_C = 204;//取消订单
	private final int TRUE_R = 206;//确认收货
	private final int FALSE = 404;
	/**
	 * Holds only the last page returned; the rows on screen are kept by groupListViewUtil.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled in onCreate from the "userkey" preference; onStart, which runs after onCreate, is the
	 * first place it is sent.
	 */
	private String loginkey = "";// 网络加载用的key
	private ListViewUtil groupListViewUtil;
	/**
	 * Starts at 1 and is reset to 1 by every reload. onLoadMore raises it before requesting, and
	 * handleMessage lowers it again when a load-more reply reports failure.
	 */
	private int curpage = 1;//网络加载页面
	/**
	 * Set from the reply's "hasmore" value; onLoadMore only asks for another page while it is
	 * true.
	 */
	private boolean hasmore = false;//是否加载更多
	/**
	 * IS_INIT is the value before any tab change or refresh, IS_REFLASH means reload from page 1,
	 * and IS_ADD means load more. handleMessage uses IS_ADD to choose stopLoadMore and passes the
	 * value on to ListViewUtil.
	 */
	private int action = ListViewUtil.IS_INIT;//网络访问状态
	/**
	 * Sent as state_type. The empty string (STATE_ALL) asks for every state; setState and the tab
	 * listener change it.
	 */
	private String state = "";//订单状态
	
	/**
	 * These values are sent as state_type and are also the values setState accepts in the "state"
	 * intent extra.
	 */
	public static final String STATE_ALL = "";//全部
	public static final String STATE_NEW = "state_new";//待付款
	public static final String STATE_PAY = "state_pay";//待发货
	public static final String STATE_SEND = "state_send";//待收货
	public static final String STATE_SUCCESS = "state_success";//交易完成
	public static final String STATE_CANCEL = "state_cancel";//已作废
	
	
	@Override
	protected void onStart() {
		// Runs after onCreate and again each time the activity becomes visible, for example on
		// return from order detail or payment. It reloads the current state; after pages were
		// appended it reloads from page 1 in place.
		super.onStart();
		if (action == ListViewUtil.IS_ADD) {
			action = ListViewUtil.IS_REFLASH;
			curpage = 1;
		}
		params = new HashMap<String, String>();
		params.put("key", loginkey);
		params.put("curpage", "" + curpage);
		params.put("state_type", state);
		new Thread(runnable).start();
		// Every message code ends in closeProgressDialog in handleMessage, which closes this
		// dialog.
		showProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_order_list);
		handler = new Handler(this);
		initview();
		// Read after initview. No request uses it before onStart.
		loginkey = app.getPreferences().getString("userkey", "");
	}

	/**
	 * 初始化组件
	 */
	protected void initview() {
		// Runs before the checked-change listener is attached below, so checking the starting tab
		// here starts no request and does not touch groupListViewUtil, which is created only at
		// the end of initview.
		setState();
		findViewById(R.id.btn_headerleft).setOnClickListener(this);
		group = (RadioGroup) findViewById(R.id.lin);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A tab change always reloads, so the first page of the new state replaces the
				// rows instead of being appended.
				action = ListViewUtil.IS_REFLASH;
				// Empties the visible rows at once, so the old state's orders are not shown while
				// the new page loads.
				if (groupListViewUtil.getListItem() != null) {
					groupListViewUtil.getListItem().clear();
					groupListViewUtil.getAdapter().notifyDataSetChanged();
				}
				showProgressDialog();
				// Pull-up stays off until handleMessage sees the new page and turns it back on
				// when there are enough rows.
				listView.setPullLoadEnable(false);
				RadioButton img;
				// Each btn_* tab sets its state and checks the img_* button of the same number. An
				// id not listed leaves state as it was, and the request below still runs.
				switch (checkedId) {
				case R.id.btn_0:
					state = STATE_ALL;
					img=(RadioButton) findViewById(R.id.img_0);
					img.setChecked(true);
					break;
				case R.id.btn_1:
					state = STATE_NEW;
					img=(RadioButton) findViewById(R.id.img_1);
					img.setChecked(true);
					break;				
				case R.id.btn_2:
					state = STATE_PAY;
					img=(RadioButton) findViewById(R.id.img_2);
					img.setChecked(true);
					break;
				case R.id.btn_3:
					state = STATE_SEND;
					img=(RadioButton) findViewById(R.id.img_3);
					img.setChecked(true);
					break;
				case R.id.btn_5:
					state = STATE_SUCCESS;
					img=(RadioButton) findViewById(R.id.img_5);
					img.setChecked(true);
					break;
				case R.id.btn_6:
					state = STATE_CANCEL;
					img=(RadioButton) findViewById(R.id.img_6);
					img.setChecked(true);
					break;
				}

				// 切换状态后从第一页重新加载
				curpage = 1;
				params = new HashMap<String, String>();
				params.put("key", loginkey);
				params.put("curpage", "" + curpage);
				params.put("state_type", state);
				new Thread(runnable).start();
			}
		});
		listView = (XListView) findViewById(R.id.listView_order_list);
		listView.setXListViewListener(this);
		// With both flags false, image loading is not paused while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, false));
		// ListViewUtil inflates item_list_order_group for each row and calls groupListViewListener
		// to fill it.
		groupListViewUtil = new ListViewUtil(this, listView,
				R.layout.item_list_order_group, groupListViewListener);
	}

	/**
	 * Picks the starting tab from the "state" intent extra; a missing extra counts as "", which
	 * means all orders. For example, "state_send" sets state to STATE_SEND and checks btn_3 and
	 * img_3. A value outside the six cases checks no tab and leaves state unchanged.
	 */
	public void setState(){
		Intent intent=getIntent();
		RadioButton btn0,btn1,btn2,btn3,btn5,btn6;
		btn0=(RadioButton) findViewById(R.id.btn_0);
		btn1=(RadioButton) findViewById(R.id.btn_1);
		btn2=(RadioButton) findViewById(R.id.btn_2);
		btn3=(RadioButton) findViewById(R.id.btn_3);
		btn5=(RadioButton) findViewById(R.id.btn_5);
		btn6=(RadioButton) findViewById(R.id.btn_6);
		String state_type;
		if(intent.hasExtra("state")){
			state_type=intent.getStringExtra("state");
		}else{
			state_type="";
		}
		RadioButton img;
		if(state_type.equals("")){
			state = STATE_ALL;
			btn0.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_0);
			img.setChecked(true);
		}else if(state_type.equals("state_new")){
			state = STATE_NEW;
			btn1.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_1);
			img.setChecked(true);
		}else if(state_type.equals("state_pay")){
			state = STATE_PAY;
			btn2.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_2);
			img.setChecked(true);
		}else if(state_type.equals("state_send")){
			state = STATE_SEND;
			btn3.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_3);
			img.setChecked(true);
		}else if(state_type.equals("state_success")){
			state = STATE_SUCCESS;
			btn5.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_5);
			img.setChecked(true);
		}else if(state_type.equals("state_cancel")){
			state = STATE_CANCEL;
			btn6.setChecked(true);
			img=(RadioButton) findViewById(R.id.img_6);
			img.setChecked(true);
		}
	}
	@Override
	public void onClick(View v) {
		// Only the header's left button is handled; it closes the activity.
		switch (v.getId()) {
		case R.id.btn_headerleft:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		HashMap<String, Object> result;
		switch (msg.what) {
		case TRUE:
			result = (HashMap<String, Object>) msg.obj;
			// The reply map must hold a Boolean under "result"; when it is false, "error" supplies
			// the text shown.
			if ((Boolean) result.get("result")) {
				listItem = (ArrayList<HashMap<String, Object>>) result
						.get("arraylist");
				// An empty page still goes on to initListView, so a reload with no orders clears
				// the old rows.
				if(listItem.size()<1){
					DisPlay("暂无订单！");
				}
				// The threshold is 4 rows whatever hasmore says. For example, 3 rows turn pull-up
				// off and 4 turn it on, after which onLoadMore still checks hasmore.
				if( listItem.size() < 4){
					listView.setPullLoadEnable(false);
				}else{
					listView.setPullLoadEnable(true);
				}
				// Goes through toString, so either a Boolean or the text "true" sets hasmore; any
				// other text gives false.
				hasmore = Boolean.parseBoolean(result.get("hasmore").toString());
				// action decides whether ListViewUtil replaces the rows or appends this page to
				// them.
				initListView(listItem,action);
				if(action==ListViewUtil.IS_ADD){
					listView.stopLoadMore();
				}else{
					listView.stopRefresh();
				}
			} else {
				// Closes the indicator as a reply does; a page that failed loads again next time.
				if(action==ListViewUtil.IS_ADD){
					curpage--;
					listView.stopLoadMore();
				}else{
					listView.stopRefresh();
				}
				DisPlay(result.get("error").toString());
				// The failed result map is also posted on EventBus as a Keyresult together with
				// this activity.
				EventBus.getDefault().post(new Keyresult(result, this));
			}
			break;
		case TRUE_C:
			result = (HashMap<String, Object>) msg.obj;
			if ((Boolean) result.get("result")) {
				// After a cancel, the selected tab is reloaded from page 1.
				curpage = 1;
				action = ListViewUtil.IS_REFLASH;
				params = new HashMap<String, String>();
				params.put("key", app.getPreferences().getString("userkey", ""));
				params.put("curpage", "" + curpage);
				params.put("state_type", state);
				new Thread(runnable).start();
				DisPlay("取消订单成功！");
			} else {
				DisPlay(result.get("error").toString());
				EventBus.getDefault().post(new Keyresult(result, this));
			}
			break;
		// Same flow as a cancel: on success the current state is reloaded from page 1.
		case TRUE_R:
			result = (HashMap<String, Object>) msg.obj;
			if ((Boolean) result.get("result")) {
				curpage = 1;
				action = ListViewUtil.IS_REFLASH;
				params = new HashMap<String, String>();
				params.put("key", loginkey);
				params.put("curpage", "" + curpage);
				params.put("state_type", state);
				new Thread(runnable).start();
				DisPlay("确认收货成功！");
			} else {
				DisPlay(result.get("error").toString());
				EventBus.getDefault().post(new Keyresult(result, this));
			}
			break;
		// Only shows a network error; the paging fields are left as they were.
		case FALSE:
			DisPlay("网络异常");
			break;
		}
		// Runs for every message code, including the successes above that have just started a new
		// list load.
		closeProgressDialog();
		// Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
		// defines.
		return false;
	}

	/**
	 * 订单列表
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Runs on a worker thread and blocks until OrderControl returns; it reads params at
			// this moment, not when the thread was created.
			HashMap<String, Object> result = OrderControl
					.MyOrderList(params);
			// A null result is sent as FALSE with no object, and any other result is sent as TRUE.
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};


	/**
	 * 取消订单
	 */
	Runnable runnable_cancel = new Runnable() {

		@Override
		public void run() {
			// Expects params holding key and order_id, as set by the cancel dialog; its reply
			// arrives as TRUE_C.
			HashMap<String, Object> result = OrderControl
					.CancelOrder(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_C;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * 确认收货
	 */
	Runnable runnable_receive = new Runnable() {

		@Override
		public void run() {
			// Expects params holding key and order_id, as set by the receipt dialog; its reply
			// arrives as TRUE_R.
			HashMap<String, Object> result = OrderControl
					.OrderReceive(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_R;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * 下拉刷新、上拉加载监听
	 */
	private PullToRefreshBase.OnRefreshListener2<ListView> listener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			curpage = 1;
			listView.setPullLoadEnable(true);
			params = new HashMap<String, String>();
			params.put("state_type", state);
			params.put("key", loginkey);
			params.put("curpage", "" + curpage);
			action = ListViewUtil.IS_REFLASH;
			new Thread(runnable).start();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			if (hasmore) {
				action = ListViewUtil.IS_ADD;
				curpage++;
				params = new HashMap<String, String>();
				params.put("state_type", state);
				params.put("key", loginkey);
				params.put("curpage", "" + curpage);
				new Thread(runnable).start();
			} else {
				onRefreshComplete(ListViewUtil.IS_ADD);
				DisPlay("已经到底了");
			}
		}
	};

	/**
	 * 显示列表
	 * 
	 * @param listItem
	 * @param dataState
	 */
	public void initListView(ArrayList<HashMap<String, Object>> listItem,
			int dataState) {
		// dataState is one of the ListViewUtil action values kept in action.
		groupListViewUtil
				.initListView(listItem, ListViewUtil.LOCK_HEIGHT, dataState);
	}

	/**
	 * Called by ListViewUtil once per row. Each row is one group whose order_list holds one or
	 * more store orders.
	 */
	private ListViewUtil.OnListViewListener groupListViewListener = new ListViewUtil.OnListViewListener() {

		@Override
		public void onCreateItem(int position, View convertView,
				ViewGroup parent) {
			final ArrayList<HashMap<String, Object>> listItem = groupListViewUtil
					.getListItem();
			// The row's JSON object is kept as the view's tag.
			convertView.setTag(listItem.get(position).get("json"));

			// order_list is a JSON array in text form; one item_list_order_store view is inflated
			// for each element.
			String order_list = listItem.get(position).get("order_list")
					.toString();
			final ArrayList<HashMap<String, Object>> orderlist = initStoreList(order_list);

			LinearLayout layout_orderlist = (LinearLayout) convertView
					.findViewById(R.id.layout_orderlist);
			// A reused convertView can still hold the store views of another row, so they are
			// removed before new ones are added.
			layout_orderlist.removeAllViews();

			for (int i = 0; i < orderlist.size(); i++) {
				View view = LayoutInflater.from(MyOrderListActivity.this)
						.inflate(R.layout.item_list_order_store, null);
				
				// initStoreList stores every key, with "" for a key the JSON lacks, so these
				// toString calls get a string even for absent fields.
				final String evaluation_state = orderlist.get(i)
					.get("evaluation_state").toString();
				String store_name = orderlist.get(i).get("store_name")
						.toString();
				String order_amount = orderlist.get(i).get("order_amount")
						.toString();
				String state_desc = orderlist.get(i).get("state_desc")
						.toString();
				String shipping_fee = orderlist.get(i).get("shipping_fee")
						.toString();// 运费
				final String extend_order_goods = orderlist.get(i).get(
						"extend_order_goods").toString();
				final String order_id = orderlist.get(i).get("order_id")
						.toString();

				AQuery aq = new AQuery(MyOrderListActivity.this);

				aq.id(view.findViewById(R.id.textView_store_content)).text(
						store_name);// 店铺名称

				aq.id(view.findViewById(R.id.textView_all_info_price_content))
						.text("¥：" + order_amount);// 价格
				aq.id(view.findViewById(R.id.textView_all_info_state)).text(
						state_desc);// 状态
				aq.id(view.findViewById(R.id.textView_all_info_fare_content))
						.text(shipping_fee + "）");// 运费
				TextView button = (TextView) view
						.findViewById(R.id.button_state_event);// 状态按钮显示
				// The tag is this store's index within orderlist, which is the list makeOrderEvent
				// receives, so a click can find its own order.
				button.setTag(i);// 设置tag,取指定item的信息用
				TextView Cancel = (TextView) view
						.findViewById(R.id.button_cancel_event);// 取消按钮显示
				Cancel.setTag(i);// 设置tag,取指定item的信息用
				if (state_desc.equals("交易完成") && evaluation_state.equals("0")) {// 未评价
					button.setVisibility(View.VISIBLE);
				} else if (state_desc.equals("交易完成") && evaluation_state.equals("1")) {// 已评价
					button.setVisibility(View.GONE);
				}				
				//退换货
				if (state_desc.equals("待发货") && orderlist.get(i)
						.get("lock_state").toString().equals("1")) {// 已申请退款
					button.setText("退货退款中");
					button.setEnabled(false);
					button.setBackgroundResource(R.drawable.btn_style1);
				} else if (state_desc.equals("待发货") && orderlist.get(i)
						.get("lock_state").toString().equals("0")) {// 申请退款
					button.setText("申请退款");
					button.setEnabled(true);
					button.setBackgroundResource(R.drawable.btn_style2);
				}
				
				//订单按钮事件监听
				makeOrderEvent(Cancel, button,orderlist,state_desc);
				
				// extend_order_goods is the store order's goods array in text form; one goods view
				// is added for each element.
				final ArrayList<HashMap<String, Object>> goodsList = initGoodsList(extend_order_goods);

				// 整个item监听事件
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The order detail screen receives the order id and the goods JSON text
						// unchanged.
						Intent intent = new Intent(MyOrderListActivity.this,
								MyOrderDetailActivity.class);
						intent.putExtra("order_id", order_id);
						intent.putExtra("extend_order_goods", extend_order_goods);
						startActivity(intent);
					}
				});

				LinearLayout layout_goodslist = (LinearLayout) view
						.findViewById(R.id.layout_goodslist);
				layout_goodslist.removeAllViews();
				for (int j = 0; j < goodsList.size(); j++) {
					View goods_view = LayoutInflater.from(
							MyOrderListActivity.this).inflate(
							R.layout.item_list_order_goods, null);

					String goods_name = goodsList.get(j).get("goods_name")
							.toString();
					String goods_price = goodsList.get(j).get("goods_price")
							.toString();
					String goods_num = goodsList.get(j).get("goods_num")
							.toString();
					String goods_image_url = goodsList.get(j)
							.get("goods_image_url").toString();
					final String goods_id=goodsList.get(j).get("goods_id").toString();

					ImageView image = (ImageView) goods_view
							.findViewById(R.id.imageView_goods_img);
					// The display options come from ImageLoaderConfig; the image loads
					// asynchronously into the recycled view.
					ImageLoader.getInstance().displayImage(goods_image_url,
							image, ImageLoaderConfig.initDisplayOptions(false));
					
					
					aq.id(goods_view.findViewById(R.id.textView_goods_name))
							.text(goods_name);
					aq.id(
							goods_view
									.findViewById(R.id.textView_goods_price_content))
							.text("¥:" + goods_price);
					aq.id(
							goods_view
									.findViewById(R.id.textView_goods_count_content))
							.text("X" + goods_num);
					// Goods rows have their own click listener, so a tap on a goods row opens that
					// product rather than the order detail.
					goods_view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyOrderListActivity.this, GoodsDetailActivity.class);
							intent.putExtra("goodsId", goods_id);
							startActivity(intent);		
						}
					});
					layout_goodslist.addView(goods_view);
				}
				layout_orderlist.addView(view);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}
	};

	/**
	 * 店铺列表集合
	 * 
	 * @param jsonStr
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> initStoreList(String jsonStr) {
		// Each element is read with optString, so a missing key becomes "", and the whole
		// JSONObject is kept under "json" so makeOrderEvent can read pay_sn from it.
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);

			String order_id = jsonObject.optString("order_id");
			String order_state = jsonObject.optString("order_state");
			String evaluation_state = jsonObject.optString("evaluation_state");
			String store_name = jsonObject.optString("store_name");
			String order_sn = jsonObject.optString("order_sn");
			String order_amount = jsonObject.optString("order_amount");
			String state_desc = jsonObject.optString("state_desc");
			String shipping_fee = jsonObject.optString("shipping_fee");
			String extend_order_goods = jsonObject
					.optString("extend_order_goods");
			String lock_state = jsonObject.optString("lock_state");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("order_id", order_id);
			map.put("order_state", order_state);
			map.put("evaluation_state", evaluation_state);
			map.put("store_name", store_name);
			map.put("order_sn", order_sn);
			map.put("order_amount", order_amount);
			map.put("state_desc", state_desc);
			map.put("shipping_fee", shipping_fee);
			map.put("extend_order_goods", extend_order_goods);
			map.put("lock_state", lock_state);
			map.put("json", jsonObject);
			listItem.add(map);
		}
		return listItem;
	}

	/**
	 * 商品列表集合
	 * 
	 * @param jsonStr
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> initGoodsList(String jsonStr) {
		// Same parsing as initStoreList, for the goods of one store order.
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);

			String goods_name = jsonObject.optString("goods_name");
			String goods_price = jsonObject.optString("goods_price");
			String goods_num = jsonObject.optString("goods_num");
			String goods_image_url = jsonObject.optString("goods_image_url");
			String goods_id=jsonObject.optString("goods_id");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("goods_name", goods_name);
			map.put("goods_price", goods_price);
			map.put("goods_num", goods_num);
			map.put("goods_image_url", goods_image_url);
			map.put("goods_id", goods_id);
			map.put("defaultImg", R.drawable.icon);
			map.put("json", jsonObject);
			listItem.add(map);
		}
		return listItem;
	}

	/**
	 * 刷新完成
	 */
	public void onRefreshComplete(int action) {

		// Hands the refresh-complete state (an action value) to ListViewUtil.
		groupListViewUtil.onRefreshComplete(action);
	}

	/**
	 * 监听下拉刷新事件
	 */
	@Override
	public void onRefresh() {
		// XListView pull-down: reloads page 1 of the current state, but unlike a tab change it
		// keeps the old rows until the reply replaces them.
		curpage = 1;
		params = new HashMap<String, String>();
		params.put("state_type", state);
		params.put("key", loginkey);
		params.put("curpage", "" + curpage);
		action = ListViewUtil.IS_REFLASH;
		new Thread(runnable).start();
	}

	/**
	 * 监听上拉加载事件
	 */
	@Override
	public void onLoadMore() {
		// curpage advances before the request, so from page 2 this asks for page 3, and the
		// response is appended because action is IS_ADD.
		if (hasmore) {
			action = ListViewUtil.IS_ADD;
			curpage++;
			params = new HashMap<String, String>();
			params.put("state_type", state);
			params.put("key", loginkey);
			params.put("curpage", "" + curpage);
			new Thread(runnable).start();
		} else {
			// With nothing more to load, pull-up is turned off until a later page of 4 or more
			// rows turns it back on.
			listView.setPullLoadEnable(false);
			DisPlay("已经到底了");
		}
	}
	
	//订单按钮操作用的当前订单位置和列表
		private int action_id;
		/**
		 * Set with action_id on each button click to the clicked row's store list and index, and
		 * read later by the dialog's confirm handler; a click on another row in the meantime
		 * overwrites both.
		 */
		private ArrayList<HashMap<String, Object>> ord_listItem;
		/**
		 * Chooses buttons by state_desc. 待付款 (STATE_NEW) shows pay and cancel, 待收货 (STATE_SEND)
		 * shows confirm receipt, and every other state hides both buttons.
		 */
		private void makeOrderEvent(TextView cancelB, TextView stateB,final ArrayList<HashMap<String, Object>> listItem,String state_dese) {
			if(state_dese.equals("待付款")){
				stateB.setVisibility(View.VISIBLE);
				cancelB.setVisibility(View.VISIBLE);
				
				stateB.setText("立即支付");
				cancelB.setText("取消订单");
				
				stateB.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// The tag set in onCreateItem is the index into listItem, the store list
						// of this row.
						action_id=Integer.parseInt(view.getTag().toString());
						ord_listItem=listItem;
						JSONObject json=(JSONObject) ord_listItem.get(action_id).get("json");//取出订单JSON
						String pay_sn="";
						try {
							// getString throws when pay_sn is absent; pay_sn then stays "" and is
							// still passed to pay.
							pay_sn=json.getString("pay_sn");//得到pay_sn
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 重置刷新参数
						curpage = 1;
						params = new HashMap<String, String>();
						params.put("state_type", state);
						params.put("key", loginkey);
						params.put("curpage", "" + curpage);
						// No list request starts here. These values are what the next onStart uses
						// to reload page 1 of the same state.
						action = ListViewUtil.IS_REFLASH;
						// Hands the user key and the order's pay_sn to AlipayUtil.
						AlipayUtil alipay=new AlipayUtil(MyOrderListActivity.this, false);
						alipay.pay(app.getPreferences().getString("userkey", ""), pay_sn);	
					}
				});
				if (cancelB != null){
				cancelB.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						ord_listItem=listItem;
						action_id = Integer.parseInt(view.getTag().toString());
						final MyDialog mCancelDialog = new MyDialog(
								MyOrderListActivity.this);
						mCancelDialog.setDialog(MyDialog.CHOOSE_TYPE);
						mCancelDialog.setLeftClick(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mCancelDialog.closeDialog();
							}
						});
						mCancelDialog.setRightClick(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mCancelDialog.closeDialog();

								// The order id is read only when the user confirms. params then
								// holds just key and order_id, and handleMessage rebuilds the list
								// parameters after the reply.
								String order_id = ord_listItem.get(action_id).get("order_id").toString();
								params = new HashMap<String, String>();
								params.put("key", app.getPreferences().getString("userkey", ""));
								params.put("order_id", order_id);
								showProgressDialog();
								// The reply comes back as TRUE_C, which reloads page 1 of the
								// current state on success.
								new Thread(runnable_cancel).start();
							}
						});
						mCancelDialog.setTitle("确定要取消该订单吗？");
						mCancelDialog.showDialog();
					}
				});
				}
			}else if(state_dese.equals("待收货")){
				stateB.setVisibility(View.VISIBLE);
				cancelB.setVisibility(View.GONE);
				
				stateB.setText("确认收货");
				
				stateB.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						ord_listItem=listItem;
						action_id = Integer.parseInt(view.getTag().toString());
						final MyDialog mCancelDialog = new MyDialog(
								MyOrderListActivity.this);
						mCancelDialog.setDialog(MyDialog.CHOOSE_TYPE);
						mCancelDialog.setLeftClick(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mCancelDialog.closeDialog();
							}
						});
						mCancelDialog.setRightClick(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mCancelDialog.closeDialog();
								
								// As with cancelling, the id is looked up at confirm time from
								// ord_listItem and action_id.
								String order_id = ord_listItem.get(action_id).get("order_id").toString();
								params = new HashMap<String, String>();
								params.put("key", app.getPreferences().getString("userkey", ""));//参数key				
								params.put("order_id", order_id);
								showProgressDialog();
								// The reply comes back as TRUE_R, which reloads page 1 of the
								// current state on success.
								new Thread(runnable_receive).start();
							}
						});
						mCancelDialog.setTitle("确定已经收货了吗？");
						mCancelDialog.showDialog();	
					}
				});
				
			}else{
				// States other than the two above get neither button.
				stateB.setVisibility(View.GONE);
				cancelB.setVisibility(View.GONE);
			}
		}

}
