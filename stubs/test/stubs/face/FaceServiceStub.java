/*
 * Every request passes through route(), which picks the settings, user, API or picture answer by
 * host and path, then records that request's fields, count and TLS flag for the test hooks; the
 * ranking, vote, user and client-id state lives only in this object's fields and is lost when it
 * is discarded.
 */
package stubs.face;

import java.io.*;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * FaceServiceStub: a stand-in of the app's face service, for the tests and the start; not the real
 * service. Its "face matching" scores each star of a small made-up table by a hash of the uploaded
 * picture's bytes; the rest is kept state: client ids, searches, ranking entries and their scores,
 * votes, users. One loopback server answers every host of the app, which reaches it through the JVM
 * proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=getPort(); https through PlatformStub's
 * tunnel): config.example (settings file, https; it has a blank line), service.example:9010
 * (systemAddr and registerAddr: the API, info pages), service.example:9030
 * (imageAddr: pictures), 203.0.113.10:8888 (user service: its requests reach this stand-in through
 * the proxy; that address itself is never dialled). A request sent straight
 * to 127.0.0.1 is routed by its path alone. API answers: {"is_error":false,"error_code":0,
 * "error_msg":"","result":...} or is_error true with error_code 1-8 and error_msg; the user service
 * answers {"error_code":"0",...}, "20001" (missing field) or "20003" (unknown user). Unknown: 404.
 */
public final class FaceServiceStub {

	public static final String SETTINGS_PATH = "/web_content/ctface/android_settings.properties";
	public static final String DOWNLOAD_PATH = "/web_content/ctface/download.html";
	public static final String SYSTEM_ADDR = "http://service.example:9010", IMAGE_ADDR = "http://service.example:9030";
	private static final String USERS = "/start_face_service/";
	private static final int FACES_PER_SEARCH = 3;

	/** The made-up stars: id, name, sex (1 male, 0 female), imgId, a line about them. */
	private static final String[][] STARS = {
		{"101", "林雨桐", "0", "5101", "影视演员，代表作《青石巷》。"},
		{"102", "苏子墨", "1", "5102", "歌手、词曲作者，专辑《远山》。"},
		{"103", "顾晓岚", "0", "5103", "主持人，综艺节目《周末来了》。"},
		{"104", "陈默言", "1", "5104", "话剧演员，代表作《北城旧事》。"},
		{"105", "叶清歌", "0", "5105", "歌手，专辑《清歌》。"},
		{"106", "韩东野", "1", "5106", "电影演员，代表作《雪原》。"},
		{"107", "沈若溪", "0", "5107", "模特、演员，代表作《南风》。"},
		{"108", "周景行", "1", "5108", "偶像团体成员，单曲《少年行》。"}};

	/** Vote items of period 1: vote_id (1..n), vote_name, comment. */
	private static final String[][] VOTES = {
		{"1", "增加更多明星", "明星库每月更新，收录更多面孔"},
		{"2", "情侣脸更准确", "改进情侣配对的算法"},
		{"3", "分享到更多平台", "支持更多社交网站分享"},
		{"4", "历史记录云同步", "换手机也不丢记录"},
		{"5", "明星排行每周更新", "每周公布最像明星的网友"},
		{"6", "夜间模式", "晚上使用更护眼"}};

	private static final class Entry {
		int rankingId, scoreCount, scoreSum;
		String starId, userName, searchImg;
		double similarity;
	}

	private MiniHttp server;
	private volatile String version = "1.0.9";
	private final Map<String, String> clientIds = new HashMap<>();
	private final Map<String, byte[]> searchImages = new HashMap<>();
	private final List<Entry> entries = new ArrayList<>();
	private final int[] voteCounts = new int[VOTES.length];
	private final List<String> suggestions = new ArrayList<>();
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>(), lastRequests = new HashMap<>();
	private final List<Map<String, String>> statuses = new ArrayList<>();
	private final Map<String, Integer> requestCounts = new HashMap<>();
	private final Set<String> overTls = new HashSet<>();
	private long nextRecord = System.currentTimeMillis();
	private int nextClient = 10001, nextUser = 2001, nextRanking = 1;

