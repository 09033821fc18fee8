/*
 * Four static fetchers for the promotion and article endpoints. Each one passes a label, the
 * caller's params and an index.php path to Http_Value.GetHttpDatas, then reads the Boolean
 * "result" it returns. On success it reshapes the JSONObject under "datas" into plain maps. The
 * three list methods walk datas.list and copy a fixed set of fields per item, while
 * GetArticleDetail lifts the fields of datas itself into the result map. Nothing is shared between
 * calls, and ArticleDetailActivity runs GetArticleDetail on a worker thread and hands the map to
 * its handler.
 */
package me.talredex.jinhuobao.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.Tools.Http_Value;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetchers for promotion and article data. List methods return "list" (one map of String values
 * per item), "page" and "result". On failure they return "result" false with the raw "error"
 * object and no "login" key.
 */
public class RebatesControl {

	/**
	 * Fetches items from op=xianshi. Each item map has 14 keys named as the JSON fields, among
	 * them goods_price next to xianshi_price and xianshi_discount, all kept as the server's text.
	 */
	public static HashMap<String, Object> GetXianshiList(
			HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		// rmap must hold a Boolean under "result", because the cast and unboxing below throw if it
		// holds null or another type. A true result must also come with a JSONObject under
		// "datas".
		HashMap<String, Object> rmap = Http_Value
				.GetHttpDatas("限时折扣", params, "index.php?act=promotion&op=xianshi");

		// Created before the branch but put into resultmap only on success, so a failed call
		// carries no "list" key.
		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		// Nothing here is wrapped in try. Parse problems in "datas" reach the caller as
		// exceptions.
		if ((Boolean) rmap.get("result")) {
			JSONArray jsonArray = ((JSONObject) rmap.get("datas"))
					.optJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				// Every field is copied with optString, so a missing field becomes "" and numeric
				// values arrive as text.
				String xianshi_goods_id = json.optString("xianshi_goods_id");
				String xianshi_id = json.optString("xianshi_id");
				String xianshi_name = json.optString("xianshi_name");
				String xianshi_title = json.optString("xianshi_title");
				String xianshi_explain = json.optString("xianshi_explain");
				String goods_id = json.optString("goods_id");
				String store_id = json.optString("store_id");
				String goods_name = json.optString("goods_name");
				String goods_price = json.optString("goods_price");
				String xianshi_price = json.optString("xianshi_price");
				String start_time = json.optString("start_time");
				String end_time = json.optString("end_time");
				String image_url = json.optString("image_url");
				String xianshi_discount = json.optString("xianshi_discount");

				// The map keys repeat the JSON names exactly, so callers read, for example,
				// map.get("xianshi_price") with the server's field name.
				map.put("xianshi_goods_id", xianshi_goods_id);
				map.put("xianshi_id", xianshi_id);
				map.put("xianshi_title", xianshi_title);
				map.put("xianshi_name", xianshi_name);
				map.put("xianshi_explain", xianshi_explain);
				map.put("goods_id", goods_id);
				map.put("store_id", store_id);
				map.put("goods_name", goods_name);
				map.put("goods_price", goods_price);
				map.put("xianshi_price", xianshi_price);
				map.put("start_time", start_time);
				map.put("end_time", end_time);
				map.put("image_url", image_url);
				map.put("xianshi_discount", xianshi_discount);

				// Items keep the server's order. An empty "list" array still yields an empty
				// ArrayList under "list", not a missing key.
				arrayList.add(map);
			}
			resultmap.put("list", arrayList);
			// "page" is passed through as the server's string, or "" when absent. Paging decisions
			// are left to the caller.
			resultmap.put("page",
					((JSONObject) rmap.get("datas")).optString("page"));
			// On success there is no "error" key, so callers branch on "result" before reading
			// either one.
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error"));
		}

