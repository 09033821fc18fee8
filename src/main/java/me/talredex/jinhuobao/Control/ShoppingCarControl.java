/*
 * Wraps the shopping-cart server calls made through Http_Value and turns each raw reply map into a
 * plain result map for the caller. Every method reads the Boolean under "result" from the reply
 * and copies it. On failure it also copies "error", and copies "login" as a string only when the
 * reply has it, so callers can test for its presence. Adding and deleting only report success,
 * while the list and quantity methods also unpack the JSON "datas" object into strings and maps.
 * All methods are static and block on the HTTP call, so they belong on a worker thread.
 */
package me.talredex.jinhuobao.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.Tools.Http_Value;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCarControl {

	/**
	 * 添加购物车
	 */
	public static HashMap<String,Object> AddShoppingCar(HashMap<String,String> params){
		HashMap<String,Object> resultmap=new HashMap<String, Object>();
		// Add and delete go through GetHttpDatas1, while list and quantity go through
		// GetHttpDatas; the reply must hold a Boolean under "result", because the cast below has
		// no fallback.
		HashMap<String,Object> rmap=Http_Value.GetHttpDatas1("购物车添加", params, "index.php?act=member_cart&op=cart_add");
		if ((Boolean)rmap.get("result")) {
			resultmap.put("result", true);
		}else {
			resultmap.put("result", false);
			// "login" is put only when present, so a caller can use containsKey to tell this
			// failure apart from one that carries only an error.
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * 获取购物车列表
	 */
	public static HashMap<String,Object> GetShoppingCarList(HashMap<String,String> params){
		HashMap<String,Object> resultmap=new HashMap<String, Object>();
		HashMap<String, Object> rmap=Http_Value.GetHttpDatas("获取购物车列表", params, "index.php?act=member_cart&op=cart_list");
		ArrayList<Map<String, Object>> arrayList=new ArrayList<Map<String,Object>>();
		if ((Boolean)rmap.get("result")) {
			// Each cart_list element becomes a map of strings; optString yields an empty string
			// for any field the server omits, so every key is always present in each row.
			JSONArray jsonArray=((JSONObject)rmap.get("datas")).optJSONArray("cart_list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json=jsonArray.optJSONObject(i);
				Map<String, Object> map=new HashMap<String, Object>();
				String cart_id=json.optString("cart_id");
				String buyer_id=json.optString("buyer_id");
				String store_id=json.optString("store_id");
				String store_name=json.optString("store_name");
				String goods_id=json.optString("goods_id");
				String goods_name=json.optString("goods_name");
				String goods_price=json.optString("goods_price");
				String goods_num=json.optString("goods_num");
				String goods_image=json.optString("goods_image");
				String bl_id=json.optString("bl_id");
				String goods_image_url=json.optString("goods_image_url");
				String goods_sum=json.optString("goods_sum");
				String goods_buy_min_quantity=json.optString("goods_buy_min_quantity");
				map.put("cart_id", cart_id);
				map.put("buyer_id", buyer_id);
				map.put("store_name", store_name);
				map.put("store_id", store_id);
				map.put("goods_id", goods_id);
				map.put("goods_name", goods_name);
				map.put("goods_price", goods_price);
				map.put("goods_num", goods_num);
				map.put("goods_image", goods_image);
				map.put("bl_id", bl_id);
				map.put("goods_image_url", goods_image_url);
				map.put("goods_sum", goods_sum);
				map.put("goods_buy_min_quantity", goods_buy_min_quantity);
				// Every row starts unselected; "select" is the only non-string value and is left
				// for the screen that shows the list to toggle.
				map.put("select", false);
				arrayList.add(map);
			}
			resultmap.put("cart_list", arrayList);
			// The cart total is passed on as the server's string, with no parsing, and is empty if
			// "sum" is absent.
			resultmap.put("sum", ((JSONObject)rmap.get("datas")).optString("sum"));
			resultmap.put("result", true);
		}else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}


	/**
	 * 修改购物车数量
	 */
	public static HashMap<String,Object> UpdateShoppingCar(HashMap<String,String> params){
		HashMap<String,Object> resultmap=new HashMap<String, Object>();
		HashMap<String,Object> rmap=Http_Value.GetHttpDatas("修改购物车数量", params, "index.php?act=member_cart&op=cart_edit_quantity");
		if ((Boolean)rmap.get("result")) {
			JSONObject json=(JSONObject) rmap.get("datas");
			// Both the new line total and the accepted quantity come back as strings from "datas",
			// so the caller can show what the server settled on.
			resultmap.put("total_price", json.optString("total_price"));
			resultmap.put("quantity", json.optString("quantity"));
			resultmap.put("result", true);
		}else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}

		return resultmap;
	}

	/**
	 * 删除购物车
	 */
	public static HashMap<String,Object> DeteleShoppingCar(HashMap<String,String> params){
		HashMap<String,Object> resultmap=new HashMap<String, Object>();
		// Like adding, deletion reports only success or the server's error and does not return the
		// cart again.
		HashMap<String, Object> rmap=Http_Value.GetHttpDatas1("删除购物车", params, "index.php?act=member_cart&op=cart_del");
		if ((Boolean)rmap.get("result")) {
			resultmap.put("result", true);
		}else{
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}
}
