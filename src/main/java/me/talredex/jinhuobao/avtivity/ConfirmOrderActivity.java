/*
 * Runs an order-confirmation screen: it loads the cart's confirmation data, then recalculates
 * freight for the delivery address, lets the user change the address, invoice and payment mode,
 * and commits the order. Each server call runs on a background thread that reads the shared params
 * map and posts its result to a main-thread Handler. handleMessage updates the screen and the
 * ConfirmOrder model. The initial load can start a freight call, and the commit then sends the
 * hashes and ids those replies stored. On an online-paid commit it hands off to Alipay; otherwise
 * it opens the order list.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ImageLoaderConfig;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.alipay.AlipayUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.entry.data.ConfirmOrder;

public class ConfirmOrderActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

    private CheckBox checkNow, checkAfter;
    private ListViewUtil storeListUtil,goodsListUtil;
    private ListView storeList;
    /**
     * Request arguments for the next background call; each caller builds a new map just before
     * starting its thread, and the runnable reads this field when it runs.
     */
    private HashMap<String, String> params;
    /**
     * Collects server tokens (freight, vat and offpay hashes), ids and user choices over the
     * page's life; the commit reads them all back.
     */
    private ConfirmOrder order;

    /**
     * Message codes for the three replies; FALES is sent when a control call returns null and has
     * no case of its own in handleMessage.
     */
    private final int TRUE = 200, TRUE_CHA = 201,TRUE_COM=202,FALES = 404;
    /**
     * Address id picked in ChooseAddressActivity, held until the freight recalculation succeeds
     * and copies it into the order.
     */
    private String reAddId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        params = new HashMap<String, String>();
        // Created on the main thread, so handleMessage runs on the UI thread and handles messages
        // one at a time in the order they are sent.
        mHandler = new Handler(ConfirmOrderActivity.this);
        order = new ConfirmOrder();
        initview();
        // ifcart and cart_id come from the launching intent and are sent again on commit.
        order.setIfcart(getIntent().getStringExtra("ifcart"));
        order.setCart_id(getIntent().getStringExtra("cart_id"));
        params.put("key", app.getPreferences().getString("userkey", ""));
        params.put("ifcart", order.getIfcart());
        params.put("cart_id", order.getCart_id());

        // The progress dialog shown here is closed by handleMessage, whatever the reply code.
        new Thread(runnable).start();
        showProgressDialog();
    }

    @Override
    protected void initview() {
        storeList = (ListView) findViewById(R.id.listview_store);
        storeListUtil = new ListViewUtil(ConfirmOrderActivity.this, storeList, R.layout.item_order_store, storeListener);

        findViewById(R.id.rela_address).setOnClickListener(this);
        findViewById(R.id.layout_paynow).setOnClickListener(this);
        findViewById(R.id.edit_fapiao).setOnClickListener(this);
        findViewById(R.id.layout_payafter).setOnClickListener(this);
        findViewById(R.id.txt_commit).setOnClickListener(this);
        findViewById(R.id.img_cancel).setOnClickListener(this);
        checkNow = (CheckBox) findViewById(R.id.checkbox_paynow);
        checkAfter = (CheckBox) findViewById(R.id.checkbox_payafter);
    }

    ListViewUtil.OnListViewListener storeListener = new ListViewUtil.OnListViewListener() {
        @Override
        public void onCreateItem(int i, View view, ViewGroup viewGroup) {
            ArrayList<HashMap<String, Object>> listItem = storeListUtil.getListItem();
            view.setTag(listItem.get(i).get("store_id").toString());
            aq.id(view.findViewById(R.id.txt_storename)).text("店铺名称：" + listItem.get(i).get("store_name").toString());
            // A freight of "0" shows a free-shipping label; otherwise freight_cost is shown, which
            // the TRUE_CHA branch overwrites per store before redrawing.
            if (listItem.get(i).get("freight").toString().equals("0")) {
                aq.id(view.findViewById(R.id.txt_freight)).text("运费：免运费");
            } else {
                aq.id(view.findViewById(R.id.txt_freight)).text("运费：¥" + listItem.get(i).get("freight_cost").toString());
            }
            aq.id(view.findViewById(R.id.txt_sum)).text("本店总价：¥" + listItem.get(i).get("store_goods_total").toString());

            ListView goodsList = (ListView) view.findViewById(R.id.listview_goods);
           // Each store row builds its own nested list from that store's goodslist, so the
           // goodsListUtil field ends up holding the most recently built row's list.
           ArrayList<HashMap<String, Object>> goods = (ArrayList<HashMap<String, Object>>) listItem.get(i).get("goodslist");
           goodsListUtil = new ListViewUtil(ConfirmOrderActivity.this, goodsList, R.layout.item_order_goods, goodsListener(goods));
            goodsListUtil.initListView(goods,ListViewUtil.LOCK_HEIGHT,ListViewUtil.IS_INIT);
        }
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    };

    /** The listener of one store row's goods list, reading that store's own goods. */
    ListViewUtil.OnListViewListener goodsListener(final ArrayList<HashMap<String, Object>> listItem) {
        return new ListViewUtil.OnListViewListener() {
            @Override
            public void onCreateItem(int i, View view, ViewGroup viewGroup) {
                // Tags the goods row with its store_id, the same key the store row uses.
                view.setTag(listItem.get(i).get("store_id").toString());
                aq.id(view.findViewById(R.id.txt_goodsname)).text(listItem.get(i).get("goods_name").toString());
                aq.id(view.findViewById(R.id.txt_goodsprice)).text("商品单价（元）：¥" + listItem.get(i).get("goods_price").toString());
                aq.id(view.findViewById(R.id.txt_goodsnum)).text("数量：" + listItem.get(i).get("goods_num").toString());
                ImageView image=(ImageView)view.findViewById(R.id.img_goods);
                // The image loads asynchronously through ImageLoader into this row's ImageView.
                ImageLoader.getInstance().displayImage(listItem.get(i).get("goods_image_url").toString(),image, ImageLoaderConfig.initDisplayOptions(false));
            }
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        };
    }

       /* 获取订单确认页信息*/

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the main thread; a null result becomes a FALES message with no payload.
            HashMap<String, Object> result = OrderControl.GetConfirmOrederInfo(params);
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.what = TRUE;
                msg.obj = result;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALES;
                mHandler.sendMessage(msg);
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TRUE:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                // When the server flag is false, the error text is shown and a Keyresult is posted
                // on EventBus for its subscribers.
                if ((Boolean) result.get("result")) {
                    // Kept in the order because both freight recalculation requests send it back.
                    order.setFreight_hash(result.get("freight_hash").toString());
                    if (result.containsKey("address_info")) {
                        Map<String, Object> addressmap = (Map<String, Object>) result.get("address_info");
                        aq.id(findViewById(R.id.txt_name)).text("收货人：" + addressmap.get("true_name").toString());
                        aq.id(findViewById(R.id.txt_address)).text("收货人地址：" + addressmap.get("area_info").toString() + " " + addressmap.get("address").toString());

                        // Clearing these means the TRUE_CHA branch keeps the name, address and
                        // address id set from address_info instead of applying chooser values.
                        order.setArea_info("");
                        order.setConsignee("");

                        order.setAddressId(addressmap.get("address_id").toString());

                        // The freight thread starts here, but its TRUE_CHA reply is only handled
                        // after this method returns, so the cart list, goods sum and store list
                        // set below already exist by then.
                        params = new HashMap<String, String>();
                        params.put("key", app.getPreferences().getString("userkey", ""));
                        params.put("freight_hash", order.getFreight_hash());
                        params.put("city_id", addressmap.get("city_id").toString());
                        params.put("area_id", addressmap.get("area_id").toString());

                        new Thread(runnable_change).start();
                    }

                    if (result.containsKey("inv_info")) {
                        Map<String, Object> invmap = (Map<String, Object>) result.get("inv_info");
                        // If either the invoice title or the content is empty, the generic content
                        // text is shown; otherwise it shows title and content joined by a space.
                        if("".equals(invmap.get("inv_title").toString())||"".equals(invmap.get("inv_content").toString())){
                            aq.id(findViewById(R.id.edit_fapiao)).text(invmap.get("content").toString());
                        }else{
                            aq.id(findViewById(R.id.edit_fapiao)).text(invmap.get("inv_title").toString()+ " "+invmap.get("inv_content").toString());
                        }
                        order.setInvId(invmap.get("inv_id").toString());
                    }
                    order.setCartlist((ArrayList<HashMap<String, Object>>) result.get("cartlist"));
                    order.setGoods_sum(0.0);
                    // Goods sum is the sum of each store's total minus its discount when present;
                    // for example, totals 100.00 and 50.00 with a discount of 10 on the first give
                    // 140.0.
                    for(int i=0;i<order.getCartlist().size();i++){
                        order.setGoods_sum(order.getGoods_sum()+Double.parseDouble(order.getCartlist().get(i).get("store_goods_total").toString()));
                        if(order.getCartlist().get(i).containsKey("discount")){
                            order.setGoods_sum(order.getGoods_sum()-Double.parseDouble(order.getCartlist().get(i).get("discount").toString()));
                        }
                    }

                    order.setVatHash(result.get("vat_hash").toString());

                    // The store rows are built from the cart list in the same order; the TRUE_CHA
                    // loop walks this list's size and indexes the cart list with it.
                    storeListUtil.initListView(order.getCartlist(),ListViewUtil.LOCK_HEIGHT,ListViewUtil.IS_INIT);
                    LinearLayout ll_paywhenreceive = (LinearLayout) findViewById(R.id.layout_payafter);
                    // ifshow_offpay is parsed as text, so any value other than "true" disables the
                    // pay-on-delivery row, and a disabled view does not deliver clicks, so offline
                    // cannot be chosen.
                    if (!Boolean.parseBoolean(result.get("ifshow_offpay").toString())) {
                        ll_paywhenreceive.setEnabled(false);
                    } else {
                        ll_paywhenreceive.setEnabled(true);
                    }
                } else {
                    DisPlay(result.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(result, ConfirmOrderActivity.this));
                }
                break;
            case TRUE_CHA:
                HashMap<String, Object> result_cha = (HashMap<String, Object>) msg.obj;
                if ((Boolean) result_cha.get("result")) {
                    // The chosen address is applied only after onActivityResult has filled both
                    // fields and the server accepted it; the chosen id is then copied from
                    // reAddId.
                    if (order.getArea_info()!=""&&order.getConsignee()!=""){
                        aq.id(findViewById(R.id.txt_name)).text("收货人：" + order.getConsignee());
                        aq.id(findViewById(R.id.txt_address)).text("收货人地址：" + order.getArea_info());
                        order.setAddressId(reAddId);
                    }
                    // Stored for the commit request.
                    order.setOffpayHash(result_cha.get("offpay_hash").toString());
                    HashMap<String, Object> map = (HashMap<String, Object>) result_cha.get("content");
                    order.setFreight_sum(0.00);
                    // content maps store_id to that store's freight; for example, stores A with 8
                    // and B with 0 give a freight sum of 8.0, and with goods of 140.0 the label
                    // reads 148.00.
                    for (int i = 0; i < storeListUtil.getListItem().size(); i++) {
                        order.getCartlist().get(i).put("freight_cost", map.get(order.getCartlist().get(i).get("store_id").toString()).toString());
                        order.setFreight_sum(order.getFreight_sum()+Double.parseDouble(map.get(order.getCartlist().get(i).get("store_id").toString()).toString()));
                    }
                    aq.id(findViewById(R.id.txt_allcost)).text("订单总金额：¥"+String.format("%.2f", order.getGoods_sum()+order.getFreight_sum()));
                    storeListUtil.getAdapter().notifyDataSetChanged();
                } else {
                    DisPlay(result_cha.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(result_cha, ConfirmOrderActivity.this));
                }

                break;
            case TRUE_COM:
                HashMap<String, Object> result_com = (HashMap<String, Object>) msg.obj;
                if ((Boolean) result_com.get("result")) {
                    // For online payment, pay_sn is split on double quotes and the fourth segment
                    // is passed to Alipay with the user key; otherwise the order list opens and
                    // this page closes.
                    if ("online".equals(order.getPayName())) {
                        AlipayUtil alipayUtil = new AlipayUtil(ConfirmOrderActivity.this,true);
                        String[] pay_sns = result_com.get("pay_sn").toString().split("\"");
                        alipayUtil.pay(app.getPreferences().getString("userkey",""), pay_sns[3]);
                    } else {
                        openActivity(MyOrderListActivity.class);
                        finish();
                    }
                } else {
                    DisPlay(result_com.get("error").toString());
                    EventBus.getDefault().post(new Keyresult(result_com, ConfirmOrderActivity.this));
                }
                break;
        }
        // Runs for every message code, including FALES, so a failed call still dismisses the
        // dialog.
        closeProgressDialog();
        // Returning false lets the Handler's own handleMessage also run.
        return false;
    }

    /* 切换了地址之后获取确认页信息*/
    Runnable runnable_change = new Runnable() {
        @Override
        public void run() {
            // Uses the params map built by the caller: key, freight_hash, city_id and area_id.
            HashMap<String, Object> result = OrderControl.ChangeAddress(params);
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.what = TRUE_CHA;
                msg.obj = result;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALES;
                mHandler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 comes back from the address chooser; data is read without a null check
        // here.
        if (resultCode == 1) {
            showProgressDialog();
            // With an update extra, the whole page reloads from the launching intent's cart ids;
            // otherwise freight is recalculated for the chosen address, whose labels change only
            // once TRUE_CHA succeeds.
            if(data.hasExtra("update")){
                params = new HashMap<String, String>();
                params.put("key", app.getPreferences().getString("userkey", ""));
                params.put("ifcart", getIntent().getStringExtra("ifcart"));
                params.put("cart_id", getIntent().getStringExtra("cart_id"));
                new Thread(runnable).start();
            }else{
                reAddId=data.getStringExtra("address_id");
                order.setArea_info(data.getStringExtra("area_info") + " " + data.getStringExtra("address"));
                order.setConsignee(data.getStringExtra("name"));

                params = new HashMap<String, String>();
                params.put("key", app.getPreferences().getString("userkey", ""));
                params.put("freight_hash", order.getFreight_hash());
                params.put("city_id", data.getStringExtra("city_id"));
                params.put("area_id", data.getStringExtra("area_id"));
                new Thread(runnable_change).start();
            }

        }
        // Result code 2 comes from the invoice screen: the new inv_id is stored and the label
        // shows the title and content joined by a space.
        if (resultCode == 2) {
            order.setInvId(data.getStringExtra("inv_id"));
            aq.id(findViewById(R.id.edit_fapiao)).text(data.getStringExtra("inv_title") + " " + data.getStringExtra("inv_content"));
        }
    }

    /* 提交生成订单*/
    Runnable runnable_com = new Runnable() {
        @Override
        public void run() {
            // Commit request; TRUE_COM decides between Alipay and the order list.
            HashMap<String, Object> result = OrderControl.CommitOrder(params);
            Message msg = mHandler.obtainMessage();
            if (result != null) {
                msg.what = TRUE_COM;
                msg.obj = result;
                mHandler.sendMessage(msg);
            } else {
                msg.what = FALES;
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
            case R.id.rela_address:
                // Request code 1 pairs with the resultCode 1 handling in onActivityResult.
                startActivityForResult(new Intent(ConfirmOrderActivity.this, ChooseAddressActivity.class), 1);
                break;
            case R.id.layout_paynow:
                // The two payment rows act as a radio pair; tapping the row already checked
                // changes nothing.
                if (!checkNow.isChecked()) {
                    checkNow.setChecked(true);
                    checkAfter.setChecked(false);
                    order.setPayName("online");
                }
                break;
            case R.id.layout_payafter:
                if (!checkAfter.isChecked()) {
                    checkAfter.setChecked(true);
                    checkNow.setChecked(false);
                    order.setPayName("offline");
                }
                break;
            case R.id.edit_fapiao:
                // Passes the current invoice id so the invoice screen can start from it.
                startActivityForResult(new Intent(ConfirmOrderActivity.this, InvoiceActivity.class).putExtra("inv_id",order.getInvId()),2);
                break;
            case R.id.txt_commit:
                showProgressDialog();
                // Rebuilds params from the order's stored fields; voucher is always sent empty and
                // pd_pay as "0".
                params = new HashMap<String, String>();
                params.put("key", app.getPreferences().getString("userkey", ""));
                params.put("ifcart", order.getIfcart());
                params.put("cart_id", order.getCart_id());
                params.put("address_id", order.getAddress_id());
                params.put("vat_hash", order.getVatHash());
                params.put("offpay_hash", order.getOffpayHash());
                params.put("pay_name", order.getPayName());
                params.put("invoice_id", order.getInvId());
                params.put("voucher", "");
                params.put("pd_pay", "0");
                new Thread(runnable_com ).start();
                break;
        }

    }

}