		return resultmap;

	}

	/**
	 * Fetches items from op=mansong. The result has the same shape as GetXianshiList, with 12 keys
	 * per item; mansong_state_text is copied as the server words it, not derived here.
	 */
	public static HashMap<String, Object> GetMansongList(
			HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value
				.GetHttpDatas("满就送", params, "index.php?act=promotion&op=mansong");

		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		if ((Boolean) rmap.get("result")) {
			JSONArray jsonArray = ((JSONObject) rmap.get("datas"))
					.optJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each entry is copied into a new map, so the returned list holds no references to
				// the JSON objects.
				JSONObject json = jsonArray.optJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				String mansong_id = json.optString("mansong_id");
				String mansong_name = json.optString("mansong_name");
				String quota_id = json.optString("quota_id");
				String start_time = json.optString("start_time");
				String end_time = json.optString("end_time");
				String member_id = json.optString("member_id");
				String store_id = json.optString("store_id");
				String member_name = json.optString("member_name");
				String store_name = json.optString("store_name");
				String remark = json.optString("remark");
				String mansong_state_text = json
						.optString("mansong_state_text");
				String store_label = json.optString("store_label");

				map.put("mansong_id", mansong_id);
				map.put("mansong_name", mansong_name);
				map.put("quota_id", quota_id);
				map.put("start_time", start_time);
				map.put("end_time", end_time);
				map.put("member_id", member_id);
				map.put("store_id", store_id);
				map.put("member_name", member_name);
				map.put("store_name", store_name);
				map.put("remark", remark);
				map.put("mansong_state_text", mansong_state_text);
				map.put("store_label", store_label);

				arrayList.add(map);
			}
			resultmap.put("list", arrayList);
			resultmap.put("page",
					((JSONObject) rmap.get("datas")).optString("page"));
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error"));
		}

		return resultmap;
	}

	/**
	 * Fetches article items from op=getArticleList with 8 keys each. params are passed through
	 * unchanged, so any paging values are the caller's.
	 */
	public static HashMap<String, Object> GetArticleList(
			HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas(
				"文章列表", params, "index.php?act=article&op=getArticleList");

		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		if ((Boolean) rmap.get("result")) {
			JSONArray jsonArray = ((JSONObject) rmap.get("datas"))
					.optJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				// List items carry "image". The detail call below returns "article_content"
				// instead and has no image field.
				JSONObject json = jsonArray.optJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				String article_id = json.optString("article_id");
				String ac_id = json.optString("ac_id");
				String article_url = json.optString("article_url");
				String article_show = json.optString("article_show");
				String article_sort = json.optString("article_sort");
				String article_title = json.optString("article_title");
				String article_time = json.optString("article_time");
				String image = json.optString("image");
				map.put("article_id", article_id);
				map.put("ac_id", ac_id);
				map.put("article_url", article_url);
				map.put("article_show", article_show);
				map.put("article_sort", article_sort);
				map.put("article_title", article_title);
				map.put("article_time", article_time);
				map.put("image", image);
				arrayList.add(map);
			}
			resultmap.put("list", arrayList);
			resultmap.put("page",
					((JSONObject) rmap.get("datas")).optString("page"));
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Fetches one article from op=getArticleInfo, using the same label as the list call.
	 * ArticleDetailActivity sends its article id under "article_id" in params.
	 */
	public static HashMap<String, Object> GetArticleDetail(
			HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas(
				"文章列表", params, "index.php?act=article&op=getArticleInfo");

		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		if ((Boolean) rmap.get("result")) {
			// Detail fields sit directly in "datas" rather than under a nested key, and they are
			// put straight into the result map next to "result".
			JSONObject json = (JSONObject) rmap.get("datas");
			// optString never returns null, so each of these keys holds a String, or "" when the
			// field is absent. ArticleDetailActivity relies on that when it calls toString on them
			// and tests content against "" to choose between loading article_url and rendering the
			// HTML.
			resultmap.put("article_id", json.optString("article_id"));
			resultmap.put("ac_id", json.optString("ac_id"));
			resultmap.put("article_url", json.optString("article_url"));
			resultmap.put("article_show", json.optString("article_show"));
			resultmap.put("article_sort", json.optString("article_sort"));
			resultmap.put("article_title", json.optString("article_title"));
			resultmap
					.put("article_content", json.optString("article_content"));
			resultmap.put("article_time", json.optString("article_time"));
			resultmap.put("result", true);

		} else {
			// No article keys are set here, so a caller reading them without checking "result"
			// gets null.
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}
}
