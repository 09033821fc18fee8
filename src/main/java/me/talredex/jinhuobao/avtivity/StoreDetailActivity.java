/*
 * Shows one store's goods in a paged pull-to-refresh list, beside a list of goods classes that
 * filters it. onCreate reads the store id from the intent and queues two POST requests: one for
 * the class list, which gets an extra selected first entry with an empty class id, and one for the
 * first page of goods. Picking a class, pulling to refresh and loading more all queue a new
 * request built by getGoodsListRequest. The shared fields stc_id and isAdd, plus the current page
 * kept inside _goodsInfoList, tell the response listener whether to drop, replace or append. Both
 * adapters read the shared lists directly, so those lists must be replaced or grown before
 * notifyDataSetChanged is called.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.GsonRequest;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.entry.GoodsInfoData;
import me.talredex.jinhuobao.entry.GoodsTypeData;
import me.talredex.jinhuobao.entry.data.GoodsInfo;
import me.talredex.jinhuobao.entry.data.GoodsInfoList;
import me.talredex.jinhuobao.entry.data.GoodsType;
import me.talredex.jinhuobao.entry.data.GoodsTypeList;
import me.talredex.jinhuobao.view.XListView;

public class StoreDetailActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Class id of the current selection; the empty string belongs to the prepended first entry and
     * is sent to the server as is. Replies whose captured class id no longer matches this are
     * ignored.
     */
    private String stc_id = "";
    private XListView listView;
    private ListView typeList;
    /**
     * Holds both the goods shown and the paging state (current page and the page flag); it is
     * replaced on a first load, a refresh or a class change, and grown on load-more.
     */
    private GoodsInfoList _goodsInfoList;
    /**
     * Stays null until the class request succeeds; GoodsTypeAdapter is only created after it is
     * set, so the class list has no rows before then.
     */
    private GoodsTypeList _goodsTypeList;
    private GoodsListAdapter goodsListAdapter;
    private GoodsTypeAdapter goodsTypeAdapter;
    private HashMap<String, String> params;
    /**
     * Position of the selected row in the class list; it starts at 0, matching the prepended entry
     * that is marked selected.
     */
    private int index;
    /**
     * True while the latest goods request is a load-more, so its reply appends rather than
     * replaces, and a failure rolls the page back.
     */
    private Boolean isAdd = false;

    /**
     * Sent with both requests and passed on to the search screen.
     */
    private String store_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);

        params = new HashMap<String, String>();
        index = 0;

        Intent intent = getIntent();
        store_id = intent.getStringExtra("storeId");

        initview();

        // Must exist before the goods request is queued, because that request's getParams reads
        // its current page, and the list adapter reads it too.
        _goodsInfoList = new GoodsInfoList();
        showProgressDialog();
        // Both requests run side by side and each listener closes the progress dialog, so the
        // dialog may close when the first reply arrives.
        app.addToRequestQueue(getGoodsTypeRequest());
        app.addToRequestQueue(getGoodsListRequest());
    }

    @Override
    protected void initview() {

        findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //搜索
        findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bd = new Bundle();
                bd.putString("storeId", store_id);
                bd.putBoolean("search_all", false);
                openActivity(SearchActivity.class, bd);
            }
        });

        listView = (XListView) findViewById(R.id.listView_goods_list);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a goods row; goods are read at position minus one, so position
                // 3 opens the goods item at index 2.
                if (position >= 1) {

                    String goods_id = _goodsInfoList.getGoods_list().get(position - 1).getGoods_id();
                    Bundle bb = new Bundle();
                    bb.putString("goodsId", goods_id);

                    openActivity(GoodsDetailActivity.class, bb);
                }
            }
        });
        typeList = (ListView) findViewById(R.id.list_goods_type);
        // Created here but attached to the goods list only once a first page with goods arrives.
        goodsListAdapter = new GoodsListAdapter();

        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                CheckBox checkBox = (CheckBox) view
                        .findViewById(R.id.checkbox_storetype);
                // A click on the class already checked does nothing, so picking the current class
                // again sends no request.
                if (!checkBox.isChecked()) {

                    // Clears the old row at index before index moves to the new position, leaving
                    // exactly one row selected.
                    _goodsTypeList.getList().get(position).setSelect(true);
                    _goodsTypeList.getList().get(index).setSelect(false);
                    isAdd = false;
                    goodsTypeAdapter.notifyDataSetChanged();

                    index = position;
                    stc_id = _goodsTypeList.getList().get(position).getStc_id();
                    // Load-more is off while the new class loads, so nothing can be appended to
                    // the list emptied below; a successful reply turns it back on.
                    listView.setPullLoadEnable(false);
                    // A fresh object empties the shown goods at once and resets paging for the new
                    // class.
                    _goodsInfoList = new GoodsInfoList();
                    goodsListAdapter.notifyDataSetChanged();

                    showProgressDialog();
                    app.addToRequestQueue(getGoodsListRequest());

                }
            }
        });

    }

    /**
     * Builds, but does not queue, the class-list request; the server reports failure through a
     * non-empty error string inside data.
     */
    public GsonRequest getGoodsTypeRequest() {
        GsonRequest<GoodsTypeData> goods_type_list_gson = new GsonRequest<GoodsTypeData>(
                Request.Method.POST,
                Constants.URL + "index.php?act=store&op=getGoodsClassList", GoodsTypeData.class,
                new Response.Listener<GoodsTypeData>() {

                    @Override
                    public void onResponse(GoodsTypeData goodsTypeData) {

                        closeProgressDialog();

                        // 获取数据
                        if ("".equals(goodsTypeData.getData().getError())) {

                            _goodsTypeList = goodsTypeData.getData();
                            // Prepended entry with an empty class id, preselected to agree with
                            // index 0 and the initial empty stc_id.
                            GoodsType all_store = new GoodsType();
                            all_store.setStc_id("");
                            all_store.setStc_name("全部");
                            all_store.setStc_parent_id("");
                            all_store.setStc_sort("");
                            all_store.setSelect(true);
                            _goodsTypeList.getList().add(0, all_store);
                            // The adapter is attached only here, after the list has its extra
                            // first entry.
                            goodsTypeAdapter = new GoodsTypeAdapter();
                            typeList.setAdapter(goodsTypeAdapter);
                        } else {
                            DisPlay(goodsTypeData.getData().getError());

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                DisPlay("网络异常！");

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // This request runs beside the goods-list request, so it takes a map of its own.
                Map<String, String> params = new HashMap<String, String>();
                params.put("store_id", store_id);
                return params;
            }

        };

        return goods_type_list_gson;
    }

    /**
     * Builds, but does not queue, a request for one page of goods for this store and the current
     * class. isAdd is read when the reply arrives, so it decides between append and replace.
     */
    private GsonRequest getGoodsListRequest() {
        // The class this request is for. A reply that comes after another class was picked is
        // dropped.
        final String stcId = stc_id;

        GsonRequest<GoodsInfoData> goods_info_list_gson = new GsonRequest<GoodsInfoData>(
                Request.Method.POST,
                Constants.URL + "index.php?act=store&op=getGoodsList", GoodsInfoData.class,
                new Response.Listener<GoodsInfoData>() {

                    @Override
                    public void onResponse(GoodsInfoData goodsInfoData) {
                        // For example, the user picks class A and then class B before A's reply
                        // arrives. A's reply sees "A" against "B" and returns without touching the
                        // list or the dialog.
                        if (!stcId.equals(stc_id)) {
                            return;
                        }

                        closeProgressDialog();
                        // 获取数据
                        if ("".equals(goodsInfoData.getData().getError())) {

                            // Turned back on after every successful reply; the branches below may
                            // switch it off again.
                            listView.setPullLoadEnable(true);

                            if (isAdd) {
                                // The page flag stored from the previous reply says whether more
                                // pages exist. If it is false, the fetched items are not appended
                                // and load-more is switched off.
                                if (_goodsInfoList.getPage()) {

                                    for (int i = 0; i < goodsInfoData.getData().getGoods_list().size(); i++) {

                                        _goodsInfoList.getGoods_list().add(goodsInfoData.getData().getGoods_list().get(i));
                                    }
                                    goodsListAdapter.notifyDataSetChanged();

                                } else {
                                    listView.setPullLoadEnable(false);
                                }
                                listView.stopLoadMore();
                            } else {
                                // The reply's object replaces the list, so its paging fields, not
                                // the old ones, are what the next onLoadMore reads.
                                _goodsInfoList = goodsInfoData.getData();

                                TextView text_store_name = (TextView) findViewById(R.id.headertitle);
                                text_store_name.setText(_goodsInfoList.getStore_info().getStore_name());

                                // A null goods list means no goods; getCount treats null as zero
                                // rows, so the notify empties the view.
                                if (_goodsInfoList.getGoods_list() == null) {

                                    DisPlay("没有相关商品");
                                    listView.setPullLoadEnable(false);
                                    listView.stopRefresh();
                                    goodsListAdapter.notifyDataSetChanged();
                                } else {
                                    listView.setAdapter(goodsListAdapter);

                                    listView.stopRefresh();

                                    // A page shorter than the 12 asked for is the last one. For
                                    // example, 7 items turns load-more off, while exactly 12
                                    // leaves it on and the next load may return nothing.
                                    if (_goodsInfoList.getGoods_list().size() < 12) {
                                        listView.setPullLoadEnable(false);
                                    }
                                }
                            }

                            // Stored after either branch, so the next load-more knows whether the
                            // server has further pages.
                            _goodsInfoList.setPage(goodsInfoData.getData().getPage());

                        } else {
                            DisPlay(goodsInfoData.getData().getError());
                            // A failed load-more takes back its page; either load stops.
                            if (isAdd) {
                                _goodsInfoList.setCurpage(_goodsInfoList.getCurpage() - 1);
                            }
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                closeProgressDialog();
                DisPlay("网络错误！");
                // Same rollback as a server error. onLoadMore raised the page from 2 to 3; this
                // sets it back to 2, so the next load-more asks for page 3 again.
                if (isAdd) {
                    _goodsInfoList.setCurpage(_goodsInfoList.getCurpage() - 1);
                }
                listView.stopRefresh();
                listView.stopLoadMore();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Values are read when Volley builds the body, so curpage reflects the state at
                // send time, not at creation. The map is the request's own, as requests may run
                // side by side.
                Map<String, String> params = new HashMap<String, String>();
                params.put("store_id", store_id);
                params.put("curpage", _goodsInfoList.getCurpage() + "");
                params.put("stc_id", stcId);
                // Must agree with the 12-item last-page test in the reply listener.
                params.put("perpage", "12");
                // Falls back to the empty string when no user key is stored.
                params.put("key", app.getPreferences().getString("userkey", ""));
                return params;
            }

        };

        return goods_info_list_gson;
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // A refresh always asks for page 1 and replaces the list; load-more stays off until the
        // reply re-enables it.
        _goodsInfoList.setCurpage(1);
        isAdd = false;
        listView.setPullLoadEnable(false);
        app.addToRequestQueue(getGoodsListRequest());
    }

    @Override
    public void onLoadMore() {
        // The page is raised before queueing because getParams reads it at send time; both failure
        // paths take it back.
        _goodsInfoList.setCurpage(_goodsInfoList.getCurpage() + 1);
        isAdd = true;
        app.addToRequestQueue(getGoodsListRequest());
    }

    // 店铺商品列表
    public class GoodsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // A null goods list, as after a fresh object or an empty reply, counts as zero rows.
            return _goodsInfoList.getGoods_list() == null ? 0 : _goodsInfoList.getGoods_list().size();
        }

        @Override
        public Object getItem(int position) {

            return _goodsInfoList.getGoods_list().get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HolderView holderView = null;

            // A recycled row brings its holder in its tag, so the child lookups below happen only
            // when a row is first inflated.
            if (convertView != null) {
                holderView = (HolderView) convertView.getTag();
            } else if (convertView == null) {

                convertView = LayoutInflater.from(StoreDetailActivity.this)
                        .inflate(R.layout.item_goodslist, null);

                holderView = new HolderView();
                holderView.img = (ImageView) convertView
                        .findViewById(R.id.image_store);
                holderView.text = (TextView) convertView
                        .findViewById(R.id.txt_storename);
                holderView.header = (RelativeLayout) convertView
                        .findViewById(R.id.rela_info);

                holderView.goodsprice = (TextView) convertView
                        .findViewById(R.id.goodsprice);
                holderView.markprice = (TextView) convertView
                        .findViewById(R.id.goodsprice1);

                convertView.setTag(holderView);

            }
            // Rows are recycled, so every bind resets the tag, image, name and both prices from
            // the item at this position.
            holderView.header.setTag(position);

            VolleyTool.setImage(convertView,
                    R.id.image_store, _goodsInfoList.getGoods_list().get(position)
                            .getGoods_image());
            holderView.img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            aq.id(convertView.findViewById(R.id.txt_goodsname)).text(
                    _goodsInfoList.getGoods_list().get(position).getGoods_name());
            holderView.goodsprice.setText("¥: " + _goodsInfoList.getGoods_list().get(position).getGoods_marketprice());
            holderView.markprice.setText("¥: " + _goodsInfoList.getGoods_list().get(position).getGoods_price());
            // The paint flags are the view's own, so the strikethrough stays on this recycled view
            // for later binds too. It is added to the flags already set.
            holderView.goodsprice.setPaintFlags(holderView.goodsprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            return convertView;
        }

        class HolderView {
            ImageView img;
            TextView text;
            RelativeLayout header;
            TextView goodsprice;
            TextView markprice;

        }
    }

    // 商品分类
    class GoodsTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Safe to read without a null test, since this adapter is only created once the class
            // list has been set.
            return _goodsTypeList.getList().size();
        }

        @Override
        public Object getItem(int position) {

            return _goodsTypeList.getList().get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holderView;
            if (convertView != null) {
                holderView = (HolderView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(StoreDetailActivity.this)
                        .inflate(R.layout.item_storetype, null);
                holderView = new HolderView();
                holderView.checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkbox_storetype);
                holderView.checkBox.setTag(_goodsTypeList.getList().get(position)
                        .getStc_id());
                convertView.setTag(holderView);
            }

            // The checked state comes from each entry's select flag, which the click handler
            // updates; this is what the handler's isChecked test relies on.
            holderView.checkBox.setChecked(_goodsTypeList.getList().get(position)
                    .getSelect());
            holderView.checkBox.setText(_goodsTypeList.getList().get(position)
                    .getStc_name());

            return convertView;
        }

        class HolderView {
            CheckBox checkBox;

        }

    }
}
