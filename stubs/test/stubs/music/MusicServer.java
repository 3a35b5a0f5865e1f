package stubs.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the music SDK's service (com.fenberen.imuapp): a plain HTTP server on loopback that
 * answers by path, whatever host the SDK named (its requests reach it as the JVM's http proxy). It
 * keeps real state in memory: accounts and sessions, favourites per user, the titles learnt from
 * play feedback, shares, follow relations, access reports and pay orders. Signatures are checked
 * with the app key given to the constructor (HMAC-SHA1, Base64). The pay page is a billing
 * stand-in: it records the order and always answers that it is unpaid.
 *
 * Routes: /imusic/querySystemProperties, /imusic/Login, /imusic/LoginForThirdParty,
 * /imusic/auth.do (cmd actionFeedback, addMusicToFavorities, removeMusicFromFavorities,
 * queryRadioFavorities; session from the JSESSIONID cookie), /uac (cmd add_share, get_follows),
 * /_access.jpg, /platform/pay. Service errors answer 200 with {"exId", "exMsg"}.
 */
public class MusicServer implements HttpHandler {

	public static final String UAC_URL = "http://uac.fenberen.example/";
	public static final String PAY_URL = "http://pay.fenberen.example/platform/pay";
	public static final String FB_URL = "http://fb.fenberen.example/";
	/** follow relation types of get_follows */
	public static final int FOLLOWING = 1, FOLLOWERS = 2;

	private final String appKey;
	private final HttpServer server;
	private final Map<String, Integer> accounts = new HashMap<String, Integer>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, String[]> tracks = new HashMap<Integer, String[]>();
	private final Map<String, Set<Integer>> follows = new HashMap<String, Set<Integer>>();
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> accessReports = new ArrayList<Map<String, String>>();
	public final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();

	public MusicServer(String appKey) throws IOException {
		this.appKey = appKey;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Server-side data: user {@code follower} follows {@code followee} on platform authType. */
	public synchronized void follow(int follower, int followee, int authType) {
		following(follower, authType).add(followee);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=UTF-8";
		String body;
		try {
			if (path.equals("/imusic/querySystemProperties")) {
				body = new JSONObject().put("uacUrl", UAC_URL).put("platformPayUrl", PAY_URL)
						.put("fbUrl", FB_URL).toString();
			} else if (path.equals("/imusic/Login")) {
				body = signed(p, p.get("IMSI"), p.get("Timestamp"), p.get("ClientType"), p.get("ProductType"))
						? login("imsi:" + p.get("IMSI")) : error(1001, "bad signature");
			} else if (path.equals("/imusic/LoginForThirdParty")) {
				body = login(p.get("ThirdPartyType") + ":" + p.get("Id"));
			} else if (path.equals("/imusic/auth.do")) {
				body = auth(sessionUser(exchange.getRequestHeaders().getFirst("Cookie")), p);
			} else if (path.equals("/uac")) {
				body = uac(p);
			} else if (path.equals("/_access.jpg")) {
				accessReports.add(p);
				int count = 0;
				for (Map<String, String> report : accessReports) {
					count += String.valueOf(p.get("imsi")).equals(report.get("imsi")) ? 1 : 0;
				}
				body = new JSONObject().put("result", 0).put("reports", count).toString();
			} else if (path.equals("/platform/pay")) {
				type = "text/html; charset=UTF-8";
				if (p.get("OrderId") == null || p.get("OrderId").length() == 0) {
					status = 400;
					body = "<html><body><p>缺少订单号</p></body></html>";
				} else {
					p.put("status", "unpaid");
					orders.put(p.get("OrderId"), p);
					body = "<html><body><p>订单 " + p.get("OrderId") + "：" + p.get("SongDescription") + "</p><p>手机 "
							+ p.get("MobileNum") + "</p><p>状态：未支付</p></body></html>";
				}
			} else {
				status = 404;
				body = "no such page: " + path;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String login(String account) throws JSONException {
		Integer userId = accounts.get(account);
		if (userId == null) {
			userId = 1000 + accounts.size() + 1;
			accounts.put(account, userId);
		}
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, userId);
		return new JSONObject().put("userId", userId).put("sessionId", sessionId).toString();
	}

	private Integer sessionUser(String cookie) {
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
					return sessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private String auth(Integer user, Map<String, String> p) throws JSONException {
		if (user == null) {
			return error(401, "not logged in");
		}
		String cmd = p.get("cmd");
		if (cmd.equals("queryRadioFavorities")) {
			int page = Math.max(1, Integer.parseInt(p.get("Page")));
			int size = Integer.parseInt(p.get("Pagesize"));
			List<Integer> all = new ArrayList<Integer>(favourites(user));
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
				String[] known = tracks.get(all.get(i));
				JSONObject track = new JSONObject().put("trackId", all.get(i));
				if (known != null) {
					track.put("title", known[0]).put("creator", known[1]);
				}
				if ("1".equals(p.get("ReturnLRC"))) {
					track.put("lrc", known == null ? "" : "[00:00.00]" + known[0] + " - " + known[1]);
				}
				list.put(track);
			}
			return new JSONObject().put("total", all.size()).put("page", page).put("list", list).toString();
		}
		if (!String.valueOf(user).equals(p.get("UserId"))) {
			return error(403, "UserId is not the session's user");
		}
		int trackId = Integer.parseInt(p.get("TrackId"));
		if (cmd.equals("actionFeedback")) {
			feedback.add(p);
			if (p.get("Title").length() > 0) {
				tracks.put(trackId, new String[] { p.get("Title"), p.get("Creator") });
			}
			int count = 0;
			for (Map<String, String> f : feedback) {
				count += f.get("UserId").equals(p.get("UserId")) ? 1 : 0;
			}
			return new JSONObject().put("result", 0).put("count", count).toString();
		}
		boolean changed;
		if (cmd.equals("addMusicToFavorities")) {
			changed = favourites(user).add(trackId);
		} else if (cmd.equals("removeMusicFromFavorities")) {
			changed = favourites(user).remove(trackId);
		} else {
			return error(400, "unknown cmd " + cmd);
		}
		return new JSONObject().put("result", changed ? 0 : 1).put("total", favourites(user).size()).toString();
	}

	private String uac(Map<String, String> p) throws JSONException {
		String cmd = p.get("cmd");
		if (cmd.equals("add_share")) {
			if (!signed(p, p.get("UserId"), p.get("Content"), p.get("Auth_Type"), p.get("Timestamp"))) {
				return error(1001, "bad signature");
			}
			shares.add(p);
			return new JSONObject().put("result", 0).put("shareId", shares.size()).toString();
		}
		if (cmd.equals("get_follows")) {
			if (!signed(p, p.get("RelationType"), p.get("UserId"), p.get("Auth_Type"), p.get("Timestamp"))) {
				return error(1001, "bad signature");
			}
			int user = Integer.parseInt(p.get("UserId"));
			int authType = Integer.parseInt(p.get("Auth_Type"));
			List<Integer> related = new ArrayList<Integer>();
			if (Integer.parseInt(p.get("RelationType")) == FOLLOWING) {
				related.addAll(following(user, authType));
			} else {
				for (Map.Entry<String, Set<Integer>> e : follows.entrySet()) {
					if (e.getKey().endsWith(":" + authType) && e.getValue().contains(user)) {
						related.add(Integer.parseInt(e.getKey().split(":")[0]));
					}
				}
			}
			int page = Math.max(1, Integer.parseInt(p.get("Page")));
			int size = Integer.parseInt(p.get("Pagesize"));
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * size; i < Math.min(related.size(), page * size); i++) {
				list.put(new JSONObject().put("userId", related.get(i)));
			}
			return new JSONObject().put("total", related.size()).put("list", list).toString();
		}
		return error(400, "unknown cmd " + cmd);
	}

	/** Whether p's Sig is the HMAC-SHA1 (Base64) of the fields joined with "__", keyed by the app key. */
	private boolean signed(Map<String, String> p, String... fields) {
		StringBuilder base = new StringBuilder();
		for (String field : fields) {
			base.append(base.length() > 0 ? "__" : "").append(field);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(appKey.getBytes("UTF-8"), "HmacSHA1"));
			String sig = java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.toString().getBytes("UTF-8")));
			return sig.equals(p.get("Sig"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Set<Integer> favourites(int user) {
		Set<Integer> set = favourites.get(user);
		if (set == null) {
			favourites.put(user, set = new LinkedHashSet<Integer>());
		}
		return set;
	}

	private Set<Integer> following(int user, int authType) {
		Set<Integer> set = follows.get(user + ":" + authType);
		if (set == null) {
			follows.put(user + ":" + authType, set = new LinkedHashSet<Integer>());
		}
		return set;
	}

	private static String error(int exId, String exMsg) throws JSONException {
		return new JSONObject().put("exId", String.valueOf(exId)).put("exMsg", exMsg).toString();
	}

	private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
