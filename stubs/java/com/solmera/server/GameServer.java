/*
 * Stand-in for the game's login/pay server and for Facebook's Graph (neither can be had here):
 * a small in-memory HTTP server on this machine, at the address that assets/config/config.xml
 * names. Each /m/mapp call is a form POST answered with {"ret":0,"msg":{...}}, or with
 * {"ret":1,"msg":"why"} on a refusal.
 */
package com.solmera.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	/** The Facebook user signed in on this device, as Graph knows them, and the game's Facebook app */
	private static final String FB_ID = "1000012345", FB_EMAIL = "fbplayer@example.com", FB_APP_ID = "5550001";
	/** The packages with custom pages and the user center */
	private static final String[] CUSTOM_PACKAGES = {"com.solmera.cdt"};
	private static final String[][] PRODUCTS = {{"p60", "60 鑽石"}, {"p300", "300 鑽石"}};
	private static final String[][] CHANNELS = {{"mycard", "MyCard", "pay_mycard.png"}, {"gash", "GASH", ""}};
	private static GameServer sServer;

	private final String appSecret;
	private final String envSecret = UUID.randomUUID().toString();
	private final Map<String, Account> guests = new HashMap<String, Account>();
	private final Map<String, Account> users = new HashMap<String, Account>();
	private final Map<String, Account> fbUsers = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private int lastKingnetid = 880000;
	private int lastOrder = 0;

	private static class Account {
		String kingnetid, email, password;
	}

	private GameServer(String appSecret) {
		this.appSecret = appSecret;
	}

	/**
	 * Starts the server once, at the config's url, and points the Graph stand-in at it
	 */
	public static synchronized void start(Context context) throws Exception {
		if (sServer != null) {
			return;
		}
		InputStream is = context.getAssets().open("config/config.xml");
		String config = new String(is.readAllBytes(), "UTF-8");
		is.close();
		String url = tag(config, "url");
		URI uri = URI.create(url);
		sServer = new GameServer(tag(config, "app_secret"));
		HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		http.createContext("/", exchange -> sServer.handle(exchange));
		http.start();
		System.setProperty("facebook.graph.url", url + "/graph");
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			JSONObject answer;
			if (path.startsWith("/graph/")) {
				answer = graph(path.substring("/graph".length()));
			} else {
				try {
					answer = new JSONObject().put("ret", 0).put("msg", answer(path, p));
				} catch (IllegalArgumentException refusal) {
					answer = new JSONObject().put("ret", 1).put("msg", refusal.getMessage());
				}
			}
			byte[] body = answer.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private JSONObject graph(String path) throws Exception {
		if (path.equals("/me")) {
			return new JSONObject().put("id", FB_ID).put("email", FB_EMAIL);
		}
		// Any Graph path other than /me gets this same one-item data list, whatever the path,
		// unlike Graph, which answers each path with its own kind of object or an error.
		JSONObject id = new JSONObject().put("id", FB_ID).put("app", new JSONObject().put("id", FB_APP_ID));
		return new JSONObject().put("data", new JSONArray().put(id));
	}

	private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
		String secret = p.get("secret");
		if (!appSecret.equals(secret) && !envSecret.equals(secret)) {
			throw new IllegalArgumentException("secret錯誤");
		}
		String account = p.get("account");
		if (path.equals("/m/mapp/login")) {
			String fbid = null;
			Account a;
			if ("1".equals(p.get("is_fb_business"))) {
				fbid = new JSONArray(account).getJSONObject(0).getString("id");
				a = find(fbUsers, fbid, p.get("email"));
			} else if (account.endsWith("@facebook")) {
				fbid = account.substring(0, account.indexOf('@'));
				a = find(fbUsers, fbid, null);
			} else if (account.endsWith("@tourist")) {
				a = find(guests, account.substring(0, account.indexOf('@')), null);
			} else {
				a = users.get(account);
				if (a == null || !(a.password.equals(p.get("password")) || a == tokens.get(p.get("token")))) {
					throw new IllegalArgumentException("帳號或密碼錯誤");
				}
			}
			return session(a).put("current_fbid", fbid);
		} else if (path.equals("/m/mapp/register")) {
			if (users.containsKey(account)) {
				throw new IllegalArgumentException("此電子郵件已被註冊");
			}
			Account a = find(users, account, account);
			a.password = p.get("password");
			return session(a);
		} else if (path.equals("/m/mapp/bind")) {
			String bindaccount = p.get("bindaccount");
			Account guest = guests.get(bindaccount.substring(0, bindaccount.indexOf('@')));
			if (guest == null || guest.email != null || users.containsKey(account)) {
				throw new IllegalArgumentException("無法綁定此帳號");
			}
			guest.email = account;
			guest.password = p.get("password");
			users.put(account, guest);
			return session(guest);
		} else if (path.equals("/m/mapp/customMade")) {
			int custom = Arrays.asList(CUSTOM_PACKAGES).contains(p.get("packagename")) ? 1 : 0;
			return new JSONObject().put("is_custom", custom).put("is_ucenter", custom);
		} else if (path.equals("/m/mapp/getEnv")) {
			return new JSONObject().put("env_secret", envSecret);
		} else if (path.equals("/m/mapp/payInfo")) {
			if (!tokens.containsKey(p.get("token"))) {
				throw new IllegalArgumentException("請先登入");
			}
			JSONArray products = new JSONArray();
			for (String[] product : PRODUCTS) {
				products.put(new JSONObject().put("productid", product[0]).put("title", product[1]));
			}
			JSONArray channels = new JSONArray();
			for (String[] channel : CHANNELS) {
				channels.put(new JSONObject().put("type", channel[0]).put("title", channel[1]).put("pic", channel[2]));
			}
			return new JSONObject().put("products", products).put("channels", channels);
		} else if (path.equals("/m/mapp/order")) {
			if (!tokens.containsKey(p.get("token")) || !listed(PRODUCTS, p.get("productid"))
					|| !listed(CHANNELS, p.get("pay_type"))) {
				throw new IllegalArgumentException("訂單無效");
			}
			return new JSONObject().put("order_id", ++lastOrder);
		}
		throw new IllegalArgumentException("未知的請求 " + path);
	}

	/**
	 * The account under key, made on first use
	 */
	private Account find(Map<String, Account> accounts, String key, String email) {
		Account a = accounts.get(key);
		if (a == null) {
			a = new Account();
			a.kingnetid = String.valueOf(++lastKingnetid);
			a.email = email;
			accounts.put(key, a);
		}
		return a;
	}

	private JSONObject session(Account a) throws Exception {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a);
		return new JSONObject().put("kingnetid", a.kingnetid).put("token", token);
	}

	private static boolean listed(String[][] table, String key) {
		for (String[] row : table) {
			if (row[0].equals(key)) {
				return true;
			}
		}
		return false;
	}
}