	// ---- start, stop and test hooks ----

	/** Starts on 127.0.0.1:port (0: any free port). */
	public synchronized FaceServiceStub start(int port) throws IOException {
		if (server == null) server = new MiniHttp(port, this::route);
		return this;
	}

	public FaceServiceStub start() throws IOException { return start(0); }

	public synchronized int getPort() { return server == null ? -1 : server.port(); }

	public synchronized void stop() {
		if (server != null) server.close();
		server = null;
	}

	/** The version the settings file names (the app's own 1.0.9 until set). */
	public void setVersion(String version) { this.version = version; }

	public String getVersion() { return version; }

	/** The last request to a path ("/search/get_match_stars/"): query and form fields, and each
	 *  file part as "file:NAME:SIZE"; null when none came. */
	public synchronized Map<String, String> lastRequest(String path) {
		Map<String, String> m = lastRequests.get(path);
		return m == null ? null : new LinkedHashMap<>(m);
	}

	public synchronized int requestCount(String path) { return requestCounts.getOrDefault(path, 0); }

	/** Whether the last request to a path came over TLS (an https address). */
	public synchronized boolean lastOverTls(String path) { return overTls.contains(path); }

	public synchronized int clientIdsIssued() { return clientIds.size(); }

	/** Registers a user as user/register.json does; returns the face-service user id. */
	public synchronized String addUser(String platformType, String platformUserId, String userName) {
		Map<String, String> p = new HashMap<>();
		p.put("platform_type", platformType);
		p.put("user_id", platformUserId);
		p.put("user_name", userName);
		return register(p);
	}

	/** A picture's similarity with a star: 40.0 to 99.9, from the picture's bytes. */
	public static double starSimilarity(byte[] picture, String starId) {
		return (400 + hash(starId.getBytes(UTF_8), picture) % 600) / 10.0;
	}

	/** A couple's similarity: 40 to 99, from both pictures' bytes, whichever side each is on. */
	public static int coupleSimilarity(byte[] a, byte[] b) {
		byte[] x = digest(a), y = digest(b);
		return 40 + (new BigInteger(1, x).compareTo(new BigInteger(1, y)) > 0 ? hash(y, x) : hash(x, y)) % 60;
	}

	/** All star ids, best match for the picture first. */
	public static List<String> rankStars(byte[] picture) {
		List<String> ids = new ArrayList<>();
		for (String[] s : STARS) ids.add(s[0]);
		ids.sort((a, b) -> Double.compare(starSimilarity(picture, b), starSimilarity(picture, a)));
		return ids;
	}

	public static String starName(String starId) {
		String[] s = star(starId);
		return s == null ? null : s[1];
	}

	public static void main(String[] args) throws Exception {
		FaceServiceStub stub = new FaceServiceStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("FaceServiceStub on 127.0.0.1:" + stub.getPort() + "  (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + stub.getPort() + ")");
		Thread.currentThread().join();
	}

	// ---- routes ----

	/** Answers one request; public so that stubs.platform.PlatformStub, the front for both proxies, can hand it these hosts. */
	public synchronized MiniHttp.Reply route(MiniHttp.Req r) throws Exception {
		String h = r.host, p = r.path;
		boolean local = h.startsWith("127.0.0.1") || h.startsWith("localhost");
		MiniHttp.Reply reply = local || h.equals("config.example") ? config(p) : null;
		if (reply == null && (local || h.equals("203.0.113.10:8888")) && p.startsWith(USERS)) reply = user(p.substring(USERS.length()), r.params);
		if (reply == null && (local || h.equals("service.example:9010"))) reply = api(p, r);
		if (reply == null && (local || h.equals("service.example:9030"))) reply = image(p);
		if (reply == null) return new MiniHttp.Reply(404, "text/plain; charset=UTF-8", bytes("not found: " + h + p));
		Map<String, String> seen = new LinkedHashMap<>(r.params);
		r.files.forEach((k, v) -> seen.put(k, "file:" + r.fileNames.get(k) + ":" + v.length));
		lastRequests.put(p, seen);
		requestCounts.merge(p, 1, Integer::sum);
		if (r.tls) overTls.add(p); else overTls.remove(p);
		return reply;
	}

