/*
 * Fetches a product's detail through Http_Value and flattens the JSON reply into one HashMap of
 * strings, flags, lists and nested maps. On success it reads goods_info under datas for the core
 * fields and three specification objects. It then reads datas itself for spec images, the mansong
 * promotion, the recommended goods and the spec list. Each optional object adds a Boolean under
 * its own key and, only when that flag is true, a companion "_list" entry. On failure the map
 * carries result false, the error text and, when present, the login value.
 */
package me.talredex.jinhuobao.Control;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.talredex.jinhuobao.Tools.Http_Value;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsControl {

    /**
     * The params are sent as the request parameters. The returned map holds a Boolean under
     * "result" in both branches, and callers should check it before reading any other key.
     */
    public static HashMap<String, Object> GetGoodsDetail(HashMap<String, String> params) {

        HashMap<String, Object> rmap;
        HashMap<String, Object> resultmap = new HashMap<String, Object>();
        // The first argument is a label for the request and the last is the relative endpoint
        // path. The reply is read below through its "result", "datas", "error" and "login" keys.
        rmap = Http_Value.GetHttpDatas("获取商品详情", params, "index.php?act=goods&op=goods_detail");

        // Unboxing this cast requires the reply map to contain a Boolean under "result".
        if ((Boolean) rmap.get("result"))
        {
            JSONObject goods_info = null;
            // optJSONObject gives null when goods_info is absent or is not an object. Every goods
            // field below is read from it.
            goods_info = ((JSONObject) rmap.get("datas")).optJSONObject("goods_info");
            String goods_name,goods_price,goods_buy_min_quantity,goods_marketprice,goods_discount,goods_sex;
            String goods_common_name,goods_id,goods_storage,goods_click,goods_salenum,color_id;
            goods_name = goods_info.optString("goods_name");
            // promotion_price is copied only when the key exists, so callers must test containsKey
            // for it. The other fields use optString, which gives "" for a missing key.
            if(goods_info.has("promotion_price")){
                resultmap.put("promotion_price",goods_info.optString("promotion_price"));
            }
            goods_buy_min_quantity = goods_info.optString("goods_buy_min_quantity");
            goods_price = goods_info.optString("goods_price");
            goods_marketprice = goods_info.optString("goods_marketprice");
            color_id = goods_info.optString("color_id");
            goods_storage = goods_info.optString("goods_storage");
            JSONObject spec_name = null;
            spec_name = goods_info.optJSONObject("spec_name");
            // This is a flat key/value object. For example, {"1":"Size"} becomes spec_name_list
            // {"1":"Size"} with spec_name set to true. Values are stored as strings even if the
            // JSON held numbers.
            if (spec_name != null) {
                Iterator<?> itSpecList = spec_name.keys();
                HashMap<String, Object> spec_name_list = new HashMap<String, Object>();
                while (itSpecList.hasNext()) {
                    String keySpecList = itSpecList.next().toString();
                    spec_name_list.put(keySpecList, spec_name.optString(keySpecList));
                }

                resultmap.put("spec_name", true);
                resultmap.put("spec_name_list", spec_name_list);
            }else {
                resultmap.put("spec_name", false);
            }

            JSONObject spec_value = null;
            spec_value = goods_info.optJSONObject("spec_value");
            // spec_value is two levels deep. Each outer key maps to an object whose entries become
            // an inner HashMap, so {"1":{"10":"Red","11":"Blue"}} becomes nested maps with the
            // same keys.
            if (spec_value != null) {
                HashMap<String, Object> spec_value_list = new HashMap<String, Object>();
                Iterator<?> itSpecList = spec_value.keys();

                while (itSpecList.hasNext()) {
                    String keySpecList = itSpecList.next().toString();
                    HashMap<String, Object> mapProject = new HashMap<String, Object>();
                    JSONObject json = spec_value.optJSONObject(keySpecList);
                    // Each outer value must itself be a JSON object, because its keys are iterated
                    // directly.
                    Iterator<?> itList = json.keys();
                    HashMap<String, Object> spec_value_typelist = new HashMap<String, Object>();
                    while (itList.hasNext()) {
                        String keyList = itList.next().toString();
                        spec_value_typelist.put(keyList, json.optString(keyList));
                    }
                    spec_value_list.put(keySpecList,  spec_value_typelist);
                }

                resultmap.put("spec_value", true);
                resultmap.put("spec_value_list", spec_value_list);
                // Writes the built map to the info log under the tag spec_value_list.
                Log.i("spec_value_list",spec_value_list.toString());
            }else {
                resultmap.put("spec_value", false);
            }

            goods_discount  = goods_info.optString("goods_discount");
            goods_sex = goods_info.optString("goods_sex");

            goods_common_name = goods_info.optString("goods_common_name");
            goods_id = goods_info.optString("goods_id");
            goods_click = goods_info.optString("goods_click");
            goods_salenum = goods_info.optString("goods_salenum");

            JSONObject goods_spec = null;
            goods_spec = goods_info.optJSONObject("goods_spec");
            // Flattened the same way as spec_name, into goods_spec_list.
            if (goods_spec != null) {
                Iterator<?> itSpecList = goods_spec.keys();
                HashMap<String, Object> goods_spec_list = new HashMap<String, Object>();
                while (itSpecList.hasNext()) {
                    String keySpecList = itSpecList.next().toString();
                    goods_spec_list.put(keySpecList,goods_spec.optString(keySpecList));
                }

                resultmap.put("goods_spec", true);
                resultmap.put("goods_spec_list", goods_spec_list);
            }else {
                resultmap.put("goods_spec", false);
            }

            JSONObject spec_image = null;
            // From here on, spec_image, mansong_info, goods_commend_list, spec_list, goods_image
            // and fav are read directly from datas, not from goods_info.
            spec_image = ((JSONObject) rmap.get("datas")).optJSONObject("spec_image");
            if (spec_image != null) {
                Iterator<?> itSpecList = spec_image.keys();
                HashMap<String, Object> spec_image_list = new HashMap<String, Object>();
                while (itSpecList.hasNext()) {
                    String keySpecList = itSpecList.next().toString();
                    HashMap<String, Object> mapProject = new HashMap<String, Object>();
                    spec_image_list.put(keySpecList, spec_image.optString(keySpecList));
                }

                resultmap.put("spec_image", true);
                resultmap.put("spec_image_list", spec_image_list);
            }else {
                resultmap.put("spec_image", false);
            }

            JSONObject mansong_info = null;
            mansong_info = ((JSONObject) rmap.get("datas")).optJSONObject("mansong_info");
            // The promotion block is copied field by field into one map, and its rules become a
            // list of maps stored under mslist.
            if (mansong_info != null) {

                HashMap<String,Object> mansong = new HashMap<String, Object>();
                String mansong_id,mansong_name,start_time,end_time,member_id,store_id,member_name,store_name;
                String  state,remark,mansong_state_text,editable;

                mansong_id = mansong_info.optString("mansong_id");
                mansong_name = mansong_info.optString("mansong_name");
                start_time = mansong_info.optString("start_time");
                end_time = mansong_info.optString("end_time");
                member_id = mansong_info.optString("member_id");
                store_id = mansong_info.optString("store_id");
                member_name = mansong_info.optString("member_name");
                store_name = mansong_info.optString("store_name");
                state = mansong_info.optString("state");
                remark = mansong_info.optString("remark");
                mansong_state_text = mansong_info.optString("mansong_state_text");
                editable = mansong_info.optString("editable");


                JSONArray rules = null;
                // The length of rules is read directly, so a mansong_info object must carry a
                // rules array.
                rules = mansong_info.optJSONArray("rules");
                ArrayList<Map<String, Object>>  mslist = new ArrayList<Map<String, Object>>();
                for(int i=0;i<rules.length();i++){
                    HashMap<String,Object> map = new HashMap<String, Object>();
                    JSONObject json = rules.optJSONObject(i);
                    String rule_id,ms_id,price,discount,mansong_goods_name,ms_goods_id,ms_goods_storage;
                    String goods_image,goods_image_url,goods_url;

                    rule_id = json.optString("rule_id");
                    ms_id = json.optString("mansong_id");
                    price = json.optString("price");
                    discount = json.optString("discount");
                    mansong_goods_name = json.optString("mansong_goods_name");
                    ms_goods_id = json.optString("goods_id");
                    goods_image = json.optString("goods_image");
                    goods_image_url = json.optString("goods_image_url");
                    ms_goods_storage = json.optString("goods_storage");
                    goods_url = json.optString("goods_url");

                    // Keys are renamed on copy: mansong_id is stored as ms_id and goods_id as
                    // ms_goods_id, while goods_storage keeps its name.
                    map.put("rule_id",rule_id);
                    map.put("ms_id",ms_id);
                    map.put("price",price);
                    map.put("discount",discount);
                    map.put("mansong_goods_name",mansong_goods_name);
                    map.put("ms_goods_id",ms_goods_id);
                    map.put("goods_image",goods_image);
                    map.put("goods_image_url",goods_image_url);
                    map.put("goods_storage",ms_goods_storage);
                    map.put("goods_url",goods_url);
                    mslist.add(map);

                }

                mansong.put("mansong_id",mansong_id);
                mansong.put("mansong_name",mansong_name);
                mansong.put("start_time",start_time);
                mansong.put("end_time",end_time);
                mansong.put("member_id",member_id);
                mansong.put("store_id",store_id);
                mansong.put("store_name",store_name);
                mansong.put("state",state);
                mansong.put("remark",remark);
                mansong.put("mansong_state_text",mansong_state_text);
                mansong.put("member_name",member_name);
                mansong.put("editable",editable);
                // mslist keeps the array's order, and an empty rules array gives an empty list.
                mansong.put("mslist",mslist);

                resultmap.put("mansong_info",true);
                resultmap.put("mansong_info_list",mansong);
            }else {
                resultmap.put("mansong_info", false);
            }

            JSONArray goods_commend_list = null;
            // This array gets no flag. It is put on every successful call, and its length is read
            // directly, so datas must contain it.
            goods_commend_list = ((JSONObject) rmap.get("datas")).optJSONArray("goods_commend_list");

            ArrayList<Map<String, Object>>  com_good_list = new ArrayList<Map<String, Object>>();
            for(int i=0;i<goods_commend_list.length();i++){
                JSONObject json = null;
                json = goods_commend_list.optJSONObject(i);
                Map<String,Object> map = new HashMap<String, Object>();
                String com_goods_id,com_goods_name,com_goods_price,com_goods_image_url;

                com_goods_id = json.optString("goods_id");
                com_goods_name = json.optString("goods_name");
                com_goods_price = json.optString("goods_price");
                com_goods_image_url = json.optString("goods_image_url");

                // Each recommended item's keys gain a com_ prefix. For example, goods_price is
                // stored as com_goods_price.
                map.put("com_goods_id",com_goods_id);
                map.put("com_goods_name",com_goods_name);
                map.put("com_goods_price",com_goods_price);
                map.put("com_goods_image_url",com_goods_image_url);
                com_good_list.add(map);
            }

            resultmap.put("goods_commend_list",com_good_list);
            JSONObject spec_list = null;
            spec_list = ((JSONObject) rmap.get("datas")).optJSONObject("spec_list");
            // Flattened like spec_name, into spec_list_list.
            if (spec_list != null) {
                Iterator<?> itSpecList = spec_list.keys();
                HashMap<String, Object> spec_list_list = new HashMap<String, Object>();
                while (itSpecList.hasNext()) {
                    String keySpecList = itSpecList.next().toString();
                    spec_list_list.put(keySpecList, spec_list.optString(keySpecList));
                }

                resultmap.put("spec_list", true);
                resultmap.put("spec_list_list", spec_list_list);
            }else {
                resultmap.put("spec_list",false);
            }

            // goods_image and fav are stored as strings, or as "" when absent.
            String goods_image = ((JSONObject) rmap.get("datas")).optString("goods_image");
            resultmap.put("fav",((JSONObject) rmap.get("datas")).optString("fav")); //是否收藏
            resultmap.put("goods_image", goods_image);
            resultmap.put("goods_name", goods_name);
            resultmap.put("goods_price", goods_price);
            resultmap.put("goods_buy_min_quantity", goods_buy_min_quantity);
            resultmap.put("goods_marketprice", goods_marketprice);
            resultmap.put("goods_discount", goods_discount);
            resultmap.put("goods_sex", goods_sex);
            resultmap.put("goods_common_name", goods_common_name);
            resultmap.put("goods_sex",goods_sex);
            resultmap.put("goods_id", goods_id);
            resultmap.put("goods_click", goods_click);
            resultmap.put("goods_salenum",goods_salenum);
            resultmap.put("color_id", color_id);
            resultmap.put("goods_storage", goods_storage);
            resultmap.put("result", true);
            // The success path returns here, so the return at the end is reached only from the
            // failure branch.
            return resultmap;
        }
        else {
            // On failure no product data is copied; only result, login and error are set.
            resultmap.put("result", false);
            if(rmap.containsKey("login")){

                resultmap.put("login", rmap.get("login").toString());
            }
            // error is converted with toString, so the reply must include it whenever result is
            // false.
            resultmap.put("error", rmap.get("error").toString());
        }

        return resultmap;
    }
}
