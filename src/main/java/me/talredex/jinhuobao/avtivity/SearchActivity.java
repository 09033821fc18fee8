/*
 * Searches goods, or stores when the launching intent allows it, by the text in the header box and
 * shows the results page by page in an XListView. The spinner sets _search. The keyboard's search
 * key resets the page to 1, clears isAdd and queues the goods or store POST request. Reaching the
 * list footer calls onLoadMore, which raises the page and queues the same request with isAdd set.
 * Each response either replaces the list and adapter or appends to it, and tapping a row opens its
 * detail screen and closes this one.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.talredex.jinhuobao.Adapter.ListAdapter;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.GsonRequest;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.entry.GoodsInfoData;
import me.talredex.jinhuobao.entry.StoreInfoData;
import me.talredex.jinhuobao.entry.data.GoodsInfo;
import me.talredex.jinhuobao.entry.data.GoodsInfoList;
import me.talredex.jinhuobao.entry.data.StoreInfo;
import me.talredex.jinhuobao.entry.data.StoreInfoList;
import me.talredex.jinhuobao.view.XListView;

public class SearchActivity extends BaseActivity implements XListView.IXListViewListener{
	private XListView _listView;
	private EditText _editHeader;  //搜索文本框
	private Spinner _spinner;
	private GoodsListAdapter _goodsListAdapter;
	private ListAdapter storeListAdapter;
	private GoodsInfoList _goodsInfoList;
	private StoreInfoList _storeInfoList;
	/**
	 * Copied from each successful goods response and read on the next load-more to decide whether
	 * the new page is appended.
	 */
	private Boolean _goodsHasmore;          
	/**
	 * Page size is 12 throughout: it is sent as perpage, and a first page shorter than 12 turns
	 * load-more off.
	 */
	private final int SEARCH_GOODS = 1 ,SEARCH_STORE = 2 ;
	/**
	 * True while the latest request is a load-more. The listeners then append instead of
	 * replacing, and a failure rolls back the page number.
	 */
	private Boolean isAdd = false;
	private Boolean _searchAll = false;  //是否进行全局搜索
	/**
	 * Starts as SEARCH_GOODS, matching the spinner's first entry.
	 */
	private int _search = 1;
	/**
	 * Shared by both requests. Each getParams clears and refills it, so a request carries only its
	 * own keys.
	 */
	private HashMap<String, String> params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		params = new HashMap<String, String>();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  //显示键盘
		_searchAll = getIntent().getBooleanExtra("search_all", false);
		initview();
	}
	@Override
	protected void initview() {
		_spinner = (Spinner) findViewById(R.id.spinner_search);
		List<String> spinner_list = new ArrayList<String>();
		spinner_list.add("商品");
		// Without the search_all extra the spinner holds only the goods entry, so _search stays
		// SEARCH_GOODS.
		if (_searchAll) {
			spinner_list.add("店铺");
		}
		_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				
				// Chosen by label text: any entry other than the goods label selects store search.
				if (parent.getItemAtPosition(position).toString().equals("商品")) {
					_search = SEARCH_GOODS;
				}else {
					_search = SEARCH_STORE;
				}
			}
		});
		_spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,spinner_list));
		_listView = (XListView) findViewById(R.id.listView_goods_list);
		// Only load-more is used; onRefresh does nothing.
		_listView.setPullRefreshEnable(false);
		_listView.setXListViewListener(this);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
				// The row's own item decides, not the spinner, which may have changed since the
				// search that filled the list.
				Object item = adapterView.getItemAtPosition(position);
				if (item instanceof GoodsInfo) {
					startActivity(new Intent(SearchActivity.this,GoodsDetailActivity.class).putExtra("goodsId", ((GoodsInfo) item).getGoods_id()));
				}else if (item instanceof StoreInfo) {
					startActivity(new Intent(SearchActivity.this,StoreDetailActivity.class).putExtra("storeId", ((StoreInfo) item).getStore_id()));
				}
				// Runs for every row tap, even when the item is neither type and no screen was
				// started.
				finish();
			}
		});
		findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		_editHeader = (EditText) findViewById(R.id.headertitle);
		_editHeader.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() { 
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// 点击输入法的搜索键时触发
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					showProgressDialog();
					// A new search replaces rather than appends, and the page is reset to 1 so
					// getParams sends curpage 1.
					isAdd = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard while results load.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					if (_search == SEARCH_GOODS) {
						if (_goodsInfoList != null) {
							_goodsInfoList.setCurpage(1);
						}
						mQueue.add(getSearchRequest());
					}else {
						if (_storeInfoList != null) {
							_storeInfoList.setCurpage(1);
						}
						mQueue.add(getStoreListRequest());
					}
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		}); 
	}
	
	
	/**
	 * Builds the paged store search request. The response either fills a fresh ListAdapter or
	 * appends to the current store list.
	 */
	private GsonRequest getStoreListRequest() {
		GsonRequest<StoreInfoData> store_info_list_gson = new GsonRequest<StoreInfoData>(Request.Method.POST,
				Constants.URL + "index.php?act=store&op=getStoreList",
				StoreInfoData.class, new Response.Listener<StoreInfoData>() {

					@Override
					public void onResponse(StoreInfoData storeInfoData) {
						closeProgressDialog();
						// A non-empty error field clears the list, disables load-more and shows
						// the message as a toast.
						if ("".equals(storeInfoData.getData().getError())) {
							_listView.setPullLoadEnable(true);
							if (isAdd) {   //加载更多
								// Uses the page flag stored from the previous response to decide
								// whether the new rows are appended.
								if (_storeInfoList.getPage()) {
									for (int i = 0; i < storeInfoData.getData().getList().size(); i++) {
										_storeInfoList.getList().add(storeInfoData.getData().getList().get(i));
									}
									storeListAdapter.notifyDataSetChanged();
								}else {
									_listView.setPullLoadEnable(false);
								}
								_listView.stopLoadMore();
							}else {             //刷新，新进入
								// The response object becomes the stored list, so its curpage and
								// page flag drive later load-more calls.
								_storeInfoList = storeInfoData.getData();
								if (_storeInfoList.getList() == null) {
									DisPlay("没有相关搜索内容");
									_listView.setAdapter(null);
									_listView.setPullLoadEnable(false);
								}else {
									storeListAdapter = new ListAdapter(SearchActivity.this,_storeInfoList.getList());
									_listView.setAdapter(storeListAdapter);
									_listView.stopRefresh();
									// For example, 7 results fit on one page, so the footer is
									// disabled.
									if (_storeInfoList.getList().size() < 12) {
										_listView.setPullLoadEnable(false);
									}
								}
							}
							// In the append case the old list object is kept, so the newest flag
							// is copied onto it for the next load-more.
							_storeInfoList.setPage(storeInfoData.getData().getPage());
						}else {
							_listView.setAdapter(null);
							_listView.setPullLoadEnable(false);
							ToastMgr.builder.display(storeInfoData.getData().getError(), Toast.LENGTH_SHORT, SearchActivity.this);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						closeProgressDialog();
						// A failed load-more takes back its page and stops the footer.
						if (isAdd) {
							// For example, onLoadMore moved curpage from 2 to 3; after a failure
							// it goes back to 2, so the next attempt asks for page 3 again.
							_storeInfoList.setCurpage(_storeInfoList.getCurpage() - 1);
							_listView.stopLoadMore();
						}
						ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT,SearchActivity.this);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				params.clear();
				if (_storeInfoList == null) {
					params.put("curpage", "1");
				}else {
					// After a search this is 1; after each onLoadMore it is one higher.
					params.put("curpage", _storeInfoList.getCurpage()+"");
				}
				params.put("perpage", "12");
				params.put("store_name", _editHeader.getText().toString());
				return params;
			};
		};
		return store_info_list_gson;
	}
	
	/**
	 * Builds the paged goods search request. It also sends the user key and, when the intent has a
	 * storeId extra, limits the search to that store.
	 */
	private GsonRequest getSearchRequest() {
		GsonRequest<GoodsInfoData> goods_info_list_gson = new GsonRequest<GoodsInfoData>(Request.Method.POST,
				Constants.URL + "index.php?act=goods&op=search",
				GoodsInfoData.class, new Response.Listener<GoodsInfoData>() {

					@Override
					public void onResponse(GoodsInfoData goodsInfoData) {
						closeProgressDialog();
						if ("".equals(goodsInfoData.getData().getError())) {
							_listView.setPullLoadEnable(true);
							if (isAdd) {   //加载更多
								// _goodsHasmore comes from the previous response, not this one.
								if (_goodsHasmore) {
									for (int i = 0; i < goodsInfoData.getData().getGoods_list().size(); i++) {
										_goodsInfoList.getGoods_list().add(goodsInfoData.getData().getGoods_list().get(i));
									}
									_goodsListAdapter.notifyDataSetChanged();
								}else {
									_listView.setPullLoadEnable(false);
								}
								_listView.stopLoadMore();
							}else {             //刷新，新进入
								_goodsInfoList = goodsInfoData.getData();
								if (_goodsInfoList.getGoods_list() == null) {
									DisPlay("没有相关搜索内容");
									_listView.setAdapter(null);
									_listView.setPullLoadEnable(false);
								}else {
									// The adapter reads _goodsInfoList directly, so later appends
									// show after notifyDataSetChanged without making a new
									// adapter.
									_goodsListAdapter = new GoodsListAdapter();
									_listView.setAdapter(_goodsListAdapter);
									_listView.stopRefresh();
									if (_goodsInfoList.getGoods_list().size() < 12) {
										_listView.setPullLoadEnable(false);
									}
								}
							}
							_goodsHasmore = goodsInfoData.getHasmore();
						}else {
							// Unlike the store path, the current adapter stays and the error goes
							// through DisPlay.
							_listView.setPullLoadEnable(false);
							DisPlay(goodsInfoData.getData().getError());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						closeProgressDialog();
						if (isAdd) {
							_goodsInfoList.setCurpage(_goodsInfoList.getCurpage() - 1);
							_listView.stopLoadMore();
						}
						DisPlay("网络错误！");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				params.clear();
				params.put("goods_name", _editHeader.getText().toString());
				if (_goodsInfoList == null) {
					params.put("curpage", "1");
				}else {
					params.put("curpage", _goodsInfoList.getCurpage()+"");
				}
				params.put("perpage", "12");
				if (getIntent().hasExtra("storeId")) {
					params.put("store_id", getIntent().getStringExtra("storeId"));
				}
				// Sends an empty key when no userkey is saved.
				params.put("key", app.getPreferences().getString("userkey", ""));
				return params;
			};
		};
		return goods_info_list_gson;
	}
	
	@Override
	public void onRefresh() {

	}
	
	@Override
	public void onLoadMore() {
		// Relies on the stored list of the selected kind from an earlier response. Load-more is
		// only enabled after a successful response, which sets that list.
		isAdd = true;
		if (_search == SEARCH_GOODS) {
			_goodsInfoList.setCurpage(_goodsInfoList.getCurpage()+1);
			app.addToRequestQueue(getSearchRequest());
		}else if (_search == SEARCH_STORE) {
			_storeInfoList.setCurpage(_storeInfoList.getCurpage() + 1);
			app.addToRequestQueue(getStoreListRequest());
		}
	}

	/**
	 * Binds rows straight from _goodsInfoList, so its count and items follow that field.
	 */
	public class GoodsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _goodsInfoList.getGoods_list() != null ? _goodsInfoList.getGoods_list().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return _goodsInfoList.getGoods_list() != null ? _goodsInfoList.getGoods_list().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HolderView holderView = null;
			// Reused rows bring their HolderView in the tag, which avoids repeated findViewById
			// calls.
			if (convertView != null) {
				holderView = (HolderView) convertView.getTag();
			} else if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_goodslist, null);
				holderView = new HolderView();
				holderView.img = (ImageView) convertView.findViewById(R.id.image_store);
				holderView.text = (TextView) convertView.findViewById(R.id.txt_storename);
				holderView.header = (RelativeLayout) convertView.findViewById(R.id.rela_info);
				holderView.goodsprice = (TextView) convertView
						.findViewById(R.id.goodsprice);
				holderView.markprice = (TextView) convertView
						.findViewById(R.id.goodsprice1);
				convertView.setTag(holderView);
			}
			// Stores the row position on the header view so code holding that view can find the
			// row.
			holderView.header.setTag(Integer.valueOf(position));
			VolleyTool.setImage(convertView, R.id.image_store, _goodsInfoList
					.getGoods_list().get(position).getGoods_image_url());
			holderView.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			aq.id(convertView.findViewById(R.id.txt_goodsname)).text(
					_goodsInfoList.getGoods_list().get(position).getGoods_name());
			// The goodsprice view shows the market price and the markprice view the selling price.
			holderView.goodsprice
					.setText("¥: "+_goodsInfoList.getGoods_list().get(position).getGoods_marketprice());
			holderView.markprice
					.setText("¥: "+_goodsInfoList.getGoods_list().get(position).getGoods_price());
			// 市场价加删除线
			holderView.goodsprice.setPaintFlags(holderView.goodsprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			return convertView;
		}

		class HolderView {
			ImageView img;
			TextView text;
			TextView goodsprice;
			TextView markprice;
			RelativeLayout header;
		}
	}
}
