/*
 * Wraps the member-account, address and favourites requests: each static method hands its params
 * and a relative index.php query to Http_Value.GetHttpDatas or GetHttpDatas1, then builds a new
 * HashMap for the caller from the returned map. On success the new map holds result true and
 * fields copied out of the "datas" JSONObject with optString, so absent keys become empty strings.
 * On failure it holds result false and error, and most member calls also copy "login" from rmap.
 * GetVersionCode alone skips Http_Value and fetches Constants.UPDATE_URL directly with
 * HTTP.getRequest. No state is kept between calls, so the methods can be called in any order.
 */
package me.talredex.jinhuobao.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.Tools.HTTP;
import me.talredex.jinhuobao.Tools.Http_Value;
import me.talredex.jinhuobao.config.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonControl {

	/**
	 * Ignores params and reads only the "Android" object of the update reply. Every field is read
	 * with optString, so a reply whose Android object lacks, say, "url" still gives result true
	 * with url set to an empty string.
	 */
	public static HashMap<String, Object> GetVersionCode(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		String response = null;
		JSONObject jsonObject = null;
		try {
			// Network and parse exceptions are only printed here; execution always reaches the
			// null checks below, which turn them into the failure map.
			response = HTTP.getRequest(Constants.UPDATE_URL);
			jsonObject = new JSONObject(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both must be non-null, and the reply must hold the "Android" object. If getRequest
		// throws, both stay null. If the body is not valid JSON, response is set but jsonObject stays
		// null. Each case ends in result false with the fixed message.
		if (response != null && jsonObject != null && jsonObject.optJSONObject("Android") != null) {
			JSONObject json = jsonObject.optJSONObject("Android");
			resultmap.put("result", true);
			resultmap.put("version", json.optString("version"));
			resultmap.put("title", json.optString("title"));
			resultmap.put("note", json.optString("note"));
			resultmap.put("url", json.optString("url"));
			resultmap.put("code", json.optString("code"));
		} else {
			resultmap.put("result", false);
			resultmap.put("error", "服务器返回异常");
		}
		return resultmap;
	}

	/**
	 * On success returns username, userid and key from datas. The catch turns a datas value that
	 * is null or not a JSONObject into the fixed error message. On failure, error is converted
	 * with toString, so rmap must hold a non-null error whenever result is false.
	 */
	public static HashMap<String, Object> userRegister(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("用户注册", params, "index.php?act=login&op=register");
		// Unboxing the cast requires rmap to always contain a Boolean under "result". Every method
		// in this class and in RebatesControl depends on that.
		if ((Boolean) rmap.get("result")) {
			try {
				JSONObject json = (JSONObject) rmap.get("datas");
				String username = json.optString("username");
				String userid = json.optString("userid");
				String key = json.optString("key");
				resultmap.put("result", true);
				resultmap.put("username", username);
				resultmap.put("userid", userid);
				resultmap.put("key", key);
			} catch (Exception e) {
				resultmap.put("result", false);
				resultmap.put("error", "服务器返回异常");
			}
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error").toString());
		}
		return resultmap;
	}

	/**
	 * Same flow as userRegister, with agent copied as a fourth field. Like userRegister, it never
	 * forwards a login entry on failure.
	 */
	public static HashMap<String, Object> userLogin(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("用户登录", params, "index.php?act=login&op=index");
		if ((Boolean) rmap.get("result")) {
			try {
				JSONObject json = (JSONObject) rmap.get("datas");
				String username = json.optString("username");
				String userid = json.optString("userid");
				String agent = json.optString("agent");
				String key = json.optString("key");
				resultmap.put("result", true);
				resultmap.put("username", username);
				resultmap.put("userid", userid);
				resultmap.put("agent", agent);
				resultmap.put("key", key);
			} catch (Exception e) {
				resultmap.put("result", false);
				resultmap.put("error", "服务器返回异常");
			}
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error").toString());
		}
		return resultmap;
	}

	/**
	 * getJSONObject throws JSONException when member_info is absent; that exception, like a
	 * missing datas, is caught and reported with the fixed message rather than partial fields.
	 */
	public static HashMap<String, Object> GetPersonalInfo(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("我的个人中心", params, "index.php?act=member_index");
		if ((Boolean) rmap.get("result")) {
			try {
				JSONObject json = ((JSONObject) rmap.get("datas")).getJSONObject("member_info");
				String user_name = json.optString("user_name");
				String avator = json.optString("avator");
				String point = json.optString("point");
				String predepoit = json.optString("predepoit");
				String apply_state = json.optString("apply_state");
				// These two keys are put only when the server sends them, so callers must test
				// containsKey instead of expecting empty strings as with the other fields.
				if (json.has("apply_state_text")) {
					String apply_state_text = json.optString("apply_state_text");
					resultmap.put("apply_state_text", apply_state_text);
				}
				if (json.has("agent_rank_name")) {
					String agent_rank_name = json.optString("agent_rank_name");
					resultmap.put("agent_rank_name", agent_rank_name);
				}
				resultmap.put("result", true);
				resultmap.put("user_name", user_name);
				resultmap.put("avator", avator);
				resultmap.put("point", point);
				resultmap.put("predepoit", predepoit);
				resultmap.put("apply_state", apply_state);
			} catch (Exception e) {
				resultmap.put("result", false);
				resultmap.put("error", "服务器返回异常");
			}
		} else {
			resultmap.put("result", false);
			// login is forwarded as a string only when Http_Value supplied it, so callers can tell
			// a login failure apart from other errors by its presence.
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error").toString());
		}
		return resultmap;
	}

	/**
	 * Turns area_list into a list of two-key maps (area_id, area_name) in server order. There is
	 * no try block here, so a missing area_list or a malformed element throws out of this method.
	 * On failure error is stored as the raw object, not a string, and is null if rmap has none.
	 */
	public static HashMap<String, Object> GetAreaInfo(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("获取地区信息", params, "index.php?act=member_address&op=area_list");
		if ((Boolean) rmap.get("result")) {
			
			JSONArray jsonArray = ((JSONObject) rmap.get("datas")).optJSONArray("area_list");
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The cast expects every element to be a JSONObject; any other element type throws
				// ClassCastException, which propagates to the caller.
				JSONObject json = (JSONObject) jsonArray.opt(i);
				map.put("area_id", json.optString("area_id"));
				map.put("area_name", json.optString("area_name"));
				arrayList.add(map);
			}
			resultmap.put("area_list", arrayList);
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * data is read with optString, so if the server sends an object or array there, the caller
	 * receives its JSON text rather than a structure.
	 */
	public static HashMap<String, Object> CommitDistributor(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("渠道商申请", params, "index.php?act=login&op=agent_apply");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
			JSONObject json = (JSONObject) rmap.get("datas");
			resultmap.put("apply_state", json.optString("apply_state"));
			resultmap.put("agent", json.optString("agent"));
			resultmap.put("data", json.optString("data"));
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * optJSONObject yields null when address_info is absent, and the first optString call then
	 * throws NullPointerException out of the method. Unlike the list entries in GetMyAddressList,
	 * this map also carries prov_id.
	 */
	public static HashMap<String, Object> GetAddressInfo(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("获取地址详细信息", params, "index.php?act=member_address&op=address_info");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
			JSONObject json = ((JSONObject) rmap.get("datas")).optJSONObject("address_info");
			String address_id = json.optString("address_id");
			String member_id = json.optString("member_id");
			String true_name = json.optString("true_name");
			String prov_id = json.optString("prov_id");
			String area_id = json.optString("area_id");
			String city_id = json.optString("city_id");
			String area_info = json.optString("area_info");
			String address = json.optString("address");
			String mob_phone = json.optString("mob_phone");
			String is_default = json.optString("is_default");
			resultmap.put("address_id", address_id);
			resultmap.put("member_id", member_id);
			resultmap.put("true_name", true_name);
			resultmap.put("prov_id", prov_id);
			resultmap.put("area_id", area_id);
			resultmap.put("city_id", city_id);
			resultmap.put("area_info", area_info);
			resultmap.put("address", address);
			resultmap.put("mob_phone", mob_phone);
			resultmap.put("is_default", is_default);

		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Each address_list entry becomes a nine-field map, without prov_id, and the list is returned
	 * under "arraylist". As in GetAreaInfo, a missing array or a null entry throws from the loop.
	 */
	public static HashMap<String, Object> GetMyAddressList(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("我的收货地址列表", params, "index.php?act=member_address&op=address_list");
		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
			JSONObject json = (JSONObject) rmap.get("datas");
			JSONArray jsonArray = json.optJSONArray("address_list");
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				String address_id = jsonObject.optString("address_id");
				String member_id = jsonObject.optString("member_id");
				String true_name = jsonObject.optString("true_name");
				String area_id = jsonObject.optString("area_id");
				String city_id = jsonObject.optString("city_id");
				String area_info = jsonObject.optString("area_info");
				String address = jsonObject.optString("address");
				String mob_phone = jsonObject.optString("mob_phone");
				String is_default = jsonObject.optString("is_default");

				map.put("address_id", address_id);
				map.put("member_id", member_id);
				map.put("true_name", true_name);
				map.put("area_id", area_id);
				map.put("city_id", city_id);
				map.put("area_info", area_info);
				map.put("address", address);
				map.put("mob_phone", mob_phone);
				map.put("is_default", is_default);
				arrayList.add(map);

			}
			resultmap.put("result", true);
			resultmap.put("arraylist", arrayList);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Only the success flag comes back; nothing from datas is read, so a caller needing the new
	 * address must reload the list.
	 */
	public static HashMap<String, Object> AddAddress(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("添加收货地址", params, "index.php?act=member_address&op=address_add");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Same shape as AddAddress: success returns only result true, and failure returns error plus
	 * login when present.
	 */
	public static HashMap<String, Object> UpdateAddress(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("修改收货地址", params, "index.php?act=member_address&op=address_edit");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Unlike the other address calls, the failure branch here copies only error and never a login
	 * entry.
	 */
	public static HashMap<String, Object> DeleteAddress(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("删除收货地址", params, "index.php?act=member_address&op=address_del");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Returns only the success flag; datas is not inspected.
	 */
	public static HashMap<String, Object> AddCollect(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("添加收藏", params, "index.php?act=member_favorites&op=favorites_add");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * curpage is taken from params and spliced into the query together with page=8. For example,
	 * curpage "2" gives "...favorites_list&curpage=2&page=8". If curpage is absent, string
	 * concatenation inserts the text "null". The same params map is also passed to GetHttpDatas.
	 */
	public static HashMap<String, Object> GetMyCollectList(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas("我的收藏列表", params,
				"index.php?act=member_favorites&op=favorites_list" + "&curpage=" + params.get("curpage") + "&page=8");
		ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
			JSONObject json = (JSONObject) rmap.get("datas");
			JSONArray jsonArray = json.optJSONArray("favorites_list");
			// Each favourite entry is copied into a six-field map, and entries keep the server's
			// order. A missing favorites_list throws here because nothing catches it.
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				String goods_id = jsonObject.optString("goods_id");
				String goods_name = jsonObject.optString("goods_name");
				String goods_price = jsonObject.optString("goods_price");
				String store_id = jsonObject.optString("store_id");
				String fav_id = jsonObject.optString("fav_id");
				String goods_image_url = jsonObject.optString("goods_image_url");

				map.put("goods_id", goods_id);
				map.put("goods_name", goods_name);
				map.put("goods_price", goods_price);
				map.put("store_id", store_id);
				map.put("fav_id", fav_id);
				map.put("goods_image_url", goods_image_url);

				arrayList.add(map);

			}
			resultmap.put("result", true);
			// hasmore is read from the top level of rmap, not from datas, and is stored as
			// whatever object it is, or null when absent.
			resultmap.put("hasmore", rmap.get("hasmore"));
			resultmap.put("arraylist", arrayList);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

	/**
	 * Same flow as AddCollect, with error and login passed through on failure and only result
	 * returned on success.
	 */
	public static HashMap<String, Object> DeleteCollect(HashMap<String, String> params) {
		HashMap<String, Object> resultmap = new HashMap<String, Object>();
		HashMap<String, Object> rmap = Http_Value.GetHttpDatas1("删除收藏", params, "index.php?act=member_favorites&op=favorites_del");
		if ((Boolean) rmap.get("result")) {
			resultmap.put("result", true);
		} else {
			resultmap.put("result", false);
			if (rmap.containsKey("login")) {
				resultmap.put("login", rmap.get("login").toString());
			}
			resultmap.put("error", rmap.get("error"));
		}
		return resultmap;
	}

}
