/*
 * Shows the signed-in user's shopping cart as a pull-to-refresh list, where each row can have its
 * quantity changed, be deleted, be selected for the running total, or be sent to checkout. Each
 * network call runs on a new thread through one of three Runnables, which read the shared params
 * field and post the outcome to handler. Because handler was built on the main thread,
 * handleMessage updates the list and the total there. Every caller must put a fresh map into
 * params before starting its thread. The field sum holds the total of the selected rows; row
 * clicks, select-all, and update and delete replies each adjust it, and each reload resets it.
 */
package me.talredex.jinhuobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.ShoppingCarControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.Tools.ListViewUtil.OnListViewListener;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.avtivity.ConfirmOrderActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.LoginActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;
import me.talredex.jinhuobao.view.XListView;
import me.talredex.jinhuobao.view.XListView.IXListViewListener;

/**
 * Implements Handler.Callback to receive worker-thread results, IXListViewListener for
 * pull-to-refresh, and OnClickListener for the login, go-shopping and checkout views.
 */
public class ShoppingCarFragment extends Fragment implements Callback,
		IXListViewListener, OnClickListener {

	private AQuery aq;
	private Handler handler;
	private XListView listview;
	private ListViewUtil storeList;
	private View view;
	private CheckBox checkBox;// 全选按钮
	/**
	 * Each request replaces this map rather than editing it, so a worker thread that already took
	 * the old map keeps the values it was started with.
	 */
	private HashMap<String, String> params;// 请求参数集合
	private MyApplication app;
	/**
	 * cartID and indix record the row of the most recent click, and cartID goes into the request,
	 * so it must be set before the matching worker thread starts. Each update or delete reply
	 * finds its row by the cart_id its own request sent (rowOf), as another row may have been
	 * clicked before the reply arrives.
	 */
	private String cartID;
	private int indix;

	/**
	 * Message codes used by the Runnables and matched in handleMessage.
	 */
	private final int CART_IS_NULL = 0;
	private final int TRUE = 200;
	private final int TRUE_UPDATE = 201;
	private final int TRUE_DELETE = 202;
	private final int FALSE = 404;
	/**
	 * Running total of the rows whose select flag is true. It is changed incrementally rather than
	 * recomputed, so every path that toggles select or changes goods_sum must adjust it too.
	 */
	private double sum = 0.00;// 保存结算前的总价格
	private TextView textSum;

	/**************** 数据 ****************/
	/*
	 * 从网络中抓取数据
	 */
	Runnable runnable = new Runnable() {
		// Loads the whole cart for the key in params; a non-null result goes to handleMessage as
		// TRUE.
		@Override
		public void run() {
			// Runs off the main thread and reads the shared params map, so params has to be filled
			// before the thread starts. Each new request fills a fresh map, so a thread already
			// running keeps the one it took. A null result is reported as FALSE.
			HashMap<String, Object> result = ShoppingCarControl
					.GetShoppingCarList(params);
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
	/*
	 * 更新购物车商品数量
	 */
	Runnable runnable_update = new Runnable() {
		@Override
		public void run() {
			// Keeps its own reference to the map, so the cart_id copied into the reply is the one
			// this request sent, even if a later click replaces params during the network call.
			HashMap<String, String> request = params;
			HashMap<String, Object> result = ShoppingCarControl
					.UpdateShoppingCar(request);
			Message msg = handler.obtainMessage();
			if (result != null) {
				// The reply names the row it belongs to.
				result.put("cart_id", request.get("cart_id"));
				msg.what = TRUE_UPDATE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};
	/*
	 * 删除购物车商品
	 */
	Runnable runnable_delete = new Runnable() {
		@Override
		public void run() {
			// Same pattern as the update Runnable, so the delete reply also carries the cart_id
			// its request sent.
			HashMap<String, String> request = params;
			HashMap<String, Object> result = ShoppingCarControl
					.DeteleShoppingCar(request);
			Message msg = handler.obtainMessage();
			if (result != null) {
				result.put("cart_id", request.get("cart_id"));
				msg.what = TRUE_DELETE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	/*************** 加载多条目 ****************/
	/**
	 * 收到信息所做出的响应
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// A reply that arrives after the screen was left has nothing to show.
		if (getActivity() == null) {
			return false;
		}
		// 处理各种抓取过来的信息
		switch (msg.what) {
		// A full load. The result map carries a Boolean result flag, plus cart_list on success or
		// error on failure. An empty list switches to the empty-cart panel instead of filling the
		// list.
		case TRUE:
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

			if ((Boolean) result.get("result")) {
				ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) result
						.get("cart_list");
				if (arrayList.size() == 0) {
					cartIsNull();
					listview.stopRefresh();
				} else {
					showCart();
					storeList.initListView(arrayList, ListViewUtil.LOCK_HEIGHT,
							5);
					// A reload rebuilds every row, so the total label and the select-all box go
					// back to their unselected state, and the total starts again from zero.
					sum = 0.00;
					textSum.setText("共计：¥ 0.00");
					listview.stopRefresh();
					checkBox.setChecked(false);
				}

			} else {
				listview.stopRefresh();
				ToastMgr.builder.display(result.get("error").toString(),
						Toast.LENGTH_SHORT, getActivity());
				// On failure the reply map is also posted on EventBus, wrapped in Keyresult with
				// the activity, for any subscriber to act on.
				EventBus.getDefault().post(new Keyresult(result, getActivity()));
			}
			break;

		case TRUE_UPDATE:
			HashMap<String, Object> updateResult = (HashMap<String, Object>) msg.obj;
			if ((Boolean) updateResult.get("result")) {
				ArrayList<HashMap<String, Object>> listItem = storeList
						.getListItem();
				// The reply's quantity and total_price overwrite the row's goods_num and
				// goods_sum, so the list shows what the server reports rather than what was
				// requested.
				HashMap<String, Object> map = listItem.get(rowOf(updateResult
						.get("cart_id")));
				String newNum = updateResult.get("quantity").toString();
				String oldSum = map.get("goods_sum").toString();
				String newSum = updateResult.get("total_price").toString();
				map.put("goods_num", newNum);
				map.put("goods_sum", newSum);
				storeList.getAdapter().notifyDataSetChanged();
				// 如果选中才计算价格
				if ((Boolean) map.get("select")) {
					// Only the change in the row total is applied. A selected row going from 30.00
					// to 60.00 moves a sum of 50.00 to 80.00.
					sum = sum + Double.parseDouble(newSum)
							- Double.parseDouble(oldSum);
					// Repeated double additions and subtractions can leave a tiny negative
					// remainder that formats as -0.00, so that text is replaced with 0.00.
					if (String.format("%.2f", sum).equals("-0.00")) {
						textSum.setText("共计：¥ 0.00");
					} else {
						textSum.setText("共计：¥ " + String.format("%.2f", sum));
					}
				}
			} else {
				ToastMgr.builder.display(updateResult.get("error").toString(),
						Toast.LENGTH_SHORT, getActivity());
				EventBus.getDefault()
						.post(new Keyresult(updateResult, getActivity()));
			}

			break;

		case TRUE_DELETE:
			HashMap<String, Object> deleteResult = (HashMap<String, Object>) msg.obj;
			if ((Boolean) deleteResult.get("result")) {
				ToastMgr.builder.display("删除成功", Toast.LENGTH_SHORT,
						getActivity());
				// The row map is read before the adapter removes it, so its goods_sum and select
				// flag are still available to correct the total.
				int row = rowOf(deleteResult.get("cart_id"));
				HashMap<String, Object> map = storeList.getListItem().get(row);
				String oldSum = map.get("goods_sum").toString();
				storeList.getAdapter().remove(row);
				// 如果选中才计算价格
				if ((Boolean) map.get("select")) {
					sum = sum - Double.parseDouble(oldSum);
					if (String.format("%.2f", sum).equals("-0.00")) {
						textSum.setText("共计：¥ 0.00");
					} else {
						textSum.setText("共计：¥ " + String.format("%.2f", sum));
					}
				}
				// Deleting the last row switches to the empty-cart panel.
				if (storeList.getListItem().size() == 0) {
					cartIsNull();
				}
			} else {
				ToastMgr.builder.display(deleteResult.get("error").toString(),
						Toast.LENGTH_SHORT, getActivity());
				EventBus.getDefault()
						.post(new Keyresult(deleteResult, getActivity()));
			}

			break;
		// FALSE covers a null result from any of the three requests, so it also stops a
		// pull-to-refresh that is still showing.
		case FALSE:
			listview.stopRefresh();
			ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT, getActivity());
			break;
		}
		// Returning false lets Handler's own handleMessage run as well; a plain Handler built with
		// a callback does nothing there.
		return false;
	}

	/**
	 * The list element whose cart_id is the given one, as a reply carries it.
	 */
	private int rowOf(Object cart_id) {
		// Compares each row's cart_id with equals, starting from the front, and returns an index
		// into the list, not a display position. With ids a, b, c, a reply for c gives 2.
		ArrayList<HashMap<String, Object>> listItem = storeList.getListItem();
		int row = 0;
		while (!listItem.get(row).get("cart_id").equals(cart_id)) {
			row++;
		}
		return row;
	}

	/**
	 * 管理ListView复用的适配器
	 */
	public OnListViewListener storeListener = new ListViewUtil.OnListViewListener() {
		// 管理item的各个部分的显示
		@Override
		public void onCreateItem(final int position, View convertView,
				ViewGroup parent) {
			// 加载显示数据并设置条目点击事件
			final ArrayList<HashMap<String, Object>> listItem = storeList
					.getListItem();
			// Rows are drawn in reverse order: display position p reads list element size - p - 1,
			// so with 3 items position 0 shows element 2. Every listener below uses the same
			// mapping.
			convertView.setTag(position);
			// 显示Item的各种数据
			aq.id(convertView.findViewById(R.id.txt_storename)).text(
					"店铺名称："
							+ listItem.get(listItem.size() - position - 1).get(
									"store_name").toString());
			aq.id(convertView.findViewById(R.id.textView_item_name_collect))
					.text(listItem.get(listItem.size() - position - 1).get(
							"goods_name").toString());
			aq.id(convertView.findViewById(R.id.txt_goodsprice)).text(
					"商品单价：¥"
							+ listItem.get(listItem.size() - position - 1).get(
									"goods_price").toString());
			aq.id(convertView.findViewById(R.id.txt_goodssum)).text(
					"商品总价：¥"
							+ listItem.get(listItem.size() - position - 1).get(
									"goods_sum").toString());
			aq.id(convertView.findViewById(R.id.edit_goodsnum)).text(
					listItem.get(listItem.size() - position - 1)
							.get("goods_num").toString());
			// 加载Item的商品图片
			ImageView mImageView = (ImageView) convertView
					.findViewById(R.id.imageView_item_collect);
			VolleyTool.setImage(mImageView, R.id.imageView_item_collect,
					listItem.get(listItem.size() - position - 1)
							.get("goods_image_url").toString());
			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox__item_collect);
			checkBox.setChecked((Boolean) listItem.get(
					listItem.size() - position - 1).get("select"));

			// The row's minimum purchase quantity, kept as a string and parsed as an int each time
			// the dialog or the plus and minus buttons use it as a step.
			final String goods_buy_min_quantity = listItem
					.get(listItem.size() - position - 1)
					.get("goods_buy_min_quantity").toString();
			// Item的数量框设置点击事件（弹出修改数量的对话框）
			convertView.findViewById(R.id.edit_goodsnum).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							final MyDialog changNumDialog = new MyDialog(
									getActivity());
							changNumDialog.setDialog(MyDialog.CHANG_NUME);
							changNumDialog.showDialog();
							changNumDialog
									.setLeftClick(new OnClickListener() {

										@Override
										public void onClick(View v) {
											changNumDialog.closeDialog();
										}
									});

							changNumDialog
									.setRightClick(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// With a minimum of 5, entering 7 becomes (7 / 5 + 1)
											// * 5 = 10, and entering 10 is kept. An empty entry
											// sends no request, but the dialog still closes.
											String goodsnum = changNumDialog
													.getEditTest();
											// 数量向上取整为起购量的整数倍
											if (!goodsnum.equals("")
													&& Integer.parseInt(goodsnum)
													% Integer.parseInt(goods_buy_min_quantity) != 0) {
												goodsnum = (Integer
														.parseInt(goodsnum)
														/ Integer
																.parseInt(goods_buy_min_quantity) + 1)
														* Integer
																.parseInt(goods_buy_min_quantity)
														+ "";
											}
											if (!goodsnum.equals("")) {
												// A new map is built on confirmation, just before
												// the thread starts, so the request holds this
												// dialog's quantity and the cartID set when the
												// dialog opened.
												params = new HashMap<String, String>();
												params.put(
														"key",
														app.getPreferences()
																.getString(
																		"userkey",
																		""));
												params.put("cart_id", cartID);
												params.put("quantity", goodsnum);
												new Thread(runnable_update)
														.start();
											}
											changNumDialog.closeDialog();
										}
									});
							// 从listItem中找出键为goods_num的数据并设置到编辑框里
							changNumDialog.setEditText(listItem
									.get(listItem.size() - position - 1)
									.get("goods_num").toString());
							// Runs as the dialog opens, so cartID already names this row when the
							// confirm button is pressed later.
							cartID = listItem.get(listItem.size() - position - 1)
									.get("cart_id").toString();
							indix = position;
						}
					});

			convertView.findViewById(R.id.img_delete).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 删除确定框
							indix = position;
							final MyDialog chooseDialog = new MyDialog(
									getActivity());
							chooseDialog.setDialog(MyDialog.CHOOSE_TYPE);
							chooseDialog.setLeftClick(new OnClickListener() {

								@Override
								public void onClick(View v) {
									chooseDialog.closeDialog();
								}
							});

							chooseDialog.setRightClick(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// The delete request sends the key and the cartID that this
									// row's delete click stored when it opened the dialog.
									chooseDialog.closeDialog();
									params = new HashMap<String, String>();
									params.put("cart_id", cartID);
									params.put(
											"key",
											app.getPreferences().getString(
													"userkey", ""));
									new Thread(runnable_delete).start();
								}
							});
							chooseDialog.showDialog();
							chooseDialog.setTitle("确定要删除该商品吗？");
							cartID = listItem.get(listItem.size() - position - 1)
									.get("cart_id").toString();
						}
					});

			convertView.findViewById(R.id.img_add).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 加一操作
							indix = position;
							// Adds one minimum-buy step: goods_num 6 with a minimum of 6 requests
							// 12. The row itself changes only when the update reply arrives.
							cartID = listItem.get(listItem.size() - position - 1)
									.get("cart_id").toString();
							params = new HashMap<String, String>();
							params.put("key", app.getPreferences().getString(
									"userkey", ""));
							params.put("cart_id", cartID);
							params.put(
									"quantity",
									Integer.parseInt(listItem.get(
											listItem.size() - position - 1)
											.get("goods_num").toString())
											+ Integer
													.parseInt(goods_buy_min_quantity)
											+ "");
							new Thread(runnable_update).start();
						}
					});

			convertView.findViewById(R.id.img_cut).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 减操作
							// Takes one minimum-buy step off only while the result still reaches
							// the minimum: 12 with a minimum of 6 requests 6, and 6 stays.
							if (Integer.parseInt(listItem.get(listItem.size() - position - 1)
									.get("goods_num").toString())
									- Integer.parseInt(goods_buy_min_quantity) >= Integer
										.parseInt(goods_buy_min_quantity)) {
								indix = position;
								cartID = listItem.get(
										listItem.size() - position - 1).get(
										"cart_id").toString();
								params = new HashMap<String, String>();
								params.put(
										"key",
										app.getPreferences().getString(
												"userkey", ""));
								params.put("cart_id", cartID);
								params.put(
										"quantity",
										Integer.parseInt(listItem.get(
												listItem.size() - position - 1)
												.get("goods_num").toString())
												- Integer
														.parseInt(goods_buy_min_quantity)
												+ "");
								new Thread(runnable_update).start();
							}
						}
					});

			convertView.findViewById(R.id.textView_item_name_collect)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 跳转到商品详情页
							startActivity(new Intent(getActivity(),
									GoodsDetailActivity.class)
									.putExtra(
											"goodsId",
											listItem.get(
													listItem.size()
															- position - 1)
													.get("goods_id")
													.toString()));
						}
					});

			convertView.findViewById(R.id.txt_storename).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 跳转到店铺详情页
							startActivity(new Intent(getActivity(),
									StoreDetailActivity.class).putExtra(
									"storeId", listItem.get(listItem.size()
											- position - 1)
											.get("store_id").toString()));
						}
					});
		}

		// 处理item的点击事件
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Position 0 belongs to the XListView header, so rows start at 1. Element size - arg2
			// is the same row that onCreateItem drew at display position arg2 - 1.
			if (arg2 >= 1) {
				// 选择按钮的选择操作
				ArrayList<HashMap<String, Object>> listItem = storeList
						.getListItem();
				Boolean isCheck = (Boolean) listItem
						.get(listItem.size() - arg2).get("select");
				listItem.get(listItem.size() - arg2).put("select",
						!isCheck);
				storeList.getAdapter().notifyDataSetChanged();
				// 根据选中状态调整总价
				double oldSum = Double.parseDouble(listItem.get(
						listItem.size() - arg2).get("goods_sum")
						.toString());
				if (!isCheck) {
					sum = sum + oldSum;
				} else {
					sum = sum - oldSum;
				}
				if (String.format("%.2f", sum).equals("-0.00")) {
					textSum.setText("共计：¥ 0.00");
				} else {
					textSum.setText("共计：¥ " + String.format("%.2f", sum));
				}
				// 判斷全選按鈕是否要選中了
				for (int i = 0; i < listItem.size(); i++) {
					if (listItem.get(listItem.size() - i - 1).get("select")
							.equals(false)) {
						checkBox.setChecked(false);
						break;
					} else if (listItem.get(listItem.size() - i - 1)
							.get("select").equals(true)) {
						if (i != listItem.size() - 1) {
							continue;
						}
					}
					checkBox.setChecked(true);
				}
			}
		}
	};

	/***************** UI界面 *****************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载购物车fragment
		view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_shoppingcar, null);
		app = (MyApplication) getActivity().getApplication();
		// Built in onCreateView on the main thread, so handleMessage runs on the main thread and
		// can touch views safely.
		handler = new Handler(this);
		// Created before initview, because initview writes the user key into this map before
		// starting the first load.
		params = new HashMap<String, String>();
		aq = new AQuery(getActivity());
		// 加载界面
		initview();

		return view;
	}

	/**
	 * 初始化UI
	 */
	private void initview() {
		view.findViewById(R.id.login).setOnClickListener(this);
		view.findViewById(R.id.txt_goshopping).setOnClickListener(this);
		listview = (XListView) view.findViewById(R.id.list_store);
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(this);
		textSum = (TextView) view.findViewById(R.id.txt_goodssum);
		// Connects the list view to storeListener, which draws each row and handles row clicks.
		// The list's data arrives later through initListView in handleMessage.
		storeList = new ListViewUtil(getActivity(), listview,
				R.layout.item_store, storeListener);
		checkBox = (CheckBox) view.findViewById(R.id.checkBox_collect);
		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 全选按钮的点击事件
				ArrayList<HashMap<String, Object>> listItem = storeList
						.getListItem();
				// isChecked already reports the state after the click. Checking it selects every
				// row and sets sum to the sum of all goods_sum values; unchecking clears every row
				// and sets sum to zero.
				if (checkBox.isChecked()) {
					double allSum = 0.00;
					for (int i = 0; i < listItem.size(); i++) {
						allSum += Double.parseDouble(listItem.get(i)
								.get("goods_sum").toString());
						listItem.get(i).put("select", true);
					}
					sum = allSum;
					textSum.setText("共计：¥ " + String.format("%.2f", sum));
				} else {
					for (int i = 0; i < listItem.size(); i++) {
						listItem.get(i).put("select", false);
					}
					sum = 0.00;
					textSum.setText("共计：¥ 0.00");
				}
				storeList.getAdapter().notifyDataSetChanged();
			}
		});

		view.findViewById(R.id.txt_account).setOnClickListener(this);

		// An empty stored userkey means nobody is signed in, so the not-signed-in panel is shown
		// and no request is made.
		String userkey = app.getPreferences().getString("userkey", "");
		if (!userkey.equals("")) {
			params.put("key", userkey);
			new Thread(runnable).start();
		} else {
			// 显示未登录界面
			noLogin();
		}
	}

	/**
	 * Each of these three methods shows one panel and hides the others: this one shows the
	 * not-signed-in panel, cartIsNull the empty-cart panel, and showCart the list with the
	 * ll_commit bar.
	 */
	public void noLogin() {
		listview.setVisibility(View.GONE);
		view.findViewById(R.id.ll_collect_null).setVisibility(View.VISIBLE);
		view.findViewById(R.id.ll_commit).setVisibility(View.GONE);
		view.findViewById(R.id.ll_cart_null).setVisibility(View.GONE);
	}

	public void cartIsNull() {
		listview.setVisibility(View.GONE);
		view.findViewById(R.id.ll_collect_null).setVisibility(View.GONE);
		view.findViewById(R.id.ll_commit).setVisibility(View.GONE);
		view.findViewById(R.id.ll_cart_null).setVisibility(View.VISIBLE);
	}

	public void showCart() {
		listview.setVisibility(View.VISIBLE);
		view.findViewById(R.id.ll_collect_null).setVisibility(View.GONE);
		view.findViewById(R.id.ll_commit).setVisibility(View.VISIBLE);
		view.findViewById(R.id.ll_cart_null).setVisibility(View.GONE);
	}

	/**************** 其他 ****************/
	private GoShopping goShopping;

	public interface GoShopping {
		// 由宿主Activity实现的去购物回调
		public void GoShopping();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 初始化去购物的回调对象
		try {
			// The host activity must implement GoShopping. Otherwise attaching fails with a
			// ClassCastException that names the activity.
			goShopping = (GoShopping) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GoShopping");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 刷新购物车列表
		String userkey = app.getPreferences().getString("userkey", "");
		if (!userkey.equals("")) {
			params = new HashMap<String, String>();
			params.put("key", userkey);
			new Thread(runnable).start();
		} else {
			// 显示未登录界面
			noLogin();
		}
	}

	@Override
	public void onRefresh() {
		// The total is cleared before the reload; handleMessage also clears it when a non-empty
		// list arrives.
		sum = 0.00;
		// 下拉刷新
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable).start();
	}

	@Override
	public void onLoadMore() {
		// 上啦刷新
	}

	@Override
	public void onClick(View v) {
		// TextView点击事件
		switch (v.getId()) {
		case R.id.txt_goshopping:
			// 通知宿主Activity去购物
			goShopping.GoShopping();
			break;
		case R.id.login:
			// 跳转到登陆界面
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;
		case R.id.txt_account:
			ArrayList<HashMap<String, Object>> goodslist = storeList
					.getListItem();
			// Builds one cart_id|goods_num entry for each selected row, each ending in a comma.
			// Selected rows 11 with 2 items and 15 with 6 give "11|2,15|6,".
			String cart = "";
			for (int i = 0; i < goodslist.size(); i++) {
				if ((Boolean) goodslist.get(i).get("select")) {
					cart += goodslist.get(i).get("cart_id").toString() + "|"
							+ goodslist.get(i).get("goods_num") + ",";
				}
			}
			if (cart == "") {
				ToastMgr.builder.display("请选择一个商品再进行结算", Toast.LENGTH_SHORT,
						getActivity());
				return;
			}
			// 跳转到确认订单界面，并且传递参数
			startActivity(new Intent(getActivity(), ConfirmOrderActivity.class)
					.putExtra("cart_id", cart).putExtra("ifcart", "1"));
			break;
		default:
			break;
		}
	}

}