	private MiniHttp.Reply config(String p) {
		if (p.equals(SETTINGS_PATH)) return new MiniHttp.Reply(200, "text/plain; charset=UTF-8", bytes("version=" + version
				+ "\n\nsearchCh=88889\nsystemAddr=" + SYSTEM_ADDR + "\nimageAddr=" + IMAGE_ADDR + "\nregisterAddr=" + SYSTEM_ADDR
				+ "\nupdateAddr=http://config.example" + DOWNLOAD_PATH + "\nupdateNew=发现新版本" + version + "\\n1. 明星库更新\\n2. 匹配更快更准\n"));
		return p.equals(DOWNLOAD_PATH) ? html("下载 ctface " + version, "ctface " + version) : null;
	}

	private MiniHttp.Reply api(String p, MiniHttp.Req r) throws Exception {
		Map<String, String> q = r.params;
		switch (p) {
		case "/client/get_id/": {
			String phone = q.get("phone_id");
			if (phone == null || phone.isEmpty()) return new MiniHttp.Reply(400, "text/plain", bytes("error=no phone_id\n"));
			String id = clientIds.computeIfAbsent(phone, k -> String.valueOf(nextClient++));
			return new MiniHttp.Reply(200, "text/plain; charset=UTF-8", bytes("client_id=" + id + "\n"));
		}
		case "/search/get_match_stars/": return search(r);
		case "/search/couple_match/": return couple(r);
		case "/ranking/get_all_stars/": {
			List<String[]> stars = new ArrayList<>(Arrays.asList(STARS));
			stars.sort((a, b) -> amount(b[0]) - amount(a[0]));
			List<Object> list = new ArrayList<>();
			for (String[] s : stars.subList(0, Math.min(stars.size(), toInt(q.get("count"), 100)))) {
				list.add(obj("id", s[0], "name", s[1], "imgAddr", "star/" + s[0] + "/" + s[3] + ".png", "number", amount(s[0])));
			}
			return ok(list);
		}
		case "/ranking/get_one_star/": {
			String[] s = star(q.get("star_id"));
			if (s == null) return error(3, "没有这个明星");
			List<Entry> list = new ArrayList<>();
			for (Entry e : entries) if (e.starId.equals(s[0])) list.add(e);
			list.sort((a, b) -> top(a) - top(b));
			List<Object> users = new ArrayList<>();
			for (Entry e : list.subList(0, Math.min(list.size(), toInt(q.get("count"), 100)))) {
				users.add(obj("rankingId", String.valueOf(e.rankingId), "userName", e.userName, "searchImg", e.searchImg,
						"starImg", starImage(s), "top", top(e), "similarity", e.similarity, "score", avg(e), "count", e.scoreCount));
			}
			return ok(obj("url", SYSTEM_ADDR + "/star/music/" + s[0] + ".html", "users", users));
		}
		case "/ranking/join_top/": {
			String[] s = star(q.get("star_id"));
			if (s == null) return error(3, "没有这个明星");
			String user = q.getOrDefault("username", "").trim(), img = q.getOrDefault("search_img", "");
			double sim;
			try {
				sim = Double.parseDouble(q.get("simi"));
			} catch (RuntimeException ex) {
				return error(4, "参数错误：simi");
			}
			if (user.isEmpty() || img.isEmpty()) return error(4, "参数错误：username、search_img");
			Entry e = new Entry();
			e.rankingId = nextRanking++;
			e.starId = s[0];
			e.userName = user;
			e.searchImg = img;
			e.similarity = sim;
			entries.add(e);
			return ok(obj("ranking_id", e.rankingId, "top", top(e), "amount", amount(e.starId)));
		}
		case "/ranking/status/": {
			Entry e = entry(q.get("rank_id"));
			if (e == null || !e.starId.equals(q.getOrDefault("star_id", e.starId))) return error(5, "排行记录不存在");
			return ok(obj("amount", amount(e.starId), "top", top(e), "score_count", e.scoreCount,
					"avg_score", String.format(Locale.ROOT, "%.1f", avg(e))));
		}
		case "/score/mark/": {
			Entry e = entry(q.get("rank_id"));
			int score = toInt(q.get("score"), 0);
			if (e == null) return error(5, "排行记录不存在");
			if (score < 1 || score > 5) return error(6, "评分应为1到5分");
			e.scoreCount++;
			e.scoreSum += score;
			return ok(obj("count", e.scoreCount, "avg_score", avg(e)));
		}
		case "/vote/send_vote/":
		case "/vote/get_vote/": {
			if (!"1".equals(q.get("period_num"))) return error(7, "本期投票不存在");
			if (p.equals("/vote/send_vote/")) {
				List<Integer> chosen = new ArrayList<>();
				for (String id : q.getOrDefault("vote_id", "").split("\\$")) {
					int i = toInt(id, 0) - 1;
					if (i < 0 || i >= VOTES.length) return error(8, "投票项不存在");
					chosen.add(i);
				}
				for (int i : chosen) voteCounts[i]++;
				String s = q.getOrDefault("suggestion", "").trim();
				if (!s.isEmpty()) suggestions.add(s);
			}
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < VOTES.length; i++) {
				list.add(obj("vote_id", VOTES[i][0], "vote_name", VOTES[i][1], "vote_count", voteCounts[i], "comment", VOTES[i][2],
						"icon_address", IMAGE_ADDR + "/vote/icon/" + VOTES[i][0] + ".png"));
			}
			return ok(list);
		}
		default:
			Matcher m = Pattern.compile("/star/(info|music)/(\\d+)\\.html").matcher(p);
			String[] s = m.matches() ? star(m.group(2)) : null;
			if (s == null) return null;
			return m.group(1).equals("info") ? html(s[1], s[1] + "：" + s[4]) : html(s[1] + "的歌", s[1] + "的歌单");
		}
	}

	private MiniHttp.Reply search(MiniHttp.Req r) {
		byte[] pic = r.files.containsKey("pic") ? r.files.get("pic") : r.files.values().stream().findFirst().orElse(null);
		if (pic == null || pic.length == 0) return error(1, "没有收到照片，请重新上传");
		String ext = imageType(pic);
		if (ext == null) return error(2, "照片格式不正确，请换一张照片");
		String recordId = String.valueOf(nextRecord++), searchImg = "search/" + recordId + "." + ext;
		searchImages.put(searchImg, pic);
		List<String> ranked = rankStars(pic);
		List<Object> faces = new ArrayList<>();
		for (String id : ranked.subList(0, FACES_PER_SEARCH)) {
			String[] s = star(id);
			double sim = starSimilarity(pic, id);
			faces.add(obj("id", id, "name", s[1], "sex", Integer.parseInt(s[2]), "imgAddr", starImage(s), "imgId", s[3],
					"similarity", sim, "match_desc", "与" + s[1] + band((int) sim), "url", SYSTEM_ADDR + "/star/info/" + id + ".html"));
		}
		int best = (int) starSimilarity(pic, ranked.get(0));
		return ok(obj("recordId", recordId, "searchImg", searchImg,
				"face_desc", "你和" + starName(ranked.get(0)) + "有" + best + "%的相似度，" + band(best), "faces", faces));
	}

	private MiniHttp.Reply couple(MiniHttp.Req r) {
		byte[] a = r.files.get("pic1"), b = r.files.get("pic2");
		if (a == null || b == null || a.length == 0 || b.length == 0) return error(1, "需要两张照片，请重新上传");
		if (imageType(a) == null || imageType(b) == null) return error(2, "照片格式不正确，请换一张照片");
		int sim = coupleSimilarity(a, b);
		String desc = sim >= 90 ? "天生一对，夫妻相十足" : sim >= 80 ? "越看越有夫妻相" : sim >= 70 ? "很有默契的一对" : sim >= 60 ? "有几分夫妻相" : "性格互补的一对";
		return ok(obj("recordId", String.valueOf(nextRecord++), "faces", Collections.singletonList(obj("similarity", sim, "match_desc", desc))));
	}

	private MiniHttp.Reply user(String action, Map<String, String> q) {
		String uid = q.getOrDefault("user_id", ""), type = q.getOrDefault("platform_type", "");
		switch (action) {
		case "user/register.json": {
			String id = register(q);
			return id == null ? userAnswer("20001", "缺少参数 user_id", null, null) : userAnswer("0", "", "user", userJson(users.get(id)));
		}
		case "user/login.json":
			if (uid.isEmpty()) return userAnswer("20001", "缺少参数 user_id", null, null);
			for (Map<String, String> u : users.values()) {
				if (uid.equals(u.get("id")) || uid.equals(u.get("user_id")) && (type.isEmpty() || type.equals(u.get("platform_type")))) {
					return userAnswer("0", "", "user", userJson(u));
				}
			}
			return userAnswer("20003", "用户不存在", null, null);
		case "status/update.json": {
			Map<String, String> u = users.get(q.get("user_uid"));
			if (u == null) return userAnswer("20003", "用户不存在", null, null);
			if (q.get("record_id") == null || q.get("star_id") == null) return userAnswer("20001", "缺少参数 record_id、star_id", null, null);
			Map<String, String> st = new LinkedHashMap<>(q);
			st.put("id", String.valueOf(statuses.size() + 1));
			statuses.add(st);
			return userAnswer("0", "", "status", obj("id", st.get("id"), "user_uid", u.get("id"), "record_id", q.get("record_id")));
		}
		default:
			return null;
		}
	}

	// ---- state ----

	/** A user per (platform_type, user_id); registering again gives the same id. */
	private String register(Map<String, String> q) {
		String uid = q.getOrDefault("user_id", ""), type = q.getOrDefault("platform_type", "");
		if (uid.isEmpty()) return null;
		for (Map<String, String> u : users.values()) {
			if (uid.equals(u.get("user_id")) && type.equals(u.get("platform_type"))) {
				if (q.get("user_name") != null) u.put("user_name", q.get("user_name"));
				return u.get("id");
			}
		}
		Map<String, String> u = new LinkedHashMap<>();
		u.put("id", String.valueOf(nextUser++));
		u.put("user_id", uid);
		u.put("platform_type", type);
		u.put("user_name", q.getOrDefault("user_name", ""));
		users.put(u.get("id"), u);
		return u.get("id");
	}

	private static Map<String, Object> userJson(Map<String, String> u) {
		return obj("id", u.get("id"), "user_id", u.get("user_id"), "user_name", u.get("user_name"), "platform_type", u.get("platform_type"));
	}

	private Entry entry(String rankId) {
		for (Entry e : entries) if (String.valueOf(e.rankingId).equals(rankId)) return e;
		return null;
	}

	private int amount(String starId) {
		return (int) entries.stream().filter(e -> e.starId.equals(starId)).count();
	}

	/** Place by similarity among the star's entries, 1 = best; the earlier join wins a tie. */
	private int top(Entry e) {
		return 1 + (int) entries.stream().filter(o -> o.starId.equals(e.starId)
				&& (o.similarity > e.similarity || o.similarity == e.similarity && o.rankingId < e.rankingId)).count();
	}

	private static double avg(Entry e) {
		return e.scoreCount == 0 ? 0.0 : Math.round(10.0 * e.scoreSum / e.scoreCount) / 10.0;
	}

	private static String[] star(String id) {
		for (String[] s : STARS) if (s[0].equals(id)) return s;
		return null;
	}

	private static String starImage(String[] s) { return IMAGE_ADDR + "/star/" + s[0] + "/" + s[3] + ".png"; }

	private static String band(int sim) {
		return sim >= 90 ? "简直是一个模子里刻出来的" : sim >= 80 ? "眉眼之间非常神似" : sim >= 70 ? "气质颇为相近" : sim >= 60 ? "有几分相像" : "略有相似之处";
	}

	// ---- pictures ----

	/** Search pictures are the uploaded bytes (also under /120/); star images and vote icons are
	 *  solid placeholders. */
	private MiniHttp.Reply image(String p) throws IOException {
		byte[] kept = searchImages.get(p.substring(1).replace("/120/", "/"));
		if (kept != null) return new MiniHttp.Reply(200, "png".equals(imageType(kept)) ? "image/png" : "image/jpeg", kept);
		Matcher m = Pattern.compile("/star/(\\d+)/(120/)?(\\d+)\\.png").matcher(p);
		if (m.matches() && star(m.group(1)) != null && star(m.group(1))[3].equals(m.group(3))) {
			return new MiniHttp.Reply(200, "image/png", png(m.group(2) == null ? 240 : 120, p.replace("/120/", "/")));
		}
		m = Pattern.compile("/vote/icon/(\\d+)\\.png").matcher(p);
		int vote = m.matches() ? toInt(m.group(1), 0) : 0;
		return vote >= 1 && vote <= VOTES.length ? new MiniHttp.Reply(200, "image/png", png(64, p)) : null;
	}

	private static String imageType(byte[] b) {
		// The JPEG test checks only the two start bytes, and the PNG test checks only the first
		// four of the eight signature bytes that the PNG standard defines, so any other picture
		// format, GIF for example, gives null and is refused as a wrong format.
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
		return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "png" : null;
	}

	/** A solid square PNG, its colour from the path's hash. */
	static byte[] png(int size, String path) throws IOException {
		int rgb = (path.hashCode() & 0x7f7f7f) + 0x404040;
		byte[] row = new byte[1 + 3 * size];
		for (int x = 0; x < size; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < size; y++) z.write(row);
		}
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(d, "IHDR", new byte[] {0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0});
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(bytes(type));
		crc.update(data);
		d.writeInt(data.length);
		d.write(bytes(type));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- answers ----

	private static MiniHttp.Reply ok(Object result) {
		return json(obj("is_error", false, "error_code", 0, "error_msg", "", "result", result));
	}

	private static MiniHttp.Reply error(int code, String msg) {
		return json(obj("is_error", true, "error_code", code, "error_msg", msg));
	}

	private static MiniHttp.Reply userAnswer(String code, String msg, String key, Object value) {
		Map<String, Object> m = obj("error_code", code, "error_msg", msg);
		if (key != null) m.put(key, value);
		return json(m);
	}

	private static MiniHttp.Reply json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return new MiniHttp.Reply(200, "application/json; charset=UTF-8", bytes(sb.toString()));
	}

	private static MiniHttp.Reply html(String title, String text) {
		return new MiniHttp.Reply(200, "text/html; charset=UTF-8", bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ title + "</title></head><body><p>" + text + "</p></body></html>"));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON of maps, lists, strings, numbers and booleans. */
	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			sb.append(map ? '{' : '[');
			String sep = "";
			for (Object v : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				sb.append(sep);
				sep = ",";
				if (map) {
					write(sb, String.valueOf(((Map.Entry<?, ?>) v).getKey()));
					sb.append(':');
					v = ((Map.Entry<?, ?>) v).getValue();
				}
				write(sb, v);
			}
			sb.append(map ? '}' : ']');
		} else if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	private static byte[] bytes(String s) { return s.getBytes(UTF_8); }

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static byte[] digest(byte[] data) { return hashBytes(data, null); }

	private static int hash(byte[] a, byte[] b) {
		byte[] d = hashBytes(a, b);
		return ((d[0] & 0x7f) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
	}

	private static byte[] hashBytes(byte[] a, byte[] b) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(a);
			if (b != null) md.update(b);
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
