/*
 * Sends a POST to the server base address plus a path suffix and turns the JSON reply into a map
 * that callers read by key. Both methods follow the same path: a "result" Boolean, then on code
 * "200" the "datas" entry, otherwise a "login" flag and the server's "error" value. GetHttpDatas
 * keeps "datas" as a JSONObject and also copies "hasmore" and "page" when present, while
 * GetHttpDatas1 keeps "datas" as a String. Any failure to reach the host or to parse the reply
 * yields result false with a fixed connection-failure message.
 */
package me.talredex.jinhuobao.Tools;

import java.util.HashMap;
import java.util.Map;

import me.talredex.jinhuobao.config.Constants;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class Http_Value {
	private static String TAG="http-value";
	/**
	 * POST 请求并把 datas 解析为 JSONObject
	 * @param tag
	 * @param params
	 * @param url	后缀地址
	 * @return
	 */
	
	public static HashMap<String, Object> GetHttpDatas(String tag,Map<String, String> params,String url){
		HashMap<String, Object> resultmap=new HashMap<String, Object>();
		try {
			String result=HTTP.getString(Constants.URL+url,params,"post");
			Loger.i(TAG, tag+"-服务器返回:"+result);
			try {
				JSONObject jsonobj=new JSONObject(result);
				// For example, {"code":"200","datas":{...},"hasmore":"1"} gives result=true, the
				// datas object and hasmore="1", with no "page" key.
				if(jsonobj.getString("code").toLowerCase().equals("200")){
					JSONObject objdatas=jsonobj.getJSONObject("datas");
					resultmap.put("result", true);
					resultmap.put("datas", objdatas);
					if(jsonobj.has("hasmore"))
						resultmap.put("hasmore", jsonobj.getString("hasmore"));
					if(jsonobj.has("page"))
						resultmap.put("page", jsonobj.getString("page"));
				}else{
					resultmap.put("result", false);
					// "login" is "0" when the reply carries a login or need_login key and "1"
					// otherwise, so callers can tell a session problem from other errors.
					if(jsonobj.has("login") || jsonobj.has("need_login")){
						resultmap.put("login", "0");
					}else{
						resultmap.put("login", "1");
					}
					// If "datas" or "error" is missing, the JSONException is caught below and the
					// specific error is replaced by the generic connection-failure text.
					resultmap.put("error", jsonobj.getJSONObject("datas").get("error"));
				}
			} catch (Exception e) {
				resultmap.put("result", false);
				resultmap.put("error", "网络连接失败");
			}
		} catch (HttpHostConnectException e) {
			resultmap.put("result", false);
			resultmap.put("error", "网络连接失败");
		}
		return resultmap;  
	}
	/***
	 * http操作辅助类
	 * @param tag
	 * @param params
	 * @param url	后缀地址
	 * @return
	 */
	public static HashMap<String, Object> GetHttpDatas1(String tag,Map<String, String> params,String url){
		HashMap<String, Object> resultmap=new HashMap<String, Object>();
		try {
			String result=HTTP.getString(Constants.URL+url,params,"post");
			Loger.i(TAG, tag+"-服务器返回:"+result);
			try {
				JSONObject jsonobj=new JSONObject(result);
				if(jsonobj.getString("code").toLowerCase().equals("200")){
					// getString here keeps "datas" as text, so callers parse it themselves; a
					// non-200 reply takes the same error path as GetHttpDatas.
					String str=  jsonobj.getString("datas");
					resultmap.put("result", true);
					resultmap.put("datas", str);
				}else{
					resultmap.put("result", false);
					if(jsonobj.has("login") || jsonobj.has("need_login")){
						resultmap.put("login", "0");
					}else{
						resultmap.put("login", "1");
					}
					resultmap.put("error", jsonobj.getJSONObject("datas").get("error"));
				}
			} catch (Exception e) {
				Loger.e("TAG", e);
				resultmap.put("result", false);
				resultmap.put("error", "网络连接失败");
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			resultmap.put("result", false);
			resultmap.put("error", "网络连接失败");
		}
		return resultmap;
	}
}
