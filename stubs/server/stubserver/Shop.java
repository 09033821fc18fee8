/*
 * Stand-in for the shop's server, used by the tests and the README run: the endpoints behind
 * index.php, answered from the seed data kept in memory per server. Replies have the shapes the
 * app's parsers read: {"code":"200","datas":..} with "hasmore" and "page" for lists, and
 * {"code":"400","datas":{"error":..}} on failure, plus "login":"0" when a member key is missing
 * or unknown.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Shop {
	private static final String[] ADDRESS = {"true_name", "prov_id", "city_id", "area_id", "area_info", "address", "mob_phone", "is_default"};
	private final JsonObject db;
	private final String url;

	Shop(JsonObject db, String url) {
		this.db = db;
		this.url = url;
	}

	/** The reply for act/op: a JSON envelope, or a String sent as it is (goods_body, payapp). */
	Object call(String act, String op, Map<String, String> p) {
		if (act.startsWith("member_")) {
			JsonObject m = memberByKey(p.get("key"));
			if (m == null) {
				JsonObject r = err("请登录");
				r.addProperty("login", "0");
				return r;
			}
			return member(act + "/" + op, m, p);
		}
		List<JsonObject> list = new ArrayList<>();
		switch (act + "/" + op) {
		case "index/getScreenList":
			for (JsonObject s : objs(arr("screens"))) {
				JsonObject c = s.deepCopy();
				c.addProperty("pic_img", img("banner" + s(s, "pic_id")));
				list.add(c);
			}
			return ok(o("list", array(list)));
		case "store/getStoreClassList":
			return ok(o("list", arr("store_classes")));
		case "store/getStoreList":
			for (JsonObject s : objs(arr("stores")))
				if (match(s, "sc_id", p.get("sc_id")) && s(s, "store_name").contains(p.getOrDefault("store_name", "")))
					list.add(o("store_id", s(s, "store_id"), "store_name", s(s, "store_name"), "sc_id", s(s, "sc_id"), "store_label", img("store" + s(s, "store_id"))));
			return page(new JsonObject(), "list", list, p, true);
		case "store/getGoodsClassList":
		case "store/getGoodsList": {
			JsonObject st = find(arr("stores"), "store_id", p.get("store_id"));
			if (st == null) return err("店铺不存在");
			if (op.equals("getGoodsClassList")) return ok(o("goods_class_list", st.get("goods_classes")));
			for (JsonObject g : listed())
				if (s(g, "store_id").equals(s(st, "store_id")) && match(g, "stc_id", p.get("stc_id"))) list.add(brief(g));
			return page(o("store_info", o("store_id", s(st, "store_id"), "store_name", s(st, "store_name"), "store_label", img("store" + s(st, "store_id")))), "goods_list", list, p, true);
		}
		case "goods/search":
			for (JsonObject g : listed())
				if (s(g, "goods_name").contains(p.getOrDefault("goods_name", "")) && match(g, "store_id", p.get("store_id"))) list.add(brief(g));
			return page(new JsonObject(), "goods_list", list, p, true);
		case "goods/goods_detail":
			return detail(find(arr("goods"), "goods_id", p.get("goods_id")), p.get("key"));
		case "goods/goods_body": {
			JsonObject g = find(arr("goods"), "goods_id", p.get("goods_id"));
			if (g == null) return "";
			String id = s(g, "goods_id");
			return "<h3>" + s(g, "goods_name") + "</h3><p>" + (g.has("body") ? s(g, "body") : s(g, "goods_name")) + "</p><img src=\"" + img("goods" + id + "_1")
					+ "\"/><img src=\"" + img("goods" + id + "_2") + "\"/>";
		}
		case "article/getArticleList":
			for (JsonObject a : objs(arr("articles")))
				list.add(o("article_id", s(a, "article_id"), "article_title", s(a, "article_title"), "article_time", s(a, "article_time"), "article_url", "", "image", img("article" + s(a, "article_id"))));
			return page(new JsonObject(), "list", list, p, false);
		case "article/getArticleInfo": {
			JsonObject a = find(arr("articles"), "article_id", p.get("article_id"));
			return a == null ? err("文章不存在") : ok(a);
		}
		case "promotion/xianshi": {
			JsonObject x = db.getAsJsonObject("xianshi");
			for (JsonElement e : x.getAsJsonArray("goods")) {
				JsonObject g = find(arr("goods"), "goods_id", e.getAsJsonArray().get(0).getAsString()), c = x.deepCopy();
				c.remove("goods");
				double price = Double.parseDouble(s(g, "goods_price")), xp = Double.parseDouble(e.getAsJsonArray().get(1).getAsString());
				c.add("xianshi_goods_id", new JsonPrimitive("" + (list.size() + 1)));
				for (String k : new String[] {"goods_id", "store_id", "goods_name", "goods_price"}) c.add(k, g.get(k));
				c.addProperty("xianshi_price", money(xp));
				c.addProperty("image_url", img("goods" + s(g, "goods_id") + "_1"));
				c.addProperty("xianshi_discount", String.format(Locale.ROOT, "%.1f折", xp / price * 10));
				list.add(c);
			}
			return page(new JsonObject(), "list", list, p, false);
		}
		case "promotion/mansong":
			for (JsonObject st : objs(arr("stores")))
				if (st.has("mansong")) list.add(mansong(st));
			return page(new JsonObject(), "list", list, p, false);
		case "login/index":
			for (JsonObject m : objs(arr("members")))
				if (s(m, "username").equals(p.get("username")) && s(m, "password").equals(p.get("password"))) {
					String key = UUID.randomUUID().toString().replace("-", "");
					m.getAsJsonArray("keys").add(key);
					m.addProperty("cid", p.get("cid"));
					return ok(o("username", s(m, "username"), "userid", s(m, "member_id"), "agent", s(m, "agent"), "key", key));
				}
			return err("用户名或密码错误");
		case "login/register": {
			if (find(arr("members"), "username", p.get("username")) != null) return err("用户名已存在");
			if (!p.getOrDefault("password", "").equals(p.get("password_confirm"))) return err("两次输入的密码不一致");
			String key = UUID.randomUUID().toString().replace("-", "");
			JsonObject m = o("member_id", next(), "username", p.get("username"), "password", p.get("password"), "email", p.get("email"), "point", "0", "predepoit", "0.00",
					"apply_state", "0", "agent", "0", "keys", new JsonArray(), "cart", new JsonArray(), "favorites", new JsonArray(), "addresses", new JsonArray(), "invoices", new JsonArray(), "cid", p.get("cid"));
			m.getAsJsonArray("keys").add(key);
			arr("members").add(m);
			return ok(o("username", s(m, "username"), "userid", s(m, "member_id"), "key", key));
		}
		case "login/agent_apply": {
			JsonObject m = find(arr("members"), "member_id", p.get("member_id"));
			if (m == null) return err("会员不存在");
			JsonObject apply = new JsonObject();
			for (String k : new String[] {"agent_store_name", "agent_store_address", "agent_store_address_detail", "contacts_name", "contacts_phone", "contacts_email"}) {
				if (p.getOrDefault(k, "").isEmpty()) return err("请将申请信息填写完整");
				apply.addProperty(k, p.getOrDefault(k, ""));
			}
			m.add("agent_apply", apply);
			m.addProperty("apply_state", "10");
			return ok(o("apply_state", "10", "agent", s(m, "agent"), "data", "申请已提交，请等待审核"));
		}
		}
		return err("未知的请求");
	}

	/** The member endpoints, for the member m whose key came with the request. */
	private Object member(String route, JsonObject m, Map<String, String> p) {
		JsonArray cart = m.getAsJsonArray("cart"), addresses = m.getAsJsonArray("addresses"), invoices = m.getAsJsonArray("invoices"), favs = m.getAsJsonArray("favorites");
		List<JsonObject> list = new ArrayList<>();
		switch (route) {
		case "member_index/": {
			JsonObject info = o("user_name", s(m, "username"), "avator", img("avatar"), "point", s(m, "point"), "predepoit", s(m, "predepoit"), "apply_state", s(m, "apply_state"));
			if (s(m, "apply_state").equals("20")) info.addProperty("agent_rank_name", "渠道商");
			else info.addProperty("apply_state_text", s(m, "apply_state").equals("10") ? "渠道商审核中" : s(m, "apply_state").equals("50") ? "申请未通过，重新申请" : "申请成为渠道商");
			return ok(o("member_info", info));
		}
		case "member_cart/cart_list": {
			double sum = 0;
			for (JsonObject c : objs(cart)) {
				JsonObject row = cartRow(m, c);
				sum += Double.parseDouble(s(row, "goods_sum"));
				list.add(row);
			}
			return ok(o("cart_list", array(list), "sum", money(sum)));
		}
		case "member_cart/cart_add": {
			JsonObject g = find(arr("goods"), "goods_id", p.get("goods_id")), c = find(cart, "goods_id", p.get("goods_id"));
			if (g == null) return err("商品不存在");
			int n = num(p.get("quantity"), 1);
			if (c == null) cart.add(o("cart_id", next(), "goods_id", s(g, "goods_id"), "goods_num", "" + n));
			else c.addProperty("goods_num", "" + (num(s(c, "goods_num"), 0) + n));
			return ok("1");
		}
		case "member_cart/cart_edit_quantity": {
			JsonObject c = find(cart, "cart_id", p.get("cart_id"));
			if (c == null) return err("购物车中没有该商品");
			JsonObject g = find(arr("goods"), "goods_id", s(c, "goods_id"));
			int n = num(p.get("quantity"), 0);
			if (n < num(s(g, "goods_buy_min_quantity"), 1)) return err("不能少于最小购买数量");
			if (n > num(s(g, "goods_storage"), 0)) return err("库存不足");
			c.addProperty("goods_num", "" + n);
			JsonObject row = cartRow(m, c);
			return ok(o("quantity", "" + n, "goods_price", s(row, "goods_price"), "total_price", s(row, "goods_sum")));
		}
		case "member_cart/cart_del":
			return remove(cart, "cart_id", p.get("cart_id"));
		case "member_address/address_list":
			return ok(o("address_list", addresses));
		case "member_address/address_info": {
			JsonObject a = find(addresses, "address_id", p.get("address_id"));
			return a == null ? err("地址不存在") : ok(o("address_info", a));
		}
		case "member_address/address_add":
		case "member_address/address_edit": {
			JsonObject a = route.endsWith("add") ? o("address_id", next(), "member_id", s(m, "member_id")) : find(addresses, "address_id", p.get("address_id"));
			if (a == null) return err("地址不存在");
			if ("1".equals(p.get("is_default")))
				for (JsonObject b : objs(addresses)) b.addProperty("is_default", "0");
			for (String k : ADDRESS) a.addProperty(k, p.getOrDefault(k, ""));
			if (route.endsWith("add")) addresses.add(a);
			return ok(route.endsWith("add") ? o("address_id", s(a, "address_id")) : "1");
		}
		case "member_address/address_del":
			return remove(addresses, "address_id", p.get("address_id"));
		case "member_address/area_list": {
			String parent = p.getOrDefault("area_id", "").isEmpty() ? "0" : p.get("area_id");
			for (JsonElement e : arr("areas"))
				if (e.getAsJsonArray().get(2).getAsString().equals(parent))
					list.add(o("area_id", e.getAsJsonArray().get(0), "area_name", e.getAsJsonArray().get(1)));
			return ok(o("area_list", array(list)));
		}
		case "member_invoice/invoice_list":
			return ok(o("invoice_list", invoices));
		case "member_invoice/invoice_content_list":
			return ok(o("invoice_content_list", arr("invoice_contents")));
		case "member_invoice/invoice_add": {
			String id = next();
			invoices.add(o("inv_id", id, "inv_title", p.getOrDefault("inv_title", ""), "inv_content", p.getOrDefault("inv_content", "")));
			return ok(o("inv_id", id));
		}
		case "member_invoice/invoice_del":
			return remove(invoices, "inv_id", p.get("inv_id"));
		case "member_favorites/favorites_list":
			for (JsonElement e : favs) {
				JsonObject g = find(arr("goods"), "goods_id", e.getAsString());
				list.add(o("fav_id", s(g, "goods_id"), "goods_id", s(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_price", s(g, "goods_price"), "store_id", s(g, "store_id"), "goods_image_url", img("goods" + s(g, "goods_id") + "_1")));
			}
			return page(new JsonObject(), "favorites_list", list, p, false);
		case "member_favorites/favorites_add": {
			JsonObject g = find(arr("goods"), "goods_id", p.get("goods_id"));
			if (g == null) return err("商品不存在");
			if (favs.contains(g.get("goods_id"))) return err("您已经收藏过该商品");
			favs.add(g.get("goods_id"));
			return ok("1");
		}
		case "member_favorites/favorites_del":
			return favs.remove(new JsonPrimitive(p.getOrDefault("fav_id", ""))) ? ok("1") : err("收藏不存在");
		case "member_buy/buy_step1": {
			Map<String, JsonObject> stores = buy(m, p);
			if (stores == null) return err("请选择要购买的商品");
			JsonObject cartList = new JsonObject();
			StringBuilder hash = new StringBuilder();
			for (JsonObject st : stores.values()) {
				double total = st.get("total").getAsDouble();
				String id = s(st, "store_id");
				hash.append(id).append(':').append(money(total)).append(',');
				cartList.add(id, o("store_name", s(st, "store_name"), "store_goods_total", money(total), "freight", total >= free(id) ? "0" : "1",
						"store_mansong_rule_list", rule(id, total), "goods_list", st.get("goods_list")));
			}
			JsonObject a = find(addresses, "is_default", "1"), inv = invoices.size() > 0 ? invoices.get(0).getAsJsonObject().deepCopy() : null;
			if (a == null && addresses.size() > 0) a = addresses.get(0).getAsJsonObject();
			if (inv != null) inv.addProperty("content", "普通发票 " + s(inv, "inv_title") + " " + s(inv, "inv_content"));
			return ok(o("store_cart_list", cartList, "freight_hash", hash.toString(), "address_info", a == null ? new JsonArray() : a, "inv_info", inv == null ? new JsonArray() : inv,
					"vat_hash", "vat0", "ifshow_offpay", true, "available_predeposit", s(m, "predepoit")));
		}
		case "member_buy/change_address": {
			JsonObject content = new JsonObject();
			for (String part : p.getOrDefault("freight_hash", "").split(",")) {
				if (part.isEmpty()) continue;
				String[] st = part.split(":");
				Double fee = freight(st[0], Double.parseDouble(st[1]), p.get("city_id"));
				if (fee == null) return err("收货地址有误");
				content.addProperty(st[0], money(fee));
			}
			return ok(o("state", "success", "content", content, "allow_offpay", "1", "offpay_hash", "offpay"));
		}
		case "member_buy/buy_step2": {
			JsonObject a = find(addresses, "address_id", p.get("address_id"));
			Map<String, JsonObject> stores = buy(m, p);
			if (a == null || freight("1", 0, s(a, "city_id")) == null) return err("请选择收货地址");
			if (stores == null) return err("请选择要购买的商品");
			String paySn = "56" + now() + next(), inv = "";
			JsonObject invoice = find(invoices, "inv_id", p.get("invoice_id"));
			if (invoice != null) inv = s(invoice, "inv_title") + " " + s(invoice, "inv_content");
			for (JsonObject st : stores.values()) {
				String id = next(), store = s(st, "store_id");
				double total = st.get("total").getAsDouble();
				JsonObject r = rule(store, total);
				JsonArray goods = new JsonArray();
				for (JsonObject g : objs(st.getAsJsonArray("goods_list"))) {
					JsonArray line = new JsonArray();
					line.add(s(g, "goods_id"));
					line.add(num(s(g, "goods_num"), 1));
					line.add(s(g, "goods_price"));
					goods.add(line);
					if (!s(g, "cart_id").isEmpty()) remove(cart, "cart_id", s(g, "cart_id"));
				}
				arr("orders").add(o("order_id", id, "order_sn", "20" + now() + id, "pay_sn", paySn, "buyer_id", s(m, "member_id"), "store_id", store, "add_time", now(),
						"order_state", "offline".equals(p.get("pay_name")) ? "20" : "10", "shipping_fee", money(freight(store, total, s(a, "city_id"))),
						"discount", r == null ? "0.00" : money(Double.parseDouble(s(r, "discount"))), "goods", goods, "invoice", inv,
						"reciver_name", s(a, "true_name"), "reciver_phone", s(a, "mob_phone"), "reciver_address", s(a, "area_info") + "&nbsp;" + s(a, "address")));
			}
			// The app splits the text of datas.pay_sn on quotes and takes the fourth piece.
			return ok(o("pay_sn", o("pay_sn", paySn)));
		}
		case "member_order/order_list": {
			String state = Map.of("state_new", "10", "state_pay", "20", "state_send", "30", "state_success", "40", "state_cancel", "0").get(p.getOrDefault("state_type", ""));
			List<JsonObject> orders = new ArrayList<>();
			for (JsonObject od : objs(arr("orders")))
				if (s(od, "buyer_id").equals(s(m, "member_id")) && (state == null || s(od, "order_state").equals(state))) orders.add(od);
			orders.sort(Comparator.comparingLong((JsonObject od) -> od.get("add_time").getAsLong()).thenComparing(od -> num(s(od, "order_id"), 0)).reversed());
			Map<String, JsonObject> groups = new LinkedHashMap<>();
			for (JsonObject od : orders)
				groups.computeIfAbsent(s(od, "pay_sn"), k -> o("pay_sn", k, "add_time", od.get("add_time"), "order_list", new JsonArray()))
						.getAsJsonArray("order_list").add(order(od));
			return page(new JsonObject(), "order_group_list", new ArrayList<>(groups.values()), p, false);
		}
		case "member_order/order_count": {
			JsonObject counts = new JsonObject();
			String[] names = {"pay", "send", "rece", "done", "cancel"}, codes = {"10", "20", "30", "40", "0"};
			for (int i = 0; i < names.length; i++) {
				int n = 0;
				for (JsonObject od : objs(arr("orders")))
					if (s(od, "buyer_id").equals(s(m, "member_id")) && s(od, "order_state").equals(codes[i])) n++;
				// A state without orders is left out: the app hides its badge.
				if (n > 0) counts.addProperty(names[i], "" + n);
			}
			return ok(o("state_info", counts));
		}
		case "member_order/show_order":
		case "member_order/order_cancel":
		case "member_order/order_receive": {
			JsonObject od = find(arr("orders"), "order_id", p.get("order_id"));
			if (od == null || !s(od, "buyer_id").equals(s(m, "member_id"))) return err("订单不存在");
			if (route.endsWith("show_order")) return ok(o("order_info", order(od)));
			String from = route.endsWith("cancel") ? "10" : "30";
			if (!s(od, "order_state").equals(from)) return err("订单状态不允许此操作");
			od.addProperty("order_state", route.endsWith("cancel") ? "0" : "40");
			return ok("1");
		}
		case "member_payment/payapp": {
			double total = 0;
			for (JsonObject od : objs(arr("orders")))
				if (s(od, "buyer_id").equals(s(m, "member_id")) && s(od, "pay_sn").equals(p.get("pay_sn")) && s(od, "order_state").equals("10"))
					total += Double.parseDouble(s(order(od), "order_amount"));
			if (total == 0) return err("该订单不需要支付");
			String sn = p.get("pay_sn");
			return "partner=\"stand-in\"&out_trade_no=\"" + sn + "\"&subject=\"订单" + sn + "\"&body=\"订单" + sn + "\"&total_fee=\"" + money(total)
					+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		}
		}
		return err("未知的请求");
	}

	/** The member who was given this key at login or register, or null. */
	private JsonObject memberByKey(String key) {
		for (JsonObject m : objs(arr("members")))
			if (m.getAsJsonArray("keys").contains(new JsonPrimitive(key == null ? "" : key))) return m;
		return null;
	}

	/** The HTML page a banner's pic_url opens. */
	String articlePage(String id) {
		JsonObject a = find(arr("articles"), "article_id", id);
		return a == null ? "" : "<html><head><meta charset=\"utf-8\"><title>" + s(a, "article_title") + "</title></head><body><h3>" + s(a, "article_title") + "</h3>"
				+ s(a, "article_content") + "</body></html>";
	}

	private Object detail(JsonObject g, String key) {
		if (g == null) return err("商品不存在");
		String id = s(g, "goods_id"), storeId = s(g, "store_id");
		JsonObject st = find(arr("stores"), "store_id", storeId);
		JsonObject info = o("goods_id", id, "goods_name", s(g, "goods_name"), "goods_price", s(g, "goods_price"), "goods_marketprice", s(g, "goods_marketprice"),
				"goods_storage", s(g, "goods_storage"), "goods_buy_min_quantity", s(g, "goods_buy_min_quantity"), "goods_salenum", s(g, "goods_salenum"),
				"store_id", storeId, "store_name", s(st, "store_name"));
		if (!price(g).equals(s(g, "goods_price"))) info.addProperty("promotion_price", price(g));
		List<JsonObject> commend = new ArrayList<>();
		for (JsonObject c : listed())
			if (s(c, "store_id").equals(storeId) && !s(c, "goods_id").equals(id) && !s(c, "goods_id").equals(s(g, "variant")) && commend.size() < 6)
				commend.add(o("goods_id", s(c, "goods_id"), "goods_name", s(c, "goods_name"), "goods_price", s(c, "goods_price"), "goods_image_url", img("goods" + s(c, "goods_id") + "_1")));
		JsonObject member = memberByKey(key);
		boolean fav = member != null && member.getAsJsonArray("favorites").contains(g.get("goods_id"));
		JsonObject d = o("goods_info", info, "goods_image", img("goods" + id + "_1") + "," + img("goods" + id + "_2"), "goods_commend_list", array(commend), "fav", fav);
		if (st.has("mansong")) d.add("mansong_info", mansong(st));
		if (g.has("common")) {
			JsonObject common = db.getAsJsonObject("commons").getAsJsonObject(s(g, "common")), specs = new JsonObject();
			info.add("spec_name", common.get("spec_name"));
			info.add("spec_value", common.get("spec_value"));
			info.add("goods_spec", g.get("spec"));
			// spec_list: the variant's spec value ids, sorted as numbers and joined by "|" → its goods_id.
			for (JsonObject v : objs(arr("goods")))
				if (s(v, "common").equals(s(g, "common"))) {
					List<Integer> ids = new ArrayList<>();
					for (String k : v.getAsJsonObject("spec").keySet()) ids.add(Integer.parseInt(k));
					ids.sort(null);
					specs.addProperty(ids.toString().replaceAll("[\\[\\] ]", "").replace(',', '|'), s(v, "goods_id"));
				}
			d.add("spec_list", specs);
		}
		return ok(d);
	}

	/** The goods bought, grouped per store with their total: cart rows ("cart_id|count,..", ifcart 1) or goods ("goods_id|count", ifcart 0); null when none or one is unknown. */
	private Map<String, JsonObject> buy(JsonObject m, Map<String, String> p) {
		Map<String, JsonObject> stores = new LinkedHashMap<>();
		boolean ifcart = "1".equals(p.get("ifcart"));
		for (String part : p.getOrDefault("cart_id", "").split(",")) {
			if (part.isEmpty()) continue;
			String[] f = part.split("\\|");
			JsonObject c = ifcart ? find(m.getAsJsonArray("cart"), "cart_id", f[0]) : null;
			JsonObject g = find(arr("goods"), "goods_id", ifcart ? (c == null ? null : s(c, "goods_id")) : f[0]);
			if (g == null) return null;
			int n = f.length > 1 ? num(f[1], 1) : num(s(c, "goods_num"), 1);
			JsonObject st = find(arr("stores"), "store_id", s(g, "store_id"));
			JsonObject group = stores.computeIfAbsent(s(st, "store_id"), k -> o("store_id", k, "store_name", s(st, "store_name"), "total", 0, "goods_list", new JsonArray()));
			double sum = n * Double.parseDouble(price(g));
			group.addProperty("total", group.get("total").getAsDouble() + sum);
			group.getAsJsonArray("goods_list").add(o("cart_id", ifcart ? f[0] : "", "goods_id", s(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_price", price(g),
					"goods_num", "" + n, "goods_total", money(sum), "goods_storage", s(g, "goods_storage"), "store_id", s(st, "store_id"), "store_name", s(st, "store_name"),
					"goods_image_url", img("goods" + s(g, "goods_id") + "_1")));
		}
		return stores.isEmpty() ? null : stores;
	}

	/** A store's freight to a city: free from the store's free_freight on, else the province's rate; null for an unknown city. */
	private Double freight(String store, double total, String city) {
		JsonArray c = area(city), prov = c == null ? null : area(c.get(2).getAsString());
		if (prov == null || prov.size() < 4) return null;
		return total >= free(store) ? 0 : prov.get(3).getAsDouble();
	}

	private JsonArray area(String id) {
		for (JsonElement e : arr("areas"))
			if (e.getAsJsonArray().get(0).getAsString().equals(id)) return e.getAsJsonArray();
		return null;
	}

	private double free(String store) {
		return Double.parseDouble(s(find(arr("stores"), "store_id", store), "free_freight"));
	}

	/** The store's best mansong rule that the total reaches, or null. */
	private JsonObject rule(String store, double total) {
		JsonObject st = find(arr("stores"), "store_id", store), best = null;
		if (!st.has("mansong")) return null;
		for (JsonObject r : objs(mansong(st).getAsJsonArray("rules")))
			if (Double.parseDouble(s(r, "price")) <= total && (best == null || Double.parseDouble(s(r, "price")) > Double.parseDouble(s(best, "price")))) best = r;
		return best;
	}

	private JsonObject mansong(JsonObject st) {
		JsonObject ms = st.getAsJsonObject("mansong").deepCopy();
		String id = s(ms, "mansong_id");
		ms.addProperty("store_id", s(st, "store_id"));
		ms.addProperty("store_name", s(st, "store_name"));
		ms.addProperty("store_label", img("store" + s(st, "store_id")));
		ms.addProperty("state", "2");
		ms.addProperty("mansong_state_text", "正常");
		for (JsonObject r : objs(ms.getAsJsonArray("rules"))) {
			JsonObject gift = find(arr("goods"), "goods_id", s(r, "goods_id"));
			r.addProperty("mansong_id", id);
			r.addProperty("mansong_goods_name", gift == null ? "" : s(gift, "goods_name"));
			r.addProperty("goods_image_url", gift == null ? "" : img("goods" + s(gift, "goods_id") + "_1"));
		}
		return ms;
	}

	private JsonObject order(JsonObject od) {
		JsonArray goods = new JsonArray();
		double sum = 0;
		for (JsonElement e : od.getAsJsonArray("goods")) {
			JsonArray l = e.getAsJsonArray();
			JsonObject g = find(arr("goods"), "goods_id", l.get(0).getAsString());
			double price = l.get(2).getAsDouble();
			sum += price * l.get(1).getAsInt();
			goods.add(o("goods_id", s(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_price", money(price), "goods_num", l.get(1).getAsString(),
					"goods_image_url", img("goods" + s(g, "goods_id") + "_1")));
		}
		String state = s(od, "order_state");
		return o("order_id", s(od, "order_id"), "order_sn", s(od, "order_sn"), "pay_sn", s(od, "pay_sn"), "store_id", s(od, "store_id"),
				"store_name", s(find(arr("stores"), "store_id", s(od, "store_id")), "store_name"), "add_time", od.get("add_time"), "order_state", state,
				"state_desc", state.equals("10") ? "待付款" : state.equals("20") ? "待发货" : state.equals("30") ? "待收货" : state.equals("40") ? "交易完成" : "已取消",
				"goods_amount", money(sum), "shipping_fee", s(od, "shipping_fee"), "order_amount", money(sum + od.get("shipping_fee").getAsDouble() - od.get("discount").getAsDouble()),
				"evaluation_state", "0", "lock_state", "0", "extend_order_goods", goods,
				"extend_order_common", o("reciver_name", s(od, "reciver_name"), "reciver_info", o("phone", s(od, "reciver_phone"), "address", s(od, "reciver_address"))));
	}

	private JsonObject cartRow(JsonObject m, JsonObject c) {
		JsonObject g = find(arr("goods"), "goods_id", s(c, "goods_id")), st = find(arr("stores"), "store_id", s(g, "store_id"));
		String image = img("goods" + s(g, "goods_id") + "_1");
		return o("cart_id", s(c, "cart_id"), "buyer_id", s(m, "member_id"), "store_id", s(st, "store_id"), "store_name", s(st, "store_name"), "goods_id", s(g, "goods_id"),
				"goods_name", s(g, "goods_name"), "goods_price", price(g), "goods_num", s(c, "goods_num"), "goods_image", image, "goods_image_url", image, "bl_id", "0",
				"goods_sum", money(num(s(c, "goods_num"), 0) * Double.parseDouble(price(g))), "goods_buy_min_quantity", s(g, "goods_buy_min_quantity"));
	}

	/** The price paid: the xianshi price when the goods is in the promotion. */
	private String price(JsonObject g) {
		for (JsonElement e : db.getAsJsonObject("xianshi").getAsJsonArray("goods"))
			if (e.getAsJsonArray().get(0).getAsString().equals(s(g, "goods_id"))) return e.getAsJsonArray().get(1).getAsString();
		return s(g, "goods_price");
	}

	private JsonObject brief(JsonObject g) {
		String image = img("goods" + s(g, "goods_id") + "_1");
		return o("goods_id", s(g, "goods_id"), "goods_name", s(g, "goods_name"), "goods_price", s(g, "goods_price"), "goods_marketprice", s(g, "goods_marketprice"),
				"goods_image", image, "goods_image_url", image, "store_id", s(g, "store_id"));
	}

	/** Goods shown in lists: all but the other spec variants of a goods. */
	private List<JsonObject> listed() {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject g : objs(arr("goods")))
			if (!g.has("variant")) l.add(g);
		return l;
	}

	/**
	 * One page of all, "perpage" (or "page") items from "curpage" on, 5 when the app names no
	 * size: datas[key] holds it (null when empty and nullEmpty, as the Gson lists expect), and
	 * datas.page (a Boolean) and the reply's hasmore tell whether more follow.
	 */
	private static JsonObject page(JsonObject datas, String key, List<JsonObject> all, Map<String, String> p, boolean nullEmpty) {
		int size = Math.max(1, num(p.get("perpage"), num(p.get("page"), 5))), cur = Math.max(1, num(p.get("curpage"), 1));
		List<JsonObject> items = all.subList(Math.min(all.size(), (cur - 1) * size), Math.min(all.size(), cur * size));
		boolean more = cur * size < all.size();
		datas.add(key, items.isEmpty() && nullEmpty ? JsonNull.INSTANCE : array(items));
		datas.addProperty("page", more);
		datas.addProperty("curpage", cur);
		datas.addProperty("count", all.size());
		JsonObject r = ok(datas);
		r.addProperty("hasmore", more);
		r.addProperty("page", (all.size() + size - 1) / size);
		return r;
	}

	private static JsonObject remove(JsonArray a, String k, String v) {
		JsonObject e = find(a, k, v);
		return e != null && a.remove(e) ? ok("1") : err("记录不存在");
	}

	private boolean match(JsonObject j, String k, String v) {
		return v == null || v.isEmpty() || s(j, k).equals(v);
	}

	private String img(String name) {
		return url + "img/" + name + ".png";
	}

	private JsonArray arr(String k) {
		return db.getAsJsonArray(k);
	}

	private String next() {
		int n = db.get("next_id").getAsInt() + 1;
		db.addProperty("next_id", n);
		return "" + n;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static JsonObject ok(Object datas) {
		return o("code", "200", "datas", datas);
	}

	private static JsonObject err(String msg) {
		return o("code", "400", "datas", o("error", msg));
	}

	/** An object from key, value pairs (String, Number, Boolean, JsonElement or null). */
	private static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			j.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
					: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return j;
	}

	private static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject j : l) a.add(j);
		return a;
	}

	private static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : a) l.add(e.getAsJsonObject());
		return l;
	}

	private static JsonObject find(JsonArray a, String k, String v) {
		for (JsonElement e : a)
			if (s(e.getAsJsonObject(), k).equals(v)) return e.getAsJsonObject();
		return null;
	}

	private static String s(JsonObject j, String k) {
		JsonElement e = j == null ? null : j.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
