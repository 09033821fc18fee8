/*
 * Shows one product's detail page and lets the user change the quantity, pick a spec, favourite
 * the product, add it to the cart or buy it now. onCreate puts the user key and the "goodsId"
 * extra into params and starts runnable on a worker thread; its result comes back through mHandler
 * to handleMessage on the main thread. handleMessage then fills the image pager, price, favourite
 * state, promotion rows, spec buttons and recommended goods, and queues a Volley request that puts
 * the HTML body in a WebView. Spec and recommended-goods clicks reload the page through the same
 * runnable, while the favourite and cart clicks use their own runnables. Every runnable reads the
 * shared params field, so each caller fills params before it starts the thread.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.talredex.jinhuobao.Adapter.MPagerAdapter;
import me.talredex.jinhuobao.Control.GoodsControl;
import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.Control.ShoppingCarControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ImageLoaderConfig;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Constants;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;
import me.talredex.jinhuobao.view.RadioButtonView;

/**
 * 商品详情
 */
public class GoodsDetailActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {
    /**
     * Message code from runnable when GoodsControl returned a detail map; handleMessage rebuilds
     * the whole page from msg.obj.
     */
    private final int TRUE = 200;

    /**
     * Message code from runnable_addcar when the cart call returned a map; its "result" flag
     * decides between a success toast and an EventBus post.
     */
    private final int TRUE_ADDCAR = 201;
    /**
     * Message code from runnable_addcollect; on success handleMessage switches the star icon and
     * label to the favourited state.
     */
    private final int TRUE_COLLECT = 202;
    /**
     * Sent by each of the three runnables when its control call returned null; handleMessage only
     * shows the network-error text for it.
     */
    private final int FALSE = 404;
    /**
     * Shows the square product images; its pages come from topviews through topadapter.
     */
    private ViewPager viewpager;
    /**
     * Holds the dot indicators, one per image, rebuilt by TopinitPagerView on each detail load.
     */
    private ViewGroup viewgroup;
    /**
     * Page list shared with topadapter; TopinitPagerView clears and refills this same list and
     * then notifies the adapter.
     */
    private ArrayList<View> topviews = new ArrayList<>();
    /**
     * Dot views indexed by page; the page-change listener reads it, and it stays null until the
     * first successful detail result builds it.
     */
    private ImageView[] imageViews;
    private MPagerAdapter topadapter;
    /**
     * Set to the minimum buy quantity on every detail load, then moved by the plus, minus and
     * dialog controls; buy-now sends it in cart_id.
     */
    private int goods_num = 1;//商品默认数量
    /**
     * Step for the plus and minus buttons and rounding unit in the quantity dialog; it must be
     * positive because the dialog divides by it.
     */
    private int minNum = 1;//最小购买数量

    /**
     * Image URLs for the pager, from the comma-separated goods_image string of the latest detail
     * result.
     */
    private ArrayList<String> picurl;
    /**
     * Id of the goods shown now; the detail result and recommended-goods clicks replace it, and
     * favourite, cart and buy-now send it.
     */
    private String goods_id;
    /**
     * Quantity label; add-to-cart sends its text as the quantity, so every change to goods_num
     * also writes it here.
     */
    private TextView tv;
    /**
     * Keys of goods_spec_list for the goods shown; a spec button whose tag equals one of them
     * starts out highlighted.
     */
    private Object[] keygoods;
    /**
     * Per spec row, indexed by the row view's tag, the value TextView that is currently selected;
     * click handlers swap highlights through it.
     */
    private View[] views;
    /**
     * Stock kept as the server string and parsed again at each plus click and each dialog confirm.
     */
    private String goods_storage;
    /**
     * Shared by all three runnables. Each click puts a fresh map here before starting a thread,
     * and the thread reads it later on a background thread.
     */
    private HashMap<String, String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        initview();
        // Handler(this) runs on the main looper, so messages sent from the worker threads reach
        // handleMessage where views can be changed.
        mHandler = new Handler(this);
        params = new HashMap<>();
        goods_id = getIntent().getStringExtra("goodsId");
        // The key is the empty string when no user is logged in; the request is sent either way.
        params.put("key", app.getPreferences().getString("userkey", ""));
        params.put("goods_id", goods_id);

