/*
 * Builds a shopping screen with a looping banner gallery at the top, a list of store categories
 * and a pull-to-refresh list of stores that the server sends in pages of 12. onActivityCreated
 * wires up the views and queues three POST requests on the application's request queue: one for
 * the categories, one for the first store page and one for the banner images. Tapping a category,
 * pulling to refresh and pulling to load more each set the curpage held in _storeInfoList and the
 * isAdd flag, then queue a store-list request. That request reads its params when it is sent, and
 * its reply either replaces the list or appends to it, depending on isAdd. Reply handlers that
 * touch the screen first return when the fragment no longer has an activity.
 */
package me.talredex.jinhuobao.Fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.talredex.jinhuobao.Adapter.ListAdapter;
import me.talredex.jinhuobao.Adapter.TypeAdapter;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.GsonRequest;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.avtivity.ArticleDetailActivity;
import me.talredex.jinhuobao.avtivity.SearchActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.entry.ScreenData;
import me.talredex.jinhuobao.entry.StoreInfoData;
import me.talredex.jinhuobao.entry.StoreTypeData;
import me.talredex.jinhuobao.entry.data.Screen;
import me.talredex.jinhuobao.entry.data.ScreenList;
import me.talredex.jinhuobao.entry.data.StoreInfoList;
import me.talredex.jinhuobao.entry.data.StoreType;
import me.talredex.jinhuobao.entry.data.StoreTypeList;
import me.talredex.jinhuobao.view.AutoGallery;
import me.talredex.jinhuobao.view.FlowIndicator;
import me.talredex.jinhuobao.view.XListView;

/**
 * 购物尽在金货宝
 */
