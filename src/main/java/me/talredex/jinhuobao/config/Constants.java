/*
 * Holds app-wide configuration as static fields: a base server address and an update-file address,
 * local storage paths, relative request paths, and names for stored user values. The storage paths
 * are computed once, when the class is first loaded, from the external storage directory.
 * BASE_PATH adds a fixed subfolder to that directory, and BASE_IMAGE_CACHE adds "cache/images/" to
 * BASE_PATH. For example, a storage root of /sdcard gives
 * /sdcard/me/me.talredex.jinhuobao/cache/images/. ReceiverId, CLIENTID, URL and UPDATE_URL are not
 * final, so any code can change them and every reader sees the new value.
 */
package me.talredex.jinhuobao.config;

import android.os.Environment;

/**
 * Each request constant is a relative "index.php?act=…&op=…" path, with no host. URL_GOODS_PIC
 * ends in "goods_id=", so an id must be appended to it before use. Each USERNAME, USERID and
 * USERKEY key name is paired with a DEFAULT_ value of the same name.
 */
public class Constants {

	/** 系统相关参数 **/
	/** 设备参数 **/
	public static int ReceiverId = 0;
	/** 客户端ID **/
	public static String CLIENTID = "";

	/** Post提交基础地址 **/
	public static String URL = "http://api.shop.example/";
	/** 版本更新文件地址 **/
	public static String UPDATE_URL = "https://b2b.shop.example/data/resource/app/update.json";

	/** SD卡目录 **/
	public final static String SD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/** 程序基础路径 **/
	public final static String BASE_PATH = SD_PATH + "/me/"
			+ "me.talredex.jinhuobao/";

	/** 图片缓存目录 **/
	public final static String BASE_IMAGE_CACHE = BASE_PATH + "cache/images/";

	/** 首页 **/
	/** 获取菜单 **/
	public static final String URL_SCREEN_LIST = "index.php?act=index&op=getScreenList";
	/** 获取首页商家列表 **/
	public static final String URL_STORE_LIST = "index.php?act=store&op=getStoreList";
	/** 获取首页商家分类列表 **/
	public static final String URL_STORE_TYPE = "index.php?act=store&op=getStoreClassList";
	/** 获取文章列表 **/
	public static final String URL_ARTICLE_LIST = "index.php?act=article&op=getArticleList";
	/** 获取文章详情 **/
	public static final String URL_ARTICLE_DETAIL = "index.php?act=article&op=getArticleInfo";
	/** 获取商家商品列表 **/
	public static final String URL_GOODS_LIST = "index.php?act=store&op=getGoodsList";
	/** 获取商家商品分类列表 **/
	public static final String URL_GOODS_TYPE = "index.php?act=store&op=getGoodsClassList";
	/** 获取商品列表 **/
	public static final String URL_GOODS_SEARCH = "index.php?act=goods&op=search";
	/** 获取商品详情 **/
	public static final String URL_GOODS_DETAIL = "index.php?act=goods&op=goods_detail";
	/** 获取商品图片 **/
	public static final String URL_GOODS_PIC = "index.php?act=goods&op=goods_body&goods_id=";

	/** 用户相关 **/
	/** 用户登录 **/
	public static final String URL_USER_LOGIN = "index.php?act=login&op=index";
	/** 申请代理人 **/
	public static final String URL_AGENT_APPLY = "index.php?act=login&op=agent_apply";
	/** 用户注册 **/
	public static final String URL_USER_REGISTER = "index.php?act=login&op=register";
	/** 获取用户信息 **/
	public static final String URL_USER_INFO = "index.php?act=member_index";

	/** 购物车相关 **/
	/** 购物车列表 **/
	public static final String URL_CART_LIST = "index.php?act=member_cart&op=cart_list";
	/** 购物车增加 **/
	public static final String URL_CART_ADD = "index.php?act=member_cart&op=cart_add";
	/** 购物车编辑 **/
	public static final String URL_CART_EDIT = "index.php?act=member_cart&op=cart_edit_quantity";
	/** 购物车删除 **/
	public static final String URL_CART_DEL = "index.php?act=member_cart&op=cart_del";

	/** 地址相关 **/
	/** 地址列表 **/
	public static final String URL_ADDRESS_LIST = "index.php?act=member_address&op=address_list";
	/** 地址信息 **/
	public static final String URL_ADDRESS_INFO = "index.php?act=member_address&op=address_info";
	/** 地址增加 **/
	public static final String URL_ADDRESS_ADD = "index.php?act=member_address&op=address_add";
	/** 地址编辑 **/
	public static final String URL_ADDRESS_EDIT = "index.php?act=member_address&op=address_edit";
	/** 地址删除 **/
	public static final String URL_ADDRESS_DEL = "index.php?act=member_address&op=address_del";
	/** 地址切换 **/
	public static final String URL_ADDRESS_CHA = "index.php?act=member_buy&op=change_address";
	/** 省市区 **/
	public static final String URL_AREA_LIST = "index.php?act=member_address&op=area_list";

	/** 发票相关 **/
	/** 发票列表 **/
	public static final String URL_INV_LIST = "index.php?act=member_invoice&op=invoice_list";
	/** 发票内容 **/
	public static final String URL_INV_CON = "index.php?act=member_invoice&op=invoice_content_list";
	/** 发票增加 **/
	public static final String URL_INV_ADD = "index.php?act=member_invoice&op=invoice_add";
	/** 发票删除 **/
	public static final String URL_INV_DEL = "index.php?act=member_invoice&op=invoice_del";

	/** 收藏相关 **/
	/** 收藏列表 **/
	public static final String URL_FAV_LIST = "index.php?act=member_favorites&op=favorites_list";
	/** 收藏增加 **/
	public static final String URL_FAV_ADD = "index.php?act=member_favorites&op=favorites_add";
	/** 收藏删除 **/
	public static final String URL_FAV_DEL = "index.php?act=member_favorites&op=favorites_del";

	/** 下单相关 **/
	/** 购买第一步 **/
	public static final String URL_BUY_STEPONE = "index.php?act=member_buy&op=buy_step1";
	/** 购买第二步 **/
	public static final String URL_BUY_STEPTWO = "index.php?act=member_buy&op=buy_step2";

	/** 订单相关 **/
	/** 订单列表 **/
	public static final String URL_ORDER_LIST = "index.php?act=member_order&op=order_list";
	/** 订单详情 **/
	public static final String URL_ORDER_DETAIL = "index.php?act=member_order&op=show_order";
	/** 确认收货 **/
	public static final String URL_ORDER_RECEIVE = "index.php?act=member_order&op=order_receive";
	/** 订单支付 **/
	public static final String URL_ORDER_PAY = "index.php?act=member_payment&op=payapp";
	/** 取消订单 **/
	public static final String URL_ORDER_DEL = "index.php?act=member_order&op=order_cancel";
	/** 订单统计 **/
	public static final String URL_ORDER_COUNT = "index.php?act=member_order&op=order_count";

	/** 满送 **/
	public static final String URL_MANSONG_LIST = "index.php?act=promotion&op=mansong";
	/** 限时 **/
	public static final String URL_XIANSHI_LIST = "index.php?act=promotion&op=xianshi";

	/** 用户名 **/
	public final static String USERNAME = "username";
	/** 默认用户名 **/
	public final static String DEFAULT_USERNAME = "";

	/** 用户id **/
	public final static String USERID = "userid";
	/** 默认用户id **/
	public final static String DEFAULT_USERID = "";

	/** 用户key **/
	public final static String USERKEY = "userkey";
	/** 默认用户key **/
	public final static String DEFAULT_USERKEY = "";
	
	
}