        // The progress dialog shown next is closed in handleMessage after whichever message the
        // thread sends.
        new Thread(runnable).start();
        showProgressDialog();
    }

    @Override
    public void initview() {

        tv = ((TextView) findViewById(R.id.txt_goodsnum));
        tv.setText("1");
        tv.setOnClickListener(this);

        findViewById(R.id.img_cancel).setOnClickListener(this);
        findViewById(R.id.txt_myshoppingcar).setOnClickListener(this);
        findViewById(R.id.txt_myshoppingcar).setOnClickListener(this);
        findViewById(R.id.txt_addcollect).setOnClickListener(this);
        findViewById(R.id.txt_addshoppingcar).setOnClickListener(this);
        findViewById(R.id.txt_goshopping).setOnClickListener(this);
        findViewById(R.id.img_add).setOnClickListener(this);
        findViewById(R.id.img_cut).setOnClickListener(this);//减号
        // The image area is sized here so the page is laid out before any pictures arrive.
        LinearLayout ll_viewpager = (LinearLayout) findViewById(R.id.ll_viewpager);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        ViewGroup.LayoutParams lp = ll_viewpager.getLayoutParams();
        //图片区域按屏幕宽度显示为正方形
        lp.width = metric.widthPixels;
        // Width and height both take the screen width, e.g. 1080 px wide gives a 1080x1080 area.
        lp.height = metric.widthPixels;

        viewpager = (ViewPager) findViewById(R.id.viewpager1);
        viewgroup = (ViewGroup) findViewById(R.id.viewGroup);
        // Highlights the selected page's dot with dot2 and sets dot1 on all others; with three
        // pages and page 1 selected, dots read dot1, dot2, dot1.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[arg0].setBackgroundResource(R.drawable.dot2);
                    if (arg0 != i) {
                        imageViews[i].setBackgroundResource(R.drawable.dot1);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The adapter is created once over topviews, so later loads only change that list and call
        // notifyDataSetChanged.
        topadapter = new MPagerAdapter(topviews);
        viewpager.setAdapter(topadapter);
    }

    /**
     * Builds one page per URL, each a RelativeLayout around an image loaded by ImageLoader, then
     * one indicator dot per page. The image and dot counts always match because both loops run
     * over the same list.
     */
    private void TopinitPagerView(ArrayList<String> urllist) {
        // Each detail load calls this again, so old pages are dropped before the new ones are
        // added.
        topviews.clear();
        LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < urllist.size(); i++) {
            RelativeLayout relativelayout = new RelativeLayout(this);
            relativelayout.setLayoutParams(LP_FW);
            ImageView image = new ImageView(this);
            // Image ids are the page positions 0, 1, 2 and so on.
            image.setId(i);
            image.setLayoutParams(LP_FF);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.getInstance().displayImage(urllist.get(i).toString(), image, ImageLoaderConfig.initDisplayOptions(true));
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            // Replaces the match-parent params set above with a square of screen width, matching
            // the area sized in initview.
            image.setLayoutParams(new LinearLayout.LayoutParams(metric.widthPixels, metric.widthPixels));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            relativelayout.addView(image);
            topviews.add(relativelayout);
        }
        viewgroup.removeAllViews();
        imageViews = new ImageView[topviews.size()];
        for (int i = 0; i < topviews.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 10 px left margin separates consecutive dots, each 15x15 px.
            lp.setMargins(10, 0, 0, 0);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(15, 15));
            imageViews[i] = imageView;
            // The first dot starts as the selected dot2 and the rest as dot1.
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.drawable.dot2);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.dot1);
            }
            viewgroup.addView(imageViews[i], lp);
        }
        // Needed because the adapter holds the same list that was just refilled.
        topadapter.notifyDataSetChanged();
    }

    /**
     * Builds a GET request for the goods_body HTML of the given id; the caller queues it. On
     * success the HTML is appended after a head that sets a device-width viewport and full-width
     * images and tables, and then loaded into the WebView. The error listener does nothing, so a
     * failed request leaves the WebView as it was.
     */
    private StringRequest getGoodsDetailRequest(String goods_id) {
        StringRequest goods_detail_string = new StringRequest(Request.Method.GET, Constants.URL +
                "index.php?act=goods&op=goods_body&goods_id=" + goods_id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                WebView webview = (WebView) findViewById(R.id.webview);
                WebSettings settings = webview.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                settings.setLoadWithOverviewMode(true);
                settings.setSupportZoom(true);
                String mydata = "<html><head><meta charset=\"utf-8\">"
                        + "<meta id=\"viewport\" name=\"viewport\" content=\"width=device-width,"
                        + "initial-scale=1.0,maximum-scale=1.0,user-scalable=false\" "
                        + "/><meta name=\"apple-mobile-web-app-capable\" "
                        + "content=\"yes\" /><meta name=\"apple-mobile-web-app-status-bar-style\""
                        + " content=\"black\" />"
                        + "<meta name=\"black\" name=\"apple-mobile-web-app-status-bar-style\" />"
                        + "<style>img{width:100%;}</style><style>table{width:100%;}</style>"
                        + "<title>webview</title>" + response;
                // Loading from a string with a base URL lets the fragment render without being
                // fetched directly by the WebView.
                webview.loadDataWithBaseURL("", mydata, "", "UTF-8", "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        return goods_detail_string;
    }

    /**
     * Runs on the main thread for all four message codes and closes the progress dialog at the end
     * in every case. It returns false, so the message counts as not handled here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRUE:
                // For TRUE the object is the map from GoodsControl.GetGoodsDetail; its "result"
                // boolean decides between building the page and showing the error.
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                if ((boolean) result.get("result")) {
                    //显示组件
                    findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_ll).setVisibility(View.VISIBLE);
                    //aq对象
                    AQuery aq = new AQuery(this);
                    picurl = new ArrayList<>();
                    // goods_id is taken from the response, so a spec reload that asked for another
                    // id leaves that id in the field.
                    goods_id = result.get("goods_id").toString();
                    String pic = result.get("goods_image").toString();
                    // For example "a.jpg,b.jpg" gives two pictures and two dots.
                    String[] pics = pic.split(",");
                    for (int i = 0; i < pics.length; i++) {
                        picurl.add(pics[i]);
                    }
                    String goods_buy_min_quantity = result.get("goods_buy_min_quantity").toString();
                    // Count and minimum are both reset, so switching spec or goods drops any
                    // quantity the user had set.
                    goods_num = minNum = Integer.parseInt(goods_buy_min_quantity);
                    aq.id(R.id.txt_goodsnum).text(goods_buy_min_quantity);
                    TopinitPagerView(picurl);
                    aq.id(findViewById(R.id.txt_goodsname)).text(result.get("goods_name").toString());
                    // promotion_price is shown instead of goods_price whenever the key is present.
                    if (result.containsKey("promotion_price")) {
                        aq.id(findViewById(R.id.txt_goodsprice)).text("¥" + result.get("promotion_price").toString());
                    } else {
                        aq.id(findViewById(R.id.txt_goodsprice)).text("¥" + result.get("goods_price").toString());
                    }
                    TextView text_collect = (TextView) findViewById(R.id.txt_addcollect);
                    ImageView img_collect = ((ImageView) findViewById(R.id.img_addcollect));
                    // fav is read as a string, so only a value whose text is "true" (ignoring
                    // case) shows the favourited star.
                    if (Boolean.parseBoolean(result.get("fav").toString())) {
                        text_collect.setText("已收藏");
                        img_collect.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.star));

                    } else {
                        text_collect.setText("收藏");
                        img_collect.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.star2));
                    }

                    goods_storage = result.get("goods_storage").toString();
                    //满就送
                    if ((boolean) result.get("mansong_info")) {
                        HashMap<String, Object> mansong = (HashMap<String, Object>) result.get("mansong_info_list");
                        aq.id(findViewById(R.id.txt_activity_name)).text("活动名称：" + mansong.get("mansong_name"));
                        aq.id(findViewById(R.id.txt_activity_describe)).text("活动描述：");
                        ArrayList<Map<String, Object>> mansonglist = (ArrayList<Map<String, Object>>) mansong.get("mslist");
                        LinearLayout layout_activity = (LinearLayout) findViewById(R.id.layout_activity_describe);
                        layout_activity.removeAllViews();
                        // One row per promotion rule. For example price 100, discount 10 and gift
                        // "X" gives "单笔订单满100元，立减现金10元，送X"; a discount of "0" or an empty gift
                        // name drops that part.
                        for (int i = 0; i < mansonglist.size(); i++) {
                            View view_activity = LayoutInflater.from(this).inflate(R.layout.item_activity_describe, null);
                            TextView item_activity = (TextView) view_activity.findViewById(R.id.txt_activity_describe);
                            item_activity.setText("单笔订单满" + mansonglist.get(i).get("price").toString() + "元");
                            if (!"0".equals(mansonglist.get(i).get("discount").toString())) {
                                item_activity.setText(item_activity.getText().toString() + "，立减现金" + mansonglist.get(i).get("discount").toString() + "元");
                            }
                            if (!"".equals(mansonglist.get(i).get("mansong_goods_name").toString())) {
                                item_activity.setText(item_activity.getText().toString() + "，送" + mansonglist.get(i).get("mansong_goods_name").toString());
                            }

                            layout_activity.addView(view_activity);

                        }


                    }
                    //规格
                    if ((boolean) result.get("spec_name")) {
                        HashMap<String, Object> spec_name_list = (HashMap<String, Object>) result.get("spec_name_list");
                        HashMap<String, Object> goods_spec_list = (HashMap<String, Object>) result.get("goods_spec_list");
                        keygoods = goods_spec_list.keySet().toArray();
                        // Sized by the number of selected spec keys and indexed by row number,
                        // which assumes one selected key per spec row.
                        views = new View[keygoods.length];
                        final Object[] keys = spec_name_list.keySet().toArray();
                        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_spec);
                        layout.removeAllViews();
                        for (int i = 0; i < keys.length; i++) {
                            final View view = LayoutInflater.from(this).inflate(R.layout.spec_layout, null);
                            view.setTag(i);
                            TextView txt_spec = ((TextView) view.findViewById(R.id.txt_spec));
                            txt_spec.setText(spec_name_list.get(keys[i]).toString() + "：");
                            RadioButtonView group = ((RadioButtonView) view.findViewById(R.id.radiogroup_spec));
                            HashMap<String, Object> spec_value_list = (HashMap<String, Object>) result.get("spec_value_list");
                            Object[] keys_value = spec_value_list.keySet().toArray();
                            // The i-th spec name is paired with the i-th key of spec_value_list,
                            // so both maps' iteration orders must line up.
                            HashMap<String, Object> spec_value_typelist = (HashMap<String, Object>) spec_value_list.get(keys_value[i]);
                            Object[] keys_type = spec_value_typelist.keySet().toArray();
                            for (int j = 0; j < keys_type.length; j++) {
                                //规格类型
                                View view1 = LayoutInflater.from(this).inflate(R.layout.rb2, null);
                                aq.id(view1.findViewById(R.id.textview)).text(spec_value_typelist.get(keys_type[j]).toString());


                                //所有规格实体
                                final TextView tv = ((TextView) view1.findViewById(R.id.textview));
                                // The tag is the value's key, used both to match keygoods and to
                                // build the spec lookup key on click.
                                tv.setTag(keys_type[j]);
                                // A value matching any key in keygoods gets btn_style3 and becomes
                                // the row's entry in views; the break stops before later keys can
                                // reset it to btn_style4.
                                for (int k = 0; k < keygoods.length; k++) {
                                    if (tv.getTag().toString().equals(keygoods[k].toString())) {
                                        tv.setBackgroundResource(R.drawable.btn_style3);
                                        views[Integer.parseInt(view.getTag().toString())] = tv;
                                        break;
                                    } else {
                                        tv.setBackgroundResource(R.drawable.btn_style4);

                                    }
                                }
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //规格商品
                                        if (!tv.getTag().toString().equals(views[Integer.parseInt(view.getTag().toString())].getTag())) {
                                            tv.setBackgroundResource(R.drawable.btn_style3);
                                            views[Integer.parseInt(view.getTag().toString())].setBackgroundResource(R.drawable.btn_style4);
                                            // The set holds the clicked key plus every keygoods
                                            // key except the one this row had selected, so it
                                            // names the new spec combination.
                                            Set<String> set = new HashSet<>();
                                            String goodsid = "";
                                            set.add(tv.getTag().toString());
                                            for (int i = 0; i < keygoods.length; i++) {
                                                if (!keygoods[i].equals(views[Integer.parseInt(view.getTag().toString())].getTag())) {
                                                    set.add(keygoods[i].toString());
                                                }
                                            }
                                            // The row's selection is updated before the reload, so
                                            // the highlight is already right if the request fails.
                                            views[(Integer.parseInt(view.getTag().toString()))] = tv;

                                            Object[] object = set.toArray();
                                            //排序
                                            for (int m = 0; m < object.length; m++) {
                                                for (int n = 0; n < object.length - 1; n++) {
                                                    if (Integer.parseInt(object[n].toString()) >
                                                            Integer.parseInt(object[n + 1].toString())) {
                                                        Object ob = object[n];
                                                        object[n] = object[n + 1];
                                                        object[n + 1] = ob;
                                                    }
                                                }
                                            }
                                            // Joins the sorted keys with "|". For example, with
                                            // keys 12 and 30 selected and 25 clicked in the row
                                            // holding 30, the key is "12|25", which spec_list_list
                                            // maps to the goods id loaded next.
                                            for (int n = 0; n < object.length; n++) {
                                                if (n == 0) {
                                                    goodsid += object[n];
                                                } else {
                                                    goodsid += "|" + object[n];
                                                }
                                            }
                                            HashMap<String, Object> spec_list = (HashMap<String, Object>) result.get("spec_list_list");
                                            // A new map is built instead of editing the old one,
                                            // since a thread already started may still be reading
                                            // the previous params.
                                            params = new HashMap<>();
                                            params.put("key", app.getPreferences().getString("userkey", ""));
                                            params.put("goods_id", spec_list.get(goodsid).toString());
                                            new Thread(runnable).start();
                                            showProgressDialog();
                                        }

                                    }
                                });

                                group.addView(view1);


                            }
                            layout.addView(view);

                        }
                    }


                    //图文详情
                    app.getRequestQueue().add(getGoodsDetailRequest(result.get("goods_id").toString()));
                    //商品推荐
                    RadioButtonView radioview = (RadioButtonView) findViewById(R.id.radiogroup_comgoods);
                    radioview.removeAllViews();
                    ArrayList<Map<String, Object>> comgoodslist = (ArrayList<Map<String, Object>>) result.get("goods_commend_list");
                    // One tile per recommended goods; the old tiles are removed above so reloads
                    // don't stack them.
                    for (int i = 0; i < comgoodslist.size(); i++) {
                        View view = LayoutInflater.from(this).inflate(R.layout.rb3, null);
                        ImageView img = ((ImageView) view.findViewById(R.id.img_comgoods));
                        ImageLoader.getInstance().displayImage(comgoodslist.get(i).get("com_goods_image_url").toString(), img, ImageLoaderConfig.initDisplayOptions(true));
                        aq.id(view.findViewById(R.id.txt_comgoodsname)).text(comgoodslist.get(i).get("com_goods_name").toString());
                        aq.id(view.findViewById(R.id.txt_comgoodsprice)).text("¥：" + comgoodslist.get(i).get("com_goods_price").toString());
                        TextView tv = ((TextView) view.findViewById(R.id.txt_comgoodsname));
                        Point size = new Point();
                        this.getWindowManager().getDefaultDisplay().getSize(size);
                        // Three tiles fit a row after subtracting 50 px each; on a 1080 px wide
                        // screen each image is 310x310 px.
                        img.getLayoutParams().width = size.x / 3 - 50;
                        img.getLayoutParams().height = size.x / 3 - 50;
                        tv.getLayoutParams().width = size.x / 3 - 50;

                        final LinearLayout comgoods = (LinearLayout) view.findViewById(R.id.layout_comgoods);
                        // The tile's tag carries com_goods_id, which the click handler turns into
                        // the new goods_id.
                        comgoods.setTag(comgoodslist.get(i).get("com_goods_id"));
                        comgoods.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //滚动到顶部
                                ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
                                scroll.scrollTo(0, 0);
                                goods_id = comgoods.getTag().toString();
                                params = new HashMap<>();
                                params.put("goods_id", goods_id);
                                params.put("key", app.getPreferences().getString("userkey", ""));
                                new Thread(runnable).start();
                            }
                        });
                        radioview.addView(view);

                    }
                } else {
                    // On a failed result the content is hidden and a Keyresult with the map and
                    // this activity is posted on the default EventBus for subscribers to handle.
                    DisPlay(result.get("error").toString());
                    findViewById(R.id.scrollview).setVisibility(View.GONE);
                    findViewById(R.id.layout_ll).setVisibility(View.GONE);

                    Keyresult m = new Keyresult(result, GoodsDetailActivity.this);
                    EventBus.getDefault().post(m);
                }

                break;
            case TRUE_ADDCAR:
                // The map returned by ShoppingCarControl.AddShoppingCar; on failure its "error"
                // text is shown and posted like a failed detail load.
                HashMap<String, Object> resultAddCart = (HashMap<String, Object>) msg.obj;
                if ((boolean) resultAddCart.get("result")) {
                    DisPlay("添加成功！");

                } else {
                    DisPlay(resultAddCart.get("error").toString());
                    Keyresult m = new Keyresult(resultAddCart, GoodsDetailActivity.this);
                    EventBus.getDefault().post(m);
                }
                break;
            case TRUE_COLLECT:
                // The map returned by PersonControl.AddCollect.
                HashMap<String, Object> resultAddFav = (HashMap<String, Object>) msg.obj;
                if ((boolean) resultAddFav.get("result")) {
                    DisPlay("添加成功！");
                    aq.id(findViewById(R.id.img_addcollect)).image(ContextCompat.getDrawable(GoodsDetailActivity.this, R.drawable.star));
                    aq.id(findViewById(R.id.txt_addcollect)).text("已收藏");
                } else {
                    DisPlay(resultAddFav.get("error").toString());
                    Keyresult m = new Keyresult(resultAddFav, GoodsDetailActivity.this);
                    EventBus.getDefault().post(m);
                }
                break;
            case FALSE:
                DisPlay("网络异常！");
                break;
        }
        // Runs after every case, so each thread's message ends any progress dialog that is
        // showing.
        closeProgressDialog();
        return false;
    }

    /**
     * Loads goods detail for whatever params holds when the thread runs. A non-null map is sent as
     * TRUE with the map as its object; null becomes FALSE.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HashMap<String, Object> result = GoodsControl.GetGoodsDetail(params);
            // obtainMessage ties the message to mHandler, so sendMessage delivers it to
            // handleMessage on the main thread.
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.obj = result;
                msg.what = TRUE;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALSE;
                mHandler.sendMessage(msg);
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_cancel:
                finish();
                break;
            case R.id.img_add://加号
                // The count after the step is compared with stock. For example, with stock 10 and
                // minimum 4, a count of 8 stays 8.
                if (goods_num + minNum <= Integer.parseInt(goods_storage)) {
                    goods_num += minNum;
                } else {
                    DisPlay("库存不足！");
                }
                tv.setText("" + goods_num);
                break;
            case R.id.img_cut://减号
                // Minus stops at the minimum: with a minimum of 4, 8 becomes 4 and 4 stays 4.
                if (goods_num > minNum) {
                    goods_num -= minNum;
                }
                tv.setText("" + goods_num);
                break;
            case R.id.txt_myshoppingcar:
                // An empty stored key means no login, so the login screen opens instead of the
                // cart.
                if ("".equals(app.getPreferences().getString("userkey", ""))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else
                    startActivity(new Intent(this, ShoppingCarActivity.class));
                break;
            case R.id.txt_addcollect:  //收藏按钮
                if ("".equals(app.getPreferences().getString("userkey", ""))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Fresh params are built before the thread starts because runnable_addcollect
                    // reads the field.
                    params = new HashMap<>();
                    params.put("key", app.getPreferences().getString("userkey", ""));
                    params.put("goods_id", goods_id);
                    new Thread(runnable_addcollect).start();
                }
                break;
            case R.id.txt_addshoppingcar:  //加入购物车
                if ("".equals(app.getPreferences().getString("userkey", ""))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    params = new HashMap<>();
                    params.put("key", app.getPreferences().getString("userkey", ""));
                    params.put("goods_id", goods_id);
                    // The quantity is read from the label, which the plus, minus and dialog paths
                    // keep equal to goods_num.
                    params.put("quantity", tv.getText().toString());
                    new Thread(runnable_addcar).start();
                }
                break;
            case R.id.txt_goshopping: //立即购买
                if ("".equals(app.getPreferences().getString("userkey", ""))) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Buy-now skips the cart: ifcart "0" and cart_id "id|count", e.g. "100|4", go
                    // to ConfirmOrderActivity.
                    Bundle data = new Bundle();
                    data.putString("ifcart", "0");
                    data.putString("cart_id", goods_id + "|" + goods_num);

                    openActivity(ConfirmOrderActivity.class, data);
                }
                break;
            case R.id.txt_goodsnum:
                // Opens a number dialog; the left button only closes it and the right button
                // checks and applies the entered count.
                final MyDialog changNumDialog = new MyDialog(this);
                changNumDialog.setDialog(MyDialog.CHANG_NUME);
                changNumDialog.setLeftClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changNumDialog.closeDialog();

                    }
                });
                changNumDialog.setRightClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String goodsnum = changNumDialog.getEditTest();
                        if (!goodsnum.equals("")) {
                            // Input whose round-up is above stock is rejected and the count is
                            // unchanged. Otherwise it rounds up to a multiple of the minimum: with
                            // a minimum of 4, 9 becomes 12 and 8 stays 8. Empty input only closes
                            // the dialog.
                            if (((Integer.parseInt(goodsnum) + minNum - 1) / minNum * minNum > Integer.parseInt(goods_storage))) {
                                DisPlay("库存不足！");
                            } else {
                                //数量按最小购买数量向上取整
                                if (Integer.parseInt(goodsnum) % minNum == 0) {
                                    // Two branches give the round-up: with a minimum of 4, 8 gives
                                    // 8/4*4 = 8 and 9 gives (9/4+1)*4 = 12.
                                    goods_num = (Integer.parseInt(goodsnum) / minNum) * minNum;
                                } else {
                                    goods_num = (Integer.parseInt(goodsnum) / minNum + 1) * minNum;
                                }
                                tv.setText("" + goods_num);
                            }
                        }
                        changNumDialog.closeDialog();
                    }
                });
                changNumDialog.showDialog();
                // The field is filled after the dialog is shown, with the current count.
                changNumDialog.setEditText("" + goods_num);

                break;
        }
    }

    /**
     * Favourites the goods in params: a non-null map from PersonControl.AddCollect is sent as
     * TRUE_COLLECT, null as FALSE.
     */
    Runnable runnable_addcollect = new Runnable() {
        @Override
        public void run() {
            HashMap<String, Object> result = PersonControl.AddCollect(params);
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.obj = result;
                msg.what = TRUE_COLLECT;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALSE;
                mHandler.sendMessage(msg);
            }

        }
    };
    /**
     * Adds the goods and quantity in params to the cart: a non-null map from
     * ShoppingCarControl.AddShoppingCar is sent as TRUE_ADDCAR, null as FALSE.
     */
    Runnable runnable_addcar = new Runnable() {
        @Override
        public void run() {
            HashMap<String, Object> result = ShoppingCarControl.AddShoppingCar(params);
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.obj = result;
                msg.what = TRUE_ADDCAR;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALSE;
                mHandler.sendMessage(msg);
            }

        }
    };

}