public class ShoppingFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Holds the shown store rows together with the paging state: curpage, which getParams sends,
     * and the page flag, which the reply handler keeps between pages.
     */
    private StoreInfoList _storeInfoList;
    private XListView listView;
    private ListAdapter storeListAdapter;
    private TypeAdapter storeTypeAdapter;
    private ListView typeList;
    private View view;
    private StoreTypeList _storeTypeList;//店铺分类列表
    /**
     * Starts empty, which is the same id given to the "全部" entry that is selected when the
     * categories load, so the first request is not filtered by category.
     */
    private String sc_id = "";//所选店铺分类id
    private MyApplication app;
    private HashMap<String, String> params;
    /**
     * Position of the selected entry in the category list; 0 is the "全部" entry inserted at the
     * head of that list.
     */
    private int index;//所选中的当前位置
    /**
     * Chooses between the two reply paths: true appends a load-more page, false replaces the whole
     * list after a refresh or a category change.
     */
    private Boolean isAdd = false;//判断是否是加载更多
    private ScreenList _screenList;

    private AutoGallery _headlineImageGallery;
    private FlowIndicator _galleryFlowIndicator;
    /**
     * Index of the real banner image whose dot is lit; it lies in 0 to count-1 and survives a
     * refresh, so the dot does not jump back to the start.
     */
    private int _circleSelectedPosition = 0;
    /**
     * Position inside the gallery's endless adapter; reducing it modulo the image count gives
     * _circleSelectedPosition.
     */
    private int _gallerySelectedPositon = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_shopping, container, false);
        // The application object is kept here because every request in this class goes through its
        // queue.
        app = (MyApplication) getActivity().getApplication();
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        params = new HashMap<>();
        //当前选中分类的位置
        index = 0;
        //初始化顶部滚动图片
        View header_view = View.inflate(getActivity(), R.layout.item_storeheader, null);
        // The banner lives in a header view that is added to the store list, so it scrolls away
        // together with the stores.
        _headlineImageGallery = (AutoGallery) header_view.findViewById(R.id.headline_image_gallery);
        _galleryFlowIndicator = (FlowIndicator) header_view.findViewById(R.id.headline_circle_indicator);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Sets the banner height to a fifth of the display height, so a 1920-pixel-tall screen
        // gets a 384-pixel banner.
        _headlineImageGallery.getLayoutParams().height = size.y / 5;


        //搜索界面
        view.findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra flag asks the search screen to search across all stores rather than a
                // single one.
                startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("search_all", true));
            }
        });


        //list展示
        listView = (XListView) view.findViewById(R.id.listView_order_list);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are not store rows, so position 2 maps to the first store and
                // position 5 to the fourth.
                if (position >= 2) {
                    String store_id = _storeInfoList.getList().get(position - 2).getStore_id();
                    Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                    intent.putExtra("storeId", store_id);
                    startActivity(intent);
                }

            }
        });
        listView.addHeaderView(header_view);

        //店铺所属类型
        typeList = (ListView) view.findViewById(R.id.list_store_type);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CheckBox select_store_type = (CheckBox) view.findViewById(R.id.checkbox_storetype);
                // A checked box marks the category that is already shown, so tapping it again
                // sends no request.
                if (!select_store_type.isChecked()) {
                    isAdd = false;
                    // A new category starts again from page 1, and its reply replaces the list
                    // because isAdd was just cleared.
                    _storeInfoList.setCurpage(1);
                    // The new entry is selected before the old one is cleared; the two can never
                    // be the same entry here, because that one would already be checked.
                    _storeTypeList.getList().get(position).setSelect(true);
                    _storeTypeList.getList().get(index).setSelect(false);
                    storeTypeAdapter.notifyDataSetChanged();
                    index = position;
                    sc_id = _storeTypeList.getList().get(position).getSc_id();
                    app.addToRequestQueue(getStoreListRequest());
                }
            }
        });

        // This object must exist before the first list request is sent, because getParams reads
        // curpage from it, and the paging callbacks also update it.
        _storeInfoList = new StoreInfoList();

        // The three requests are independent, and each reply handler fills only its own part of
        // the screen.
        app.addToRequestQueue(getStoreTypeRequest());
        app.addToRequestQueue(getStoreListRequest());
        app.addToRequestQueue(getScreenListRequest());


    }

    /**
     * 获取店铺分类
     */
    public GsonRequest getStoreTypeRequest() {
        GsonRequest store_type_list_gson = new GsonRequest<StoreTypeData>(Request.Method.POST, Constants.URL + "index.php?act=store&op=getStoreClassList", StoreTypeData.class,
                new Response.Listener<StoreTypeData>() {
                    @Override
                    public void onResponse(StoreTypeData storeTypeData) {
                        // A reply that arrives after the screen was left has nothing to show.
                        if (getActivity() == null) {
                            return;
                        }
                        // The server marks success with an empty error string and puts a message
                        // there otherwise.
                        if ("".equals(storeTypeData.getData().getError())) {
                            _storeTypeList = storeTypeData.getData();
                            // A synthetic "全部" entry with an empty id is put at position 0 and
                            // preselected, which matches the initial values of index and sc_id.
                            StoreType store_type = new StoreType();
                            store_type.setSc_id("");
                            store_type.setSc_name("全部");
                            store_type.setSc_parent_id("");
                            store_type.setSc_sort("");
                            store_type.setSelect(true);
                            _storeTypeList.getList().add(0, store_type);
                            storeTypeAdapter = new TypeAdapter(getActivity(), _storeTypeList.getList());
                            typeList.setAdapter(storeTypeAdapter);

                        } else {
                            ToastMgr.builder.display(storeTypeData.getData().getError().toString(), Toast.LENGTH_SHORT, getActivity());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) {
                    return;
                }
                ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT, getActivity());
            }
        });
        return store_type_list_gson;
    }

    /**
     * 获取店铺列表
     */
    private GsonRequest getStoreListRequest() {


        GsonRequest store_info_list_gson = new GsonRequest<StoreInfoData>(Request.Method.POST, Constants.URL + "index.php?act=store&op=getStoreList", StoreInfoData.class,
                new Response.Listener<StoreInfoData>() {
                    @Override
                    public void onResponse(StoreInfoData storeInfoData) {
                        if (getActivity() == null) {
                            return;
                        }

                        if ("".equals(storeInfoData.getData().getError())) {

                            // Load more is turned back on for every good reply; the checks below
                            // turn it off again once no further pages remain.
                            listView.setPullLoadEnable(true);
                            if (isAdd) {
                                // The page flag here comes from the previous response (it is set
                                // at the end of this handler). No flag yet counts as no more
                                // pages, so the spinner stops and this response's flag is kept.
                                if (_storeInfoList.getPage() == null) {
                                    listView.setPullLoadEnable(false);
                                } else if (_storeInfoList.getPage()) {
                                    for (int i = 0; i < storeInfoData.getData().getList().size(); i++) {
                                        _storeInfoList.getList().add(storeInfoData.getData().getList().get(i));
                                    }
                                    storeListAdapter.notifyDataSetChanged();
                                } else {
                                    listView.setPullLoadEnable(false);
                                }

                                listView.stopLoadMore();
                            } else {
                                // A refresh or a category change replaces the rows and gives the
                                // list a new adapter rather than merging into the old rows.
                                _storeInfoList = storeInfoData.getData();
                                storeListAdapter = new ListAdapter(getActivity(), _storeInfoList.getList());
                                listView.setAdapter(storeListAdapter);
                                listView.stopRefresh();
                                // Pages hold 12 rows, so a first page with fewer, say 7, is
                                // already the whole result and the load-more footer is turned off.
                                if (_storeInfoList.getList().size() < 12) {
                                    listView.setPullLoadEnable(false);
                                }

                            }
                            // Copying the flag after the branch means that the next load-more
                            // judges by this reply, as the comment above explains.
                            _storeInfoList.setPage(storeInfoData.getData().getPage());
                        } else {
                            ToastMgr.builder.display(storeInfoData.getData().getError(), Toast.LENGTH_SHORT, getActivity());
                            // A server-reported error ends the pull the same way a network failure
                            // does.
                            stopLoading();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) {
                    return;
                }
                ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT, getActivity());
                stopLoading();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Each request fills a map of its own, as two may be sent at once. Volley reads the
                // params when it sends the request, so this picks up sc_id and curpage as they are
                // at that moment, not when the request was built.
                Map<String, String> params = new HashMap<String, String>();
                params.put("sc_id", sc_id);
                Log.i("sc_id", sc_id);
                params.put("curpage", _storeInfoList.getCurpage() + "");
                params.put("perpage", "12");
                return params;
            }
        };

        return store_info_list_gson;
    }

    /**
     * A failed store-list request stops what the request started, as a good reply does: the
     * footer after a load-more, whose page is given back so the next load-more asks for it
     * again, and the header otherwise.
     */
    private void stopLoading() {
        if (isAdd) {
            _storeInfoList.setCurpage(_storeInfoList.getCurpage() - 1);
            listView.stopLoadMore();
        } else {
            listView.stopRefresh();
        }
    }

    /**
     * Fetches the banner entries; a good reply rebuilds the gallery through TopinitPagerView.
     */
    public GsonRequest getScreenListRequest() {

        GsonRequest screen_list_gson = new GsonRequest<ScreenData>(Request.Method.POST, Constants.URL + "index.php?act=index&op=getScreenList", ScreenData.class,
                new Response.Listener<ScreenData>() {
                    @Override
                    public void onResponse(ScreenData screenData) {
                        if (getActivity() == null) {
                            return;
                        }
                        if ("".equals(screenData.getData().getError())) {
                            _screenList = screenData.getData();
                            TopinitPagerView(_screenList.getList());
                        } else {
                            ToastMgr.builder.display(screenData.getData().getError(), Toast.LENGTH_SHORT, getActivity());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        return screen_list_gson;
    }

    /**
     * 初始化顶部图片列表
     */
    public void TopinitPagerView(List<Screen> screenList) {
        int top_size = screenList.size();

        // The dots get one entry per image, and the lit dot is the one remembered from any earlier
        // build.
        _galleryFlowIndicator.setCount(top_size);
        _galleryFlowIndicator.setSeletion(_circleSelectedPosition);
        _headlineImageGallery.setLength(top_size);
        _headlineImageGallery.setAdapter(new GalleryIndicatorAdapter());
        // The gallery starts 20 full rounds into its endless adapter so the user can also swipe
        // backwards. With 3 images and dot 1 it starts at 61, and 61 % 3 = 1 keeps the dot in
        // place. An empty list leaves the gallery with no positions, so none is reduced modulo 0.
        _gallerySelectedPositon = top_size * 20 + _circleSelectedPosition;
        _headlineImageGallery.setSelection(_gallerySelectedPositon);
        _headlineImageGallery.start();

        //滚动时同步指示器位置
        _headlineImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _gallerySelectedPositon = position;
                // Maps an endless-adapter position back to a real image: position 62 with 3 images
                // lights dot 2.
                _circleSelectedPosition = _gallerySelectedPositon % _headlineImageGallery.getLength();
                _galleryFlowIndicator.setSeletion(_circleSelectedPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //点击图片跳转地址
        _headlineImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same modulo picks the banner entry for the tapped image; an entry with an
                // empty pic_url has no link and is ignored.
                int curPosition = position % _headlineImageGallery.getLength();
                if (!"".equals(_screenList.getList().get(curPosition).getPic_url())) {
                    startActivity(new Intent(getActivity(), ArticleDetailActivity.class).putExtra("pic_url", _screenList.getList().get(curPosition).getPic_url()));
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh goes back to page 1 and reloads the banner as well as the stores, and the
        // store reply then replaces the list.
        _storeInfoList.setCurpage(1);
        isAdd = false;
        app.addToRequestQueue(getScreenListRequest());
        app.addToRequestQueue(getStoreListRequest());

    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request is queued because getParams reads curpage only
        // at send time; stopLoading takes it back if the request fails.
        _storeInfoList.setCurpage(_storeInfoList.getCurpage() + 1);
        isAdd = true;
        app.addToRequestQueue(getStoreListRequest());

    }


    /**
     * Feeds the banner gallery from _screenList and repeats the images in a cycle over an endless
     * count.
     */
    class GalleryIndicatorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // This reports an endless count so the gallery seems to loop. getView maps each
            // position back to a real image with a modulo, so with no banner there is nothing.
            return _screenList.getList().size() == 0 ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return _screenList.getList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder rides on the view's tag, so a recycled convertView is given back its
            // holder instead of being inflated again.
            Hondler hondler;
            if (convertView == null) {
                hondler = new Hondler();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.headline_gallery_item, null);
                hondler.headline_gallery_imageview = (ImageView) convertView.findViewById(R.id.headline_gallery_imageview);
                convertView.setTag(hondler);
            } else {
                hondler = (Hondler) convertView.getTag();
            }

            // With 3 images, position 61 shows image 1. getCount returns 0 for an empty list, so
            // this modulo is never reached with a size of zero.
            int mPosition = position % _screenList.getList().size();
            VolleyTool.setImage(convertView, R.id.headline_gallery_imageview, _screenList.getList().get(mPosition).getPic_img());

            return convertView;
        }
    }

    /**
     * Kept as the tag of each inflated gallery item, holding that item's image view.
     */
    static class Hondler {
        ImageView headline_gallery_imageview;
    }

}
