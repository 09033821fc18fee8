/*
 * Wraps the member buying, invoice and order endpoints of a server, and turns each reply into a
 * flat HashMap of strings, lists and nested maps. Every method takes the request parameters and
 * passes them, with a label and a relative endpoint path, to Http_Value.GetHttpDatas or
 * GetHttpDatas1. It then reads the result, datas, login, error and hasmore entries of the returned
 * map. On success the needed fields of datas are copied out under the server's own key names, and
 * result is set to true. On failure each method returns result false with the error text, plus the
 * login value when the reply carried one; no state is kept between calls.
 */
package me.talredex.jinhuobao.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.talredex.jinhuobao.Tools.Http_Value;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods, so callers use it without creating an instance.
 */
public class OrderControl {

    /**
     * Loads the confirm-order data for buy step 1 and reshapes it. store_cart_list becomes
     * cartlist: one map per store with its totals, rule-list text, freight and a goodslist of
     * per-item maps. freight_hash, vat_hash, ifshow_offpay and available_predeposit are copied as
     * strings. address_info and inv_info are added only when the reply holds something other than
     * an empty array. Values are copied with optString, so a missing field becomes an empty
     * string.
     */
    public static HashMap<String,Object> GetConfirmOrederInfo(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("获取确认订单",params,"index.php?act=member_buy&op=buy_step1");
        // The cast unboxes result, so every reply map from Http_Value must carry a Boolean there;
        // a missing entry would throw instead of reaching the else branch.
        if((Boolean)rmap.get("result")){
            JSONObject cartJson = ((JSONObject)rmap.get("datas")).optJSONObject("store_cart_list");
            ArrayList<HashMap<String, Object>> cartlist = new ArrayList<>();
            // Each key of store_cart_list is used only to fetch the nested store object, so
            // cartlist order follows the iterator's order, not any field value.
            Iterator<String> cartkey = cartJson.keys();
            while(cartkey.hasNext()){
                JSONObject storeJson = cartJson.optJSONObject(cartkey.next());
                HashMap<String,Object> storemap = new HashMap<>();
                storemap.put("store_goods_total", storeJson.optString("store_goods_total"));
                storemap.put("store_mansong_rule_list", storeJson.optString("store_mansong_rule_list"));
                storemap.put("freight", storeJson.optString("freight"));
                storemap.put("store_name", storeJson.optString("store_name"));
                // freight_cost starts as the text "0" for every store, and nothing in this method
                // changes it.
                storemap.put("freight_cost","0");
                // optString renders a JSON null as the text "null", so discount is read only when
                // the rule list is something else; a store whose rule list is null gets no
                // discount key at all.
                if(!"null".equals(storeJson.optString("store_mansong_rule_list"))){
                    storemap.put("discount", storeJson.optJSONObject("store_mansong_rule_list").optString("discount"));
                }
                // Holds the store id taken from the first goods row that supplies one, and stays
                // the empty string when goods_list has no rows.
                String store_id = "";
                JSONArray goodsArr = storeJson.optJSONArray("goods_list");
                ArrayList<Map<String, Object>> goodslist = new ArrayList<>();
                for(int i =0;i<goodsArr.length();i++){
                    Map<String, Object> goodsmap = new HashMap<>();
                    JSONObject goodsJon = goodsArr.optJSONObject(i);
                    // The == test compares references. It is true while store_id still refers to
                    // the initial empty literal, so once a row supplies a non-empty store id, the
                    // later rows leave it unchanged.
                    if(store_id == ""){
                        store_id = goodsJon.optString("store_id");
                    }
                    goodsmap.put("goods_num",goodsJon.optString("goods_num"));
                    goodsmap.put("goods_id",goodsJon.optString("goods_id"));
                    goodsmap.put("store_id",goodsJon.optString("store_id"));
                    goodsmap.put("goods_commonid",goodsJon.optString("goods_commonid"));
                    goodsmap.put("gc_id",goodsJon.optString("gc_id"));
                    goodsmap.put("goods_name",goodsJon.optString("goods_name"));
                    goodsmap.put("goods_price",goodsJon.optString("goods_price"));
                    goodsmap.put("store_name",goodsJon.optString("store_name"));
                    goodsmap.put("goods_image",goodsJon.optString("goods_image"));
                    goodsmap.put("transport_id",goodsJon.optString("transport_id"));
                    goodsmap.put("goods_freight",goodsJon.optString("goods_freight"));
                    goodsmap.put("goods_vat",goodsJon.optString("goods_vat"));
                    goodsmap.put("goods_storage",goodsJon.optString("goods_storage"));
                    goodsmap.put("state",goodsJon.optString("state"));
                    goodsmap.put("storage_state",goodsJon.optString("storage_state"));
                    goodsmap.put("cart_id",goodsJon.optString("cart_id"));
                    goodsmap.put("bl_id",goodsJon.optString("bl_id"));

                    goodsmap.put("goods_total",goodsJon.optString("goods_total"));
                    goodsmap.put("goods_image_url", goodsJon.optString("goods_image_url"));
                    // Writes the current row's store id into the store map on every pass, but the
                    // put after the loop overwrites it, so this value never survives.
                    storemap.put("store_id", goodsJon.optString("store_id"));
                    goodslist.add(goodsmap);
                }
                // Runs after the loop and decides the store map's store_id. For example, with rows
                // whose store ids are 7 then 9, the loop leaves 9 in place and this put replaces
                // it with 7. With no rows it stores the empty string.
                storemap.put("store_id", store_id);
                storemap.put("goodslist",goodslist);
                cartlist.add(storemap);
            }
            resultmap.put("cartlist", cartlist);//store_cart_list
            resultmap.put("freight_hash",((JSONObject)rmap.get("datas")).optString("freight_hash"));
            // An empty JSON array prints as "[]", so address_info is skipped when the reply
            // carries an empty array there. Any other value is read as an object and flattened
            // into a map of nine string fields.
            if(!((JSONObject)rmap.get("datas")).opt("address_info").toString().equals("[]")) {
                JSONObject addressJson = ((JSONObject) rmap.get("datas")).optJSONObject("address_info");
                Map<String,Object> addressmap = new HashMap<>();
                addressmap.put("address_id",addressJson.optString("address_id"));
                addressmap.put("member_id",addressJson.optString("member_id"));
                addressmap.put("true_name",addressJson.optString("true_name"));
                addressmap.put("area_info",addressJson.optString("area_info"));
                addressmap.put("city_id",addressJson.optString("city_id"));
                addressmap.put("area_id",addressJson.optString("area_id"));
                addressmap.put("address",addressJson.optString("address"));
                addressmap.put("mob_phone",addressJson.optString("mob_phone"));
                addressmap.put("is_default",addressJson.optString("is_default"));
                resultmap.put("address_info", addressmap);
            }
            resultmap.put("ifshow_offpay", ((JSONObject) rmap.get("datas")).optString("ifshow_offpay"));
            resultmap.put("vat_hash", ((JSONObject) rmap.get("datas")).optString("vat_hash"));
            resultmap.put("available_predeposit", ((JSONObject) rmap.get("datas")).optString("available_predeposit"));
            // Follows the same empty-array rule as the address: inv_info appears in the result
            // only when the reply holds an invoice object, which is flattened into eight string
            // fields.
            if(!((JSONObject) rmap.get("datas")).opt("inv_info").toString().equals("[]")) {
                JSONObject invJson = ((JSONObject) rmap.get("datas")).optJSONObject("inv_info");
                Map<String,Object> invmap = new HashMap<>();
                invmap.put("inv_id",invJson.optString("inv_id"));
                invmap.put("member_id",invJson.optString("member_id"));
                invmap.put("inv_state",invJson.optString("inv_state"));
                invmap.put("inv_title",invJson.optString("inv_title"));
                invmap.put("inv_content",invJson.optString("inv_content"));
                invmap.put("inv_company",invJson.optString("inv_company"));
                invmap.put("inv_code",invJson.optString("inv_code"));
                invmap.put("content",invJson.optString("content"));
                resultmap.put("inv_info", invmap);
            }
            // Success is flagged only after all the cart, address and invoice data above has been
            // copied.
            resultmap.put("result",true);
        }else {
            resultmap.put("result", false);
            // login is copied as text only when Http_Value supplied it. error, by contrast, must
            // be present, because toString is called on it directly; every method below follows
            // the same rule.
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }
        return  resultmap;
    }
    /**
     * Sends the chosen address in params to change_address. It returns state, allow_offpay and
     * offpay_hash as strings, plus content: a map holding every key of the reply's content object.
     */
    public static HashMap<String,Object> ChangeAddress(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("更换收货地址",params,"index.php?act=member_buy&op=change_address");
        if((Boolean)rmap.get("result")) {
            JSONObject json = (JSONObject) rmap.get("datas");
            JSONObject content = json.optJSONObject("content");
            // names() lists the keys of content, so each one can be copied without knowing them in
            // advance. Every value is stored through optString, so a nested object or array is
            // kept as its JSON text.
            JSONArray keys = content.names();
            Map<String,Object> map = new HashMap<>();
            for(int i=0;i<keys.length();i++){
                keys.optString(i);
                map.put(keys.optString(i),content.optString(keys.optString(i)));
            }
            resultmap.put("result", true);
            resultmap.put("state",json.optString("state"));
            resultmap.put("content",map);
            resultmap.put("allow_offpay",json.optString("allow_offpay"));
            resultmap.put("offpay_hash",json.optString("offpay_hash"));

        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;
    }
    /**
     * Fetches the member's invoice list, keeping only inv_id, inv_title and inv_content for each
     * row.
     */
    public static HashMap<String,Object> GetInvoiceList(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        // Created before the request, but filled and placed in the result only on the success
        // branch.
        ArrayList<HashMap<String,Object>> arrayList = new ArrayList<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("发票列表",params,"index.php?act=member_invoice&op=invoice_list");
        if((Boolean)rmap.get("result")) {
            JSONArray jsonArray = ((JSONObject) rmap.get("datas")).optJSONArray("invoice_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                HashMap<String, Object> map = new HashMap<>();
                map.put("inv_id", json.optString("inv_id"));
                map.put("inv_title", json.optString("inv_title"));
                map.put("inv_content", json.optString("inv_content"));
                // Every row starts with select set to the string "false", not a Boolean, so any
                // code reading it must compare text.
                map.put("select","false");
                arrayList.add(map);
            }

            resultmap.put("result", true);
            resultmap.put("invoice_list", arrayList);
        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;
    }
    /**
     * Returns data, a list of the invoice content options as strings, in the order the reply's
     * array lists them.
     */
    public static HashMap<String,Object> GetInvoiceContentList(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("发票内容",params,"index.php?act=member_invoice&op=invoice_content_list");
        if((Boolean)rmap.get("result")) {
            JSONArray jsonArray = ((JSONObject) rmap.get("datas")).optJSONArray("invoice_content_list");
            List<String> data = new ArrayList<>();
            for(int i =0;i<jsonArray.length();i++){
                // opt(i).toString() turns each element into text whatever its JSON type; a JSON
                // null element becomes "null".
                data.add(jsonArray.opt(i).toString());
            }
            resultmap.put("result", true);
            resultmap.put("data",data);
        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;

    }

    /**
     * Creates an invoice from params and returns the new inv_id from datas as a string.
     */
    public static HashMap<String,Object> AddInvoice(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("添加发票",params,"index.php?act=member_invoice&op=invoice_add");
        if((Boolean)rmap.get("result")) {
            JSONObject json = (JSONObject)rmap.get("datas");
            resultmap.put("result",true);
            resultmap.put("inv_id",json.optString("inv_id"));

        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;

    }
    /**
     * Deletes an invoice through GetHttpDatas1 rather than GetHttpDatas; no data is read, only the
     * outcome flag.
     */
    public static HashMap<String,Object> DelInvoice(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("删除发票",params,"index.php?act=member_invoice&op=invoice_del");
        if((Boolean)rmap.get("result")) {
            resultmap.put("result",true);
        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;

    }
    /**
     * Submits the order for buy step 2 and returns pay_sn, read as a string from datas.
     */
    public static HashMap<String,Object> CommitOrder(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("生成待付款订单",params,"index.php?act=member_buy&op=buy_step2");
        if((Boolean)rmap.get("result")) {
            JSONObject json = (JSONObject)rmap.get("datas");
            json.optJSONArray("pay_sn");
            resultmap.put("result",true);
            resultmap.put("pay_sn",json.optString("pay_sn"));

        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;

    }

    /**
     * Loads one page of order groups. Each list entry carries pay_sn, add_time, order_list as JSON
     * text, and the whole group object under json, so callers can read fields not copied here.
     */
    public static HashMap<String,Object> MyOrderList(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();
        // curpage is read from params and appended to the path. If params lacks it, string
        // concatenation appends the text "null".
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("获取订单列表",params,"index.php?act=member_order&op=order_list&curpage="+params.get("curpage"));

        if((Boolean)rmap.get("result")){
            // getJSONArray, unlike the opt methods, throws when order_group_list is missing or is
            // not an array. The catch turns that into result false with a fixed error message
            // instead of an exception reaching the caller.
            try {
                JSONArray jsonArray = ((JSONObject)rmap.get("datas")).getJSONArray("order_group_list");
                for (int i =0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    String pay_sn = jsonObject.optString("pay_sn");
                    String add_time = jsonObject.optString("add_time");
                    String order_list = jsonObject.optString("order_list");
                    HashMap<String,Object> map=new HashMap<>();
                    map.put("pay_sn", pay_sn);
                    map.put("add_time", add_time);
                    map.put("order_list",order_list);
                    map.put("json",jsonObject);//整体的数据
                    listItem.add(map);
                }
                resultmap.put("result", true);
                // hasmore is taken from the reply map itself, not from datas, and passed through
                // as whatever object Http_Value put there.
                resultmap.put("hasmore",rmap.get("hasmore"));
                resultmap.put("arraylist",listItem);
            }catch (Exception e){
                resultmap.put("result", false);
                resultmap.put("error","服务器返回异常");
            }
        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }

        return resultmap;
    }

    /**
     * Returns the order counts per state from state_info, each as a string: pay, send, rece, done
     * and cancel.
     */
    public static HashMap<String,Object> GetOrderCount(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String, Object> rmap = Http_Value.GetHttpDatas("订单数量",params,"index.php?act=member_order&op=order_count");
        if((Boolean)rmap.get("result")){
            // optJSONObject yields the state_info object, and the five counts are read from it
            // without a presence check, so the reply must contain it.
            JSONObject json = ((JSONObject)rmap.get("datas")).optJSONObject("state_info");
            resultmap.put("result", true);
            resultmap.put("pay",json.optString("pay"));
            resultmap.put("send",json.optString("send"));
            resultmap.put("rece",json.optString("rece"));
            resultmap.put("done",json.optString("done"));
            resultmap.put("cancel",json.optString("cancel"));
        }else {
            resultmap.put("result", false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }
        return resultmap;
    }
    /**
     * Cancels an order through GetHttpDatas1; the success branch carries only result true.
     */
    public static HashMap<String,Object> CancelOrder(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String,Object> rmap = Http_Value.GetHttpDatas1("取消订单",params,"index.php?act=member_order&op=order_cancel");
        if((Boolean)rmap.get("result")){
            resultmap.put("result",true);
        }else {
            resultmap.put("result",false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }
        return resultmap;
    }


    /**
     * Flattens one order's details into the top level of the result. Most fields come from
     * order_info, the receiver name from its extend_order_common, and phone and address from
     * reciver_info one level deeper. Each level is fetched with optJSONObject and used at once, so
     * all three objects must be present in the reply.
     */
    public static HashMap<String,Object> GetOrderDetail(HashMap<String,String> params){
        final HashMap<String, Object> resultmap = new HashMap<>();
        HashMap<String,Object> rmap = Http_Value.GetHttpDatas("订单详情",params,"index.php?act=member_order&op=show_order");
        if((Boolean)rmap.get("result")){
            JSONObject json = (JSONObject) rmap.get("datas");
            JSONObject order_info = json.optJSONObject("order_info");
            String order_id = order_info.optString("order_id");
            String order_sn = order_info.optString("order_sn");
            String pay_sn = order_info.optString("pay_sn");
            String store_id = order_info.optString("store_id");
            String store_name = order_info.optString("store_name");
            String add_time = order_info.optString("add_time");
            String goods_amount = order_info.optString("goods_amount");
            String order_amount = order_info.optString("order_amount");
            String shipping_fee = order_info.optString("shipping_fee");
            String state_desc = order_info.optString("state_desc");
            JSONObject extend_order_common = order_info.optJSONObject("extend_order_common");
            String reciver_name = extend_order_common.optString("reciver_name");
            JSONObject reciver_info = extend_order_common.optJSONObject("reciver_info");
            String reciver_phone = reciver_info.optString("phone");
            String reciver_address = reciver_info.optString("address");
            // The receiver's phone and address are renamed to reciver_phone and reciver_address
            // here, so callers do not see the nested shape.
            resultmap.put("result",true);
            resultmap.put("order_id",order_id);
            resultmap.put("order_sn",order_sn);
            resultmap.put("pay_sn",pay_sn);
            resultmap.put("store_id",store_id);
            resultmap.put("store_name",store_name);
            resultmap.put("add_time",add_time);
            resultmap.put("goods_amount",goods_amount);
            resultmap.put("order_amount",order_amount);
            resultmap.put("shipping_fee",shipping_fee);
            resultmap.put("state_desc",state_desc);
            resultmap.put("reciver_name",reciver_name);
            resultmap.put("reciver_phone",reciver_phone);
            resultmap.put("reciver_address",reciver_address);
        }else {
            resultmap.put("result",false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }
        return resultmap;
    }
    /**
     * Confirms receipt of an order through GetHttpDatas1 and on success returns only result true.
     * Its parameter is any Map, while the other methods take a HashMap.
     */
    public static HashMap<String,Object> OrderReceive(Map<String,String> params){
        HashMap<String,Object> resultmap = new HashMap<String, Object>();
        HashMap<String,Object> rmap = Http_Value.GetHttpDatas1("确认收货", params, "index.php?act=member_order&op=order_receive");
        // The (boolean) cast unboxes in one step, so a missing result entry throws here just as in
        // the other methods.
        if((boolean)rmap.get("result")) {
            try{
                resultmap.put("result", true);

            }catch (Exception e){
                resultmap.put("result", false);
                resultmap.put("error", "服务器返回异常");
            }
        }else {
            resultmap.put("result",false);
            if(rmap.containsKey("login")){
                resultmap.put("login",rmap.get("login").toString());
            }
            resultmap.put("error",rmap.get("error").toString());
        }
        return resultmap;
    }

}
