/*
 * Stands in for the app's own HTTP backend (every *.example host on /tcm.php and /api.php) and for the
 * http endpoints of the social networks the app signs in with and posts to (Kaixin, Sina, Renren, QQ).
 * JDK only (com.sun.net.httpserver), on 127.0.0.1:80, and with the same routes on 127.0.0.1:443 for the
 * https endpoints (QQ's graph.qq.com and open.t.qq.com), with the self-signed certificate for those names in
 * stubs/backend/tls.p12 (password "backend"), which the JVM trusts through -Djavax.net.ssl.trustStore. The
 * JVM reaches it by name through stubs/hosts.
 *
 * State lives in memory, seeded at start from seed.tsv (-Dbackend.seed=PATH, else the class-path
 * resource backend/seed.tsv, else stubs/backend/seed.tsv below the working directory or a parent).
 * Start: backend.Server.ensureRunning() in a JVM, or `java -cp target/classes backend.Server`,
 * or `java stubs/backend/Server.java` from the project root.
 * Switches: -Dbackend.strictSign=true rejects a wrong request signature (default: logged only);
 * -Dbackend.verbose=true logs every request.
 *
 * Admin calls (the shop's till), GET or POST on /tcm.php of any host:
 *   mod=admin&ac=purchase&card_id=C&amount=CENTS[&prepay=CENTS&cash=CENTS&point=N&coupon=TYPE:N
 *       &store_id=S&award_prepay=CENTS&award_point=N&award_coupon=TYPE:N&to_prize=yes|no]
 *   mod=admin&ac=deposit&card_id=C&amount=CENTS[&award_prepay=CENTS&store_id=S]
 *   mod=admin&ac=message&content=TEXT[&merchant_id=M&account_id=A (default: all)]
 * Each records a transaction (or message) that consume_record/consume_detail and the pollers then show.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
	static final Map<String, List<Map<String, String>>> db = new LinkedHashMap<>();
	static final Map<String, String> cfg = new HashMap<>();
	static final Map<String, String[]> codes = new HashMap<>(); // use:mobile -> {code, expiry ms, verified}
	static final Map<String, Set<String>> acked = new HashMap<>(); // receiver -> message ids delivered
	static final Map<String, String[]> oauth = new HashMap<>(); // token -> {secret, verifier|uid, callback}
	static final boolean STRICT = Boolean.getBoolean("backend.strictSign");
	static final boolean VERBOSE = Boolean.getBoolean("backend.verbose");
	static int seq = 1000;
	static boolean checked;

	interface Handler { Object handle(Map<String, String> p, HttpExchange ex) throws Exception; }
	static final Map<String, Handler> routes = new HashMap<>();
	static final Map<String, String> byAc = new HashMap<>();

	/** Starts the server in this JVM unless one already listens on 127.0.0.1:80 and 443. */
	public static synchronized void ensureRunning() {
		if (checked)
			return;
		IOException[] err = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				start();
			} catch (BindException e) {
				log("port 80 or 443 in use, assuming the backend already runs");
			} catch (IOException e) {
				err[0] = e;
			}
		});
		t.setDaemon(true); // the server's own threads inherit it, so they never keep the JVM alive
		t.start();
		try {
			t.join();
		} catch (InterruptedException ignored) {
		}
		if (err[0] != null)
			throw new IllegalStateException("backend did not start", err[0]);
		checked = true;
	}

	public static void main(String[] args) throws IOException {
		start();
		log("listening on 127.0.0.1:80 and 443");
	}

	static void start() throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer tls = null;
		try {
			tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			load();
		} catch (IOException e) {
			s.stop(0);
			if (tls != null)
				tls.stop(0);
			throw e;
		}
		for (HttpServer server : List.of(s, tls)) {
			server.createContext("/", Server::serve);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	/** The https side's key: tls.p12 beside seed.tsv (stubs/backend below the working directory or a parent). */
	static SSLContext tlsContext() throws IOException {
		Path f = find("stubs/backend/tls.p12");
		if (f == null)
			throw new IOException("backend tls.p12 not found");
		char[] password = "backend".toCharArray();
		try (InputStream in = Files.newInputStream(f)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException("backend tls.p12 unreadable", e);
		}
	}

	/** The file at this path below the working directory or one of its parents, or null. */
	static Path find(String path) {
		for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent())
			if (Files.exists(d.resolve(path)))
				return d.resolve(path);
		return null;
	}

	static void log(String s) {
		System.out.println("[backend] " + s);
	}

	// ---------------------------------------------------------------- seed

	static void load() throws IOException {
		List<String> lines = null;
		String path = System.getProperty("backend.seed");
		if (path != null)
			lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		if (lines == null) {
			InputStream in = Server.class.getResourceAsStream("/backend/seed.tsv");
			if (in != null)
				try (in) {
					lines = Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
				}
		}
		Path seed = lines == null ? find("stubs/backend/seed.tsv") : null;
		if (seed != null)
			lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
		if (lines == null)
			throw new IOException("backend seed.tsv not found");
		db.clear();
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t");
			Map<String, String> r = new LinkedHashMap<>();
			for (int i = 1; i < f.length; i++) {
				int eq = f[i].indexOf('=');
				if (eq > 0)
					r.put(f[i].substring(0, eq), f[i].substring(eq + 1).replace("\\n", "\n"));
			}
			if (f[0].equals("config"))
				cfg.putAll(r);
			else
				all(f[0]).add(r);
		}
		routes();
	}

	public static List<Map<String, String>> all(String kind) {
		return db.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	static Map<String, String> one(String kind, String key, String val) {
		if (val == null)
			return null;
		for (Map<String, String> r : all(kind))
			if (val.equals(r.get(key)))
				return r;
		return null;
	}

	static Map<String, String> add(String kind, Object... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1].toString());
		all(kind).add(r);
		return r;
	}

	static String v(Map<String, String> r, String k) {
		String s = r == null ? null : r.get(k);
		return s == null || s.isEmpty() ? null : s;
	}

	static long n(Map<String, String> r, String k) {
		String s = v(r, k);
		return s == null ? 0 : Long.parseLong(s.trim());
	}

	static boolean yes(Map<String, String> r, String k) {
		return "yes".equals(v(r, k));
	}

	static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		if (s != null)
			for (String x : s.split(","))
				if (!x.isBlank())
					l.add(x.trim());
		return l;
	}

	/** "t1:2,t2:1" -> ordered map */
	static Map<String, Integer> counts(String s) {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (String x : list(s)) {
			String[] a = x.split(":");
			m.merge(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1, Integer::sum);
		}
		return m;
	}

	static String counts(Map<String, Integer> m) {
		StringBuilder b = new StringBuilder();
		m.forEach((k, c) -> {
			if (c > 0)
				b.append(b.length() > 0 ? "," : "").append(k).append(':').append(c);
		});
		return b.toString();
	}

	static String id(String prefix) {
		return prefix + (++seq);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String time(long sec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000));
	}

	static String img(String path) {
		return path == null ? null : path.startsWith("/") ? cfg.get("img_host") + path : path;
	}

	// ---------------------------------------------------------------- http

	static void serve(HttpExchange ex) throws IOException {
		Object res;
		Map<String, String> p = new LinkedHashMap<>();
		try {
			form(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod()))
				body(ex, p);
			String path = ex.getRequestURI().getPath();
			if (VERBOSE)
				log(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + p);
			synchronized (db) {
				if (path.equals("/tcm.php") || path.equals("/api.php"))
					res = api(p, ex);
				else if (path.startsWith("/img/"))
					res = image(path);
				else if (path.equals("/agreement.html"))
					res = html("用户协议", "<p>本协议是您与会员卡服务之间关于使用本应用的约定。</p>");
				else
					res = social(path, p, ex);
			}
		} catch (Exception e) {
			log("error: " + e);
			res = fail("服务器错误：" + e.getMessage());
		}
		Raw raw = res instanceof Raw ? (Raw) res : new Raw(200, "application/json; charset=utf-8", json(res));
		if (raw.location != null)
			ex.getResponseHeaders().set("Location", raw.location);
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(raw.body);
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String val = eq < 0 ? "" : kv.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
		}
	}

	/** a form body, url-encoded or multipart (the file parts are dropped) */
	static void body(HttpExchange ex, Map<String, String> p) throws IOException {
		byte[] b = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/")) {
			form(new String(b, StandardCharsets.UTF_8), p);
			return;
		}
		String all = new String(b, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename)?").matcher(part);
			if (head > 0 && m.find() && m.group(2) == null)
				p.put(m.group(1), new String(part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1),
						StandardCharsets.UTF_8));
		}
	}

	static class Raw {
		int status;
		String type;
		byte[] body;
		String location;

		Raw(int status, String type, Object body) {
			this.status = status;
			this.type = type;
			this.body = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	static Raw html(String title, String body) {
		return new Raw(200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
	}

	static Raw text(String s) {
		return new Raw(200, "text/plain; charset=utf-8", s);
	}

	static Raw redirect(String to) {
		Raw r = new Raw(302, "text/html; charset=utf-8", "<a href=\"" + to + "\">continue</a>");
		r.location = to;
		return r;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		return obj("response", "success", "data", data);
	}

	static Map<String, Object> fail(String info) {
		return obj("response", "fail", "info", info);
	}

	static class Fail extends Exception {
		Fail(String info) {
			super(info);
		}
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	static void json(StringBuilder b, Object o) {
		if (o == null)
			b.append("null");
		else if (o instanceof Number || o instanceof Boolean)
			b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			int i = 0;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(i++ > 0 ? "," : "");
				json(b, e.getKey().toString());
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			int i = 0;
			for (Object x : (Collection<?>) o) {
				b.append(i++ > 0 ? "," : "");
				json(b, x);
			}
			b.append(']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c == '\n')
					b.append("\\n");
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- dispatch

	static void route(String mod, String ac, Handler h) {
		routes.put(mod + "/" + ac, h);
		byAc.putIfAbsent(ac, mod + "/" + ac);
	}

	static Object api(Map<String, String> p, HttpExchange ex) throws Exception {
		String mod = p.get("mod"), ac = p.get("ac");
		Handler h = routes.get(mod + "/" + ac);
		if (h == null && byAc.containsKey(ac))
			h = routes.get(byAc.get(ac));
		if (h == null)
			return fail("unknown call " + mod + "/" + ac);
		if (!signOk(p) && STRICT)
			return fail("签名错误");
		try {
			return h.handle(p, ex);
		} catch (Fail f) {
			return fail(f.getMessage());
		}
	}

	/** md5 over the sorted params plus "sn=" + secret (+ the account's password MD5). */
	static boolean signOk(Map<String, String> p) {
		String sign = p.get("sign");
		if (sign == null || "alipay_callback".equals(p.get("ac")))
			return true;
		TreeMap<String, String> sorted = new TreeMap<>(p);
		sorted.remove("sign");
		StringBuilder pre = new StringBuilder();
		sorted.forEach((k, val) -> pre.append(k).append('=').append(enc(val)).append('&'));
		String secret = cfg.get("secret");
		List<String> keys = new ArrayList<>(List.of(secret));
		Map<String, String> a = one("account", "_id", p.get("account_id"));
		if (a == null)
			a = one("account", "mobile", p.get("mobile"));
		if (v(a, "password") != null)
			keys.add(secret + a.get("password"));
		if (p.get("password") != null)
			keys.add(secret + p.get("password"));
		for (String k : keys)
			if (md5(pre + "sn=" + enc(k)).equalsIgnoreCase(sign))
				return true;
		log("sign mismatch on " + p.get("mod") + "/" + p.get("ac") + " (a param sent as null cannot be verified)");
		return false;
	}

	static String need(Map<String, String> p, String k) throws Fail {
		String s = p.get(k);
		if (s == null || s.isEmpty())
			throw new Fail("缺少参数 " + k);
		return s;
	}

	static String opt(Map<String, String> p, String k) {
		String s = p.get(k);
		return s == null || s.isEmpty() ? null : s;
	}

	static Map<String, String> account(Map<String, String> p) throws Fail {
		Map<String, String> a = one("account", "_id", need(p, "account_id"));
		if (a == null)
			throw new Fail("账号不存在");
		return a;
	}

	static Map<String, String> optAccount(Map<String, String> p) {
		return one("account", "_id", opt(p, "account_id"));
	}

	static Map<String, String> merchant(String id) throws Fail {
		Map<String, String> m = one("merchant", "merchant_id", id);
		if (m == null)
			throw new Fail("商户不存在");
		return m;
	}

	static Map<String, String> card(String id) throws Fail {
		Map<String, String> c = one("card", "card_id", id);
		if (c == null)
			throw new Fail("卡号不存在");
		return c;
	}

	/** a card of the account: it must be bound to it */
	static Map<String, String> myCard(Map<String, String> p) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		if (!c.get("owner").equals(account(p).get("_id")))
			throw new Fail("您未绑定该卡");
		return c;
	}

	static List<Map<String, String>> cardsOf(Map<String, String> a) {
		List<Map<String, String>> l = new ArrayList<>();
		if (a != null)
			for (Map<String, String> c : all("card"))
				if (a.get("_id").equals(c.get("owner")))
					l.add(c);
		l.sort(Comparator.comparingLong(c -> n(c, "sort_index")));
		return l;
	}

	static Map<String, String> cardAt(Map<String, String> a, String merchantId) {
		for (Map<String, String> c : cardsOf(a))
			if (c.get("merchant_id").equals(merchantId))
				return c;
		return null;
	}

	static Map<String, String> newCard(Map<String, String> a, Map<String, String> m) {
		String cid;
		do
			cid = String.format("62259%011d", Math.floorMod(new Random().nextLong(), 100000000000L));
		while (one("card", "card_id", cid) != null);
		return add("card", "card_id", cid, "merchant_id", m.get("merchant_id"), "validcode", "", "card_random",
				String.valueOf((char) ('A' + new Random().nextInt(26))) + new Random().nextInt(10), "owner", a.get("_id"),
				"status", "activate", "sort_index", cardsOf(a).size() + 1, "prepay_balance", 0, "points", 0,
				"point_total", 0, "point_this_year", 0, "point_last_year", 0, "prepay_date", "", "coupons", "");
	}

	static List<String> ids(List<Map<String, String>> cards) {
		List<String> l = new ArrayList<>();
		for (Map<String, String> c : cards)
			l.add(c.get("card_id"));
		return l;
	}

	// ---------------------------------------------------------------- JSON shapes

	static Map<String, Object> tmpMerchant(Map<String, String> m, Map<String, String> a) {
		return obj("merchant_id", m.get("merchant_id"), "merchant_name", v(m, "merchant_name"), "merchant_logo",
				img(v(m, "merchant_logo")), "card_type", m.get("card_type"), "create_time", n(m, "create_time"),
				"is_delete", "no", "describe", v(m, "describe"), "description", v(m, "description"), "first_describe",
				v(m, "first_describe"), "second_describe", v(m, "second_describe"), "new_get", v(m, "new_get"),
				"old_get", v(m, "old_get"), "bound_status", cardAt(a, m.get("merchant_id")) != null ? "yes" : "no",
				"show_birthday", yes(m, "show_birthday") ? "yes" : "no", "sort_index", n(m, "hot"));
	}

	static List<Object> storesOf(String merchantId, String city) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> s : all("store"))
			if (s.get("merchant_id").equals(merchantId) && (city == null || city.equals(s.get("city"))))
				l.add(store(s));
		return l;
	}

	static Map<String, Object> store(Map<String, String> s) {
		return obj("store_id", s.get("store_id"), "short_name", s.get("short_name"), "address", s.get("address"),
				"phone", s.get("phone"));
	}

	/** stores grouped by city, the given city first */
	static List<Object> byCity(List<Map<String, String>> stores, String city) {
		Map<String, List<Object>> g = new LinkedHashMap<>();
		if (city != null)
			for (Map<String, String> s : stores)
				if (city.equals(s.get("city")))
					g.computeIfAbsent(city, k -> new ArrayList<>());
		for (Map<String, String> s : stores)
			g.computeIfAbsent(s.get("city"), k -> new ArrayList<>()).add(store(s));
		List<Object> l = new ArrayList<>();
		g.forEach((c, ss) -> l.add(obj("city", c, "store", ss)));
		return l;
	}

	static Map<String, Object> couponMerchant(Map<String, String> cm) {
		return obj("merchantId", cm.get("merchantId"), "merchant_name", cm.get("merchant_name"), "phone_logo",
				img(v(cm, "phone_logo")), "sort_index", n(cm, "sort_index"), "new_time", n(cm, "new_time"), "is_delete",
				"no", "show_coupon", yes(cm, "show_coupon") ? "yes" : "no", "merchants_label_coupon",
				v(cm, "merchants_label_coupon"));
	}

	static Map<String, Object> discount(Map<String, String> d) {
		return obj("product_id", d.get("product_id"), "coupon_name", d.get("coupon_name"), "description",
				v(d, "description"), "small_img", img(v(d, "small_img")), "big_img", img(v(d, "big_img")), "price",
				v(d, "price"), "other", v(d, "other"), "perioddate", v(d, "perioddate"), "sort_index",
				n(d, "sort_index"), "is_delete", "no", "is_all_store", yes(d, "is_all_store") ? "yes" : "no",
				"create_time", n(d, "create_time"));
	}

	static List<Map<String, String>> productsOf(String cmId) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> d : all("product"))
			if (d.get("merchantId").equals(cmId))
				l.add(d);
		l.sort((x, y) -> Long.compare(n(y, "sort_index"), n(x, "sort_index")));
		return l;
	}

	static List<Object> discounts(String cmId) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> d : productsOf(cmId))
			l.add(discount(d));
		return l;
	}

	/** coupon merchants of a city (all of them when no city is asked) */
	static List<Map<String, String>> couponMerchants(String city, String search) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> cm : all("coupon_merchant")) {
			if (city != null && !list(cm.get("cities")).contains(city))
				continue;
			boolean hit = search == null || cm.get("merchant_name").contains(search);
			for (Map<String, String> d : productsOf(cm.get("merchantId")))
				hit |= d.get("coupon_name").contains(search == null ? "" : search);
			if (hit)
				l.add(cm);
		}
		l.sort((x, y) -> Long.compare(n(y, "sort_index"), n(x, "sort_index")));
		return l;
	}

	static Map<String, Object> transItem(Map<String, String> t) {
		Map<String, String> s = one("store", "store_id", t.get("store_id"));
		Map<String, String> c = one("card", "card_id", t.get("card_id"));
		boolean record = "record".equals(t.get("type"));
		return obj("type", t.get("type"), "trans_id", t.get("trans_id"), "card_id", t.get("card_id"), "store_id",
				v(t, "store_id"), "store_name", v(s, "short_name"), "merchant_id", c.get("merchant_id"), "trans_time",
				t.get("trans_time"), "total_amount", n(t, "total"), "to_prize", yes(t, "to_prize") ? "yes" : "no",
				"is_backout", yes(t, "is_backout") ? "yes" : "no", "comment_status",
				record ? (v(t, "comment") != null ? "yes" : "no") : null);
	}

	static List<Object> couponItems(String counts) {
		List<Object> l = new ArrayList<>();
		counts(counts).forEach((type, num) -> {
			Map<String, String> ct = one("coupon_type", "type_id", type);
			l.add(obj("coupon_name", ct == null ? type : ct.get("coupon_name"), "num", num));
		});
		return l;
	}

	static Map<String, Object> shares(String text) {
		return obj("sina", text, "kaixin", text, "qq", text, "renren", text);
	}

	static String merchantName(String id) {
		Map<String, String> m = one("merchant", "merchant_id", id);
		if (m == null)
			m = one("coupon_merchant", "merchantId", id);
		return m == null ? "" : m.get("merchant_name");
	}

	// ---------------------------------------------------------------- account

	static final Pattern MOBILE = Pattern.compile("^1[3458]\\d{9}$");

	static String sendCode(String use, String mobile) throws Fail {
		if (mobile == null || !MOBILE.matcher(mobile).matches())
			throw new Fail("手机号码格式不正确");
		String code = cfg.getOrDefault("sms_code", "");
		if (code.isEmpty())
			code = String.format("%06d", new Random().nextInt(1000000));
		codes.put(use + ":" + mobile, new String[] { code, "" + (System.currentTimeMillis() + 600_000), "no" });
		// Nothing is texted here: the code only goes to this log, and it is fixed when config sets
		// sms_code, whereas a real verification service delivers it to the phone by SMS.
		log("SMS code for " + mobile + " (" + use + "): " + code);
		return code;
	}

	static void checkCode(String use, String mobile, String code) throws Fail {
		String[] c = codes.get(use + ":" + mobile);
		if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis())
			throw new Fail("请先获取验证码");
		if (!c[0].equals(code))
			throw new Fail("验证码错误");
		c[2] = "yes";
	}

	static Object validcode(Map<String, String> p, HttpExchange ex) throws Fail {
		String mobile = need(p, "mobile"), use = p.getOrDefault("use", "register");
		if (opt(p, "validcode") != null) {
			checkCode(use, mobile, p.get("validcode"));
			return obj("response", "success", "info", "验证码可用");
		}
		if ("register".equals(use) && one("account", "mobile", mobile) != null)
			throw new Fail("该手机号已注册");
		sendCode(use, mobile);
		return obj("response", "success", "info", "验证码已发送");
	}

	static Object register(Map<String, String> p, HttpExchange ex) throws Fail {
		String mobile = need(p, "mobile"), pw = need(p, "password");
		if (one("account", "mobile", mobile) != null)
			throw new Fail("该手机号已注册");
		String[] c = codes.get("register:" + mobile);
		if (c == null || !"yes".equals(c[2]))
			throw new Fail("请先验证手机号");
		codes.remove("register:" + mobile);
		Map<String, String> a = add("account", "_id", id("u"), "mobile", mobile, "password", pw.toLowerCase(),
				"nickname", "", "true_name", "", "sex", "", "birthday", "", "check_code",
				String.format("%02d", new Random().nextInt(100)), "devices", p.get("mserial"), "sns", "");
		Map<String, Object> d = obj("_id", a.get("_id"), "mobile", mobile, "to_prize", "no");
		Map<String, String> ra = all("reg_award").isEmpty() ? null : all("reg_award").get(0);
		if (ra != null) {
			a.put("reg_award", ra.get("_id"));
			d.put("to_prize", "yes");
			d.put("award_result", obj("level", n(ra, "level"), "name", ra.get("name"), "num", n(ra, "num"), "_id",
					ra.get("_id")));
		}
		return ok(d);
	}

	static Map<String, Object> loginData(Map<String, String> a) {
		List<Map<String, String>> cards = cardsOf(a);
		return obj("nickname", v(a, "nickname"), "check_code", a.get("check_code"), "_id", a.get("_id"),
				"bound_card", ids(cards), "card_random", cards.isEmpty() ? null : cards.get(0).get("card_random"),
				"mobile", v(a, "mobile"));
	}

	static Object login(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a;
		if (opt(p, "account_id") != null)
			a = account(p);
		else {
			a = one("account", "mobile", need(p, "mobile"));
			if (a == null)
				throw new Fail("该手机号未注册");
			if (!need(p, "password").equalsIgnoreCase(a.get("password")))
				throw new Fail("密码错误");
		}
		return ok(loginData(a));
	}

	static Object sns(Map<String, String> p, HttpExchange ex) throws Fail {
		String pair = need(p, "type") + ":" + need(p, "user");
		Map<String, String> a = null;
		for (Map<String, String> x : all("account"))
			if (list(x.get("sns")).contains(pair))
				a = x;
		if (a == null)
			a = add("account", "_id", id("u"), "mobile", "", "password", "", "nickname", "", "true_name", "", "sex",
					"", "birthday", "", "check_code", String.format("%02d", new Random().nextInt(100)), "devices", "",
					"sns", pair);
		Map<String, Object> d = loginData(a);
		d.put("to_prize", "no");
		return ok(d);
	}

	static Object updateAccount(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p);
		if (opt(p, "password") != null) {
			if (!p.get("password").matches("[0-9a-fA-F]{32}"))
				throw new Fail("密码格式不正确");
			if (v(a, "password") != null && !a.get("password").equalsIgnoreCase(p.get("old_password")))
				throw new Fail("原密码错误");
			a.put("password", p.get("password").toLowerCase());
		}
		if (p.get("nickname") != null)
			a.put("nickname", p.get("nickname"));
		return ok(obj());
	}

	static Object updateForSns(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p);
		String mobile = need(p, "snsmobile");
		Map<String, String> other = one("account", "mobile", mobile);
		if (other != null && other != a)
			throw new Fail("该手机号已被其他账号使用");
		if (opt(p, "validcode") == null) {
			sendCode("snsmobile", mobile);
			return obj("response", "success", "info", "验证码已发送");
		}
		checkCode("snsmobile", mobile, p.get("validcode"));
		codes.remove("snsmobile:" + mobile);
		a.put("mobile", mobile);
		return ok(obj());
	}

	static Object retrieve(Map<String, String> p, HttpExchange ex) throws Fail {
		String mobile = need(p, "mobile");
		Map<String, String> a = one("account", "mobile", mobile);
		if (a == null)
			throw new Fail("该手机号未注册");
		if (opt(p, "password") == null) {
			sendCode("reset", mobile);
			return obj("response", "success", "info", "验证码已发送");
		}
		checkCode("reset", mobile, need(p, "validcode"));
		codes.remove("reset:" + mobile);
		a.put("password", p.get("password").toLowerCase());
		return ok(obj());
	}

	static Object memberInfo(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p), c = myCard(p);
		if (!c.get("merchant_id").equals(p.get("merchant_id")))
			throw new Fail("该卡不属于此商户");
		profile(a, p);
		return ok(obj());
	}

	static void profile(Map<String, String> a, Map<String, String> p) {
		for (String k : List.of("true_name", "sex", "birthday"))
			if (opt(p, k) != null)
				a.put(k, p.get(k));
	}

	static Object getAccount(Map<String, String> p, HttpExchange ex) throws Fail {
		List<Map<String, String>> cards = cardsOf(account(p));
		return ok(obj("bound_card", ids(cards), "card_random", cards.isEmpty() ? null : cards.get(0).get("card_random")));
	}

	static Map<String, Object> deviceData(Map<String, String> a) {
		List<Map<String, String>> cards = cardsOf(a);
		return obj("bound_card", ids(cards), "card_random", cards.isEmpty() ? null : cards.get(0).get("card_random"),
				"password", v(a, "password"), "mobile", v(a, "mobile"), "account_id", a.get("_id"));
	}

	static Map<String, String> byDevice(String imsi) {
		for (Map<String, String> a : all("account"))
			for (String d : list(a.get("devices")))
				if (imsi.startsWith(d))
					return a;
		return null;
	}

	static Object isRegister(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = byDevice(need(p, "imsi"));
		if (a == null)
			throw new Fail("该设备未注册");
		return ok(deviceData(a));
	}

	static Object androidRegister(Map<String, String> p, HttpExchange ex) throws Fail {
		String imsi = need(p, "imsi");
		int plus = imsi.lastIndexOf('+');
		String dev = plus < 0 ? imsi : imsi.substring(0, plus);
		if (plus < 0 || !md5(md5(dev + cfg.get("salt"))).equalsIgnoreCase(imsi.substring(plus + 1)))
			throw new Fail("设备校验失败");
		Map<String, String> a = byDevice(dev);
		if (a == null)
			a = add("account", "_id", id("u"), "mobile", "", "password", "", "nickname", "", "true_name", "", "sex",
					"", "birthday", "", "check_code", String.format("%02d", new Random().nextInt(100)), "devices", dev,
					"sns", "");
		return ok(deviceData(a));
	}

	static Object bind(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p), c = card(need(p, "card_id"));
		if (v(c, "validcode") == null || !md5(c.get("validcode")).equalsIgnoreCase(p.get("validcode")))
			throw new Fail("卡号或验证码错误");
		if (opt(p, "merchant_id") != null && !p.get("merchant_id").equals(c.get("merchant_id")))
			throw new Fail("该卡不属于此商户");
		if (v(c, "owner") != null && !c.get("owner").equals(a.get("_id")))
			throw new Fail("该卡已被其他用户绑定");
		if (v(c, "owner") == null) {
			c.put("owner", a.get("_id"));
			c.put("sort_index", "" + cardsOf(a).size());
		}
		return ok(obj("status", c.get("status")));
	}

	static Object unbind(Map<String, String> p, HttpExchange ex) throws Fail {
		myCard(p).put("owner", "");
		return ok(obj());
	}

	static Object myCards(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p);
		String search = opt(p, "search");
		List<Object> l = new ArrayList<>();
		for (Map<String, String> c : cardsOf(a)) {
			Map<String, String> m = merchant(c.get("merchant_id"));
			if (search != null && !m.get("merchant_name").contains(search) && !c.get("card_id").contains(search))
				continue;
			Map<String, Object> d = tmpMerchant(m, a);
			d.putAll(obj("card_id", c.get("card_id"), "sort_index", n(c, "sort_index"), "card_random",
					c.get("card_random"), "status", c.get("status")));
			d.put("stores", storesOf(m.get("merchant_id"), null));
			l.add(d);
		}
		Map<String, Object> r = ok(l);
		r.put("check_code", a.get("check_code"));
		r.put("is_auto_bound", "no");
		return r;
	}

	static Object cardInfo(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		Map<String, Object> d = tmpMerchant(merchant(c.get("merchant_id")), optAccount(p));
		d.put("stores", storesOf(c.get("merchant_id"), null));
		return ok(d);
	}

	static Object balance(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = myCard(p), m = merchant(c.get("merchant_id"));
		List<List<Object>> kinds = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		counts(c.get("coupons")).forEach((type, num) -> {
			Map<String, String> ct = one("coupon_type", "type_id", type);
			if (ct != null && num > 0)
				kinds.get((int) n(ct, "kind")).add(obj("coupon_name", ct.get("coupon_name"), "type_id", type, "num", num));
		});
		return ok(obj("merchant_name", m.get("merchant_name"), "merchant_id", m.get("merchant_id"), "prepay_balance",
				n(c, "prepay_balance"), "point_balance", n(c, "points"), "point_is_forever",
				yes(m, "point_is_forever") ? "yes" : "no", "point_total", v(c, "point_total"), "point_this_year",
				v(c, "point_this_year"), "point_last_year", v(c, "point_last_year"), "prepay_date",
				v(c, "prepay_date"), "point_is_cash", yes(m, "point_is_cash") ? "yes" : "no", "merchant_logo",
				img(v(m, "merchant_logo")), "coupon_balance", kinds.get(0), "gift_coupon_balance", kinds.get(1),
				"discount_coupon_balance", kinds.get(2)));
	}

	static Object couponDescribe(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		Map<String, String> ct = one("coupon_type", "type_id", need(p, "type_id"));
		if (ct == null || !counts(c.get("coupons")).containsKey(ct.get("type_id")))
			throw new Fail("该卡没有此优惠券");
		return ok(obj("coupon_name", ct.get("coupon_name"), "money", n(ct, "money"), "valid_type", v(ct, "valid_type"),
				"valid_value", v(ct, "valid_value"), "is_use_at_once", yes(ct, "is_use_at_once")
						|| "true".equals(ct.get("is_use_at_once")),
				"limited_money", n(ct, "limited_money"), "use_store_name", v(ct, "use_store_name"), "create_time",
				v(ct, "create_time"), "validtime", v(ct, "validtime"), "print_describe", v(ct, "print_describe"),
				"validdate", v(ct, "validdate"), "limit_condition", v(ct, "limit_condition")));
	}

	static Object dynamicKey(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p);
		if (!a.get("check_code").equals(p.get("check_code")))
			throw new Fail("校验码错误，请重新登录");
		String key;
		do
			key = String.format("%04d", new Random().nextInt(10000));
		while (key.equals(a.get("check_code")));
		a.put("check_code", key); // the next fetch sends this key
		return ok(key);
	}

	static Object awardToPrize(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p);
		if (v(a, "reg_award") == null || !a.get("reg_award").equals(p.get("award_id")))
			throw new Fail("没有可领取的奖品");
		if (yes(a, "reg_award_taken"))
			throw new Fail("奖品已领取");
		a.put("reg_award_taken", "yes");
		return ok(obj());
	}

	// ---------------------------------------------------------------- version, city, feedback

	static Object feedback(Map<String, String> p, HttpExchange ex) throws Fail {
		add("feedback", "name", p.get("name"), "contact", p.get("contact"), "comment", need(p, "comment"), "time",
				time(now()));
		return ok(obj());
	}

	static Object lastVersion(Map<String, String> p, HttpExchange ex) {
		Map<String, String> ver = all("version").get(all("version").size() - 1);
		long card = 0, coupon = 0;
		for (Map<String, String> m : all("merchant"))
			card = Math.max(card, n(m, "create_time"));
		for (Map<String, String> m : all("coupon_merchant"))
			coupon = Math.max(coupon, n(m, "new_time"));
		for (Map<String, String> d : all("product"))
			coupon = Math.max(coupon, n(d, "create_time"));
		Map<String, Object> r = ok(obj("index", n(ver, "index"), "name", ver.get("name"), "update_content",
				ver.get("update_content"), "message_number", ver.get("message_number")));
		r.put("card_merchant", card);
		r.put("coupon_merchant", coupon);
		return r;
	}

	static Object cities(Map<String, String> p, HttpExchange ex) {
		List<String> hot = new ArrayList<>(), other = new ArrayList<>();
		for (Map<String, String> c : all("city")) {
			other.add(c.get("name"));
			if (yes(c, "hot"))
				hot.add(c.get("name"));
		}
		return ok(obj("hot", hot, "other", other));
	}

	// ---------------------------------------------------------------- member-card merchants

	static Object newMembers(Map<String, String> p, HttpExchange ex) {
		String city = opt(p, "city"), search = opt(p, "search");
		Map<String, String> a = optAccount(p);
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> m : all("merchant"))
			if ((city == null || list(m.get("cities")).contains(city))
					&& (search == null || m.get("merchant_name").contains(search) || m.get("describe").contains(search)))
				l.add(m);
		String key = "new".equals(p.get("type")) ? "create_time" : "hot";
		l.sort((x, y) -> Long.compare(n(y, key), n(x, key)));
		int size = Integer.parseInt(cfg.getOrDefault("page_size", "10"));
		int page = opt(p, "page") == null ? 1 : Math.max(1, Integer.parseInt(p.get("page")));
		List<Object> cur = new ArrayList<>(), next = new ArrayList<>();
		for (int i = 0; i < l.size(); i++)
			if (i / size == page - 1)
				cur.add(tmpMerchant(l.get(i), a));
			else if (i / size == page)
				next.add(tmpMerchant(l.get(i), a));
		return ok(obj("current", cur, "next", next));
	}

	static Object productDetail(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> m = merchant(need(p, "merchant_id"));
		Map<String, Object> t = tmpMerchant(m, optAccount(p));
		return ok(obj("describe", t.get("describe"), "merchant_name", t.get("merchant_name"), "bound_status",
				t.get("bound_status"), "new_get", t.get("new_get"), "old_get", t.get("old_get"), "show_birthday",
				t.get("show_birthday"), "description", t.get("description"), "prompt", v(m, "prompt"), "stores",
				storesOf(m.get("merchant_id"), null), "card_type", m.get("card_type"), "price", v(m, "price")));
	}

	static Object memberCardDetail(Map<String, String> p, HttpExchange ex) throws Fail {
		return ok(tmpMerchant(merchant(need(p, "merchant_id")), optAccount(p)));
	}

	static Object toNewMember(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p), m = merchant(need(p, "merchant_id"));
		if (!"get".equals(m.get("card_type")))
			throw new Fail("该商户的会员卡不能直接领取");
		Map<String, String> c = cardAt(a, m.get("merchant_id"));
		if ("notChange".equals(p.get("change_user_info"))) {
			boolean known = v(a, "true_name") != null && v(a, "sex") != null
					&& (v(a, "birthday") != null || !yes(m, "show_birthday"));
			if (c == null && known)
				c = newCard(a, m);
			return ok(obj("card_id", c == null ? "" : c.get("card_id")));
		}
		if (opt(p, "true_name") == null || opt(p, "sex") == null || (yes(m, "show_birthday") && opt(p, "birthday") == null))
			throw new Fail("请填写完整的会员资料");
		profile(a, p);
		if (c == null)
			c = newCard(a, m);
		return ok(obj("card_id", c.get("card_id")));
	}

	static Object stores(Map<String, String> p, HttpExchange ex) throws Fail {
		String city = opt(p, "city");
		List<Map<String, String>> l = new ArrayList<>();
		if (opt(p, "coupon_id") != null) {
			Map<String, String> d = one("product", "product_id", p.get("coupon_id"));
			if (d == null)
				throw new Fail("优惠券不存在");
			for (Map<String, String> s : all("store"))
				if (yes(d, "is_all_store") ? s.get("merchant_id").equals(d.get("merchantId"))
						: list(d.get("stores")).contains(s.get("store_id")))
					l.add(s);
		} else {
			String mid = need(p, "merchant_id");
			for (Map<String, String> s : all("store"))
				if (s.get("merchant_id").equals(mid))
					l.add(s);
		}
		if ("find_can_trans_store".equals(p.get("ac"))) {
			List<Object> flat = new ArrayList<>();
			for (Map<String, String> s : l)
				if (city == null || city.equals(s.get("city")))
					flat.add(obj("short_name", s.get("short_name"), "store_id", s.get("store_id"), "longitude",
							Double.parseDouble(s.get("longitude")), "latitude", Double.parseDouble(s.get("latitude")),
							"address", s.get("address")));
			return ok(flat);
		}
		return ok(byCity(l, city));
	}

	static Object areaStores(Map<String, String> p, HttpExchange ex) throws Fail {
		double lo = Double.parseDouble(need(p, "lo")), la = Double.parseDouble(need(p, "la"));
		List<Object[]> l = new ArrayList<>();
		for (Map<String, String> c : cardsOf(account(p)))
			for (Map<String, String> s : all("store"))
				if (s.get("merchant_id").equals(c.get("merchant_id")))
					l.add(new Object[] { Math.hypot(lo - Double.parseDouble(s.get("longitude")),
							la - Double.parseDouble(s.get("latitude"))), s, c });
		l.sort(Comparator.comparingDouble(x -> (Double) x[0]));
		List<Object> r = new ArrayList<>();
		for (Object[] x : l) {
			@SuppressWarnings("unchecked")
			Map<String, String> s = (Map<String, String>) x[1], c = (Map<String, String>) x[2];
			r.add(obj("store_id", s.get("store_id"), "name", s.get("short_name"), "merchant_id", s.get("merchant_id"),
					"card_id", c.get("card_id")));
		}
		return ok(r);
	}

	// ---------------------------------------------------------------- coupon merchants, codes

	static Object products(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> cm = one("coupon_merchant", "merchantId", need(p, "merchant_id"));
		if (cm == null)
			throw new Fail("商户不存在");
		return ok(obj("show_coupon", yes(cm, "show_coupon") ? "yes" : "no", "merchants_label_coupon",
				v(cm, "merchants_label_coupon"), "data", discounts(cm.get("merchantId"))));
	}

	static Object couponList(Map<String, String> p, HttpExchange ex) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> cm : couponMerchants(opt(p, "city"), opt(p, "search")))
			l.add(couponMerchant(cm));
		return ok(List.of(obj("data", l)));
	}

	static Object allProducts(Map<String, String> p, HttpExchange ex) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> cm : couponMerchants(opt(p, "city"), null)) {
			Map<String, Object> o = couponMerchant(cm);
			o.put("coupons", discounts(cm.get("merchantId")));
			l.add(o);
		}
		return ok(l);
	}

	static Object toCollect(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> d = one("product", "product_id", need(p, "coupon_id"));
		if (d == null)
			throw new Fail("优惠券不存在");
		String code;
		do
			code = String.format("%08d", new Random().nextInt(100000000));
		while (one("coupon_code", "coupon_code", code) != null);
		long t = now();
		String period = v(d, "perioddate");
		String expire = period != null && period.contains("--") ? period.substring(period.indexOf("--") + 2)
				: time(t + 30 * 86400L).substring(0, 10);
		add("coupon_code", "coupon_code", code, "coupon_id", d.get("product_id"), "create_time", t, "expire", expire,
				"udid", udid(ex));
		return ok(obj("coupon_code", code, "coupon_id", d.get("product_id"), "create_time", time(t), "expire", expire));
	}

	static Object findCollect(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = one("coupon_code", "coupon_code", need(p, "coupon_code"));
		if (c == null)
			throw new Fail("优惠码不存在");
		return ok(obj("create_time", obj("sec", n(c, "create_time")), "now_time", now()));
	}

	static Object sendEmail(Map<String, String> p, HttpExchange ex) throws Fail {
		String email = need(p, "email");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail("邮箱格式不正确");
		if (one("product", "product_id", need(p, "coupon_id")) == null)
			throw new Fail("优惠券不存在");
		add("email", "email", email, "coupon_id", p.get("coupon_id"), "time", time(now()));
		return ok(obj());
	}

	static String udid(HttpExchange ex) {
		String ua = ex.getRequestHeaders().getFirst("user-agent");
		Matcher m = Pattern.compile("\"udid\"\\s*:\\s*\"([^\"]*)\"").matcher(ua == null ? "" : ua);
		return m.find() ? m.group(1) : "";
	}

	// ---------------------------------------------------------------- comments, transactions, prizes

	static Object convertContent(Map<String, String> p, HttpExchange ex) throws Fail {
		String text = cfg.get("share_tpl").replace("{content}", need(p, "content")).replace("{merchant}",
				merchantName(p.get("merchant_id")));
		return ok(shares(text));
	}

	static Map<String, String> trans(Map<String, String> p) throws Fail {
		Map<String, String> t = one("trans", "trans_id", need(p, "trans_id"));
		if (t == null || (opt(p, "card_id") != null && !t.get("card_id").equals(p.get("card_id"))))
			throw new Fail("交易记录不存在");
		return t;
	}

	static final List<String> OVERALL = List.of("bad", "general", "good"),
			STARS = List.of("one", "two", "three", "four", "five");

	static Object toComment(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> t = trans(p), c = myCard(p);
		if (!"record".equals(t.get("type")) || yes(t, "is_backout"))
			throw new Fail("该交易不能评价");
		Map<String, String> cm = one("comment", "_id", v(t, "comment"));
		if (cm == null) {
			if (!OVERALL.contains(p.get("overall")) || !STARS.contains(p.get("taste"))
					|| !STARS.contains(p.get("service")) || !STARS.contains(p.get("environ")))
				throw new Fail("请完成评分");
			cm = add("comment", "_id", id("cm"), "trans_id", t.get("trans_id"), "overall", p.get("overall"), "service",
					p.get("service"), "environ", p.get("environ"), "taste", p.get("taste"), "content",
					p.getOrDefault("content", ""), "reply", "");
			t.put("comment", cm.get("_id"));
		}
		String text = cfg.get("share_tpl").replace("{content}", cm.get("content")).replace("{merchant}",
				merchantName(c.get("merchant_id")));
		return ok(obj("_id", cm.get("_id"), "share", shares(text)));
	}

	static Object consumeRecord(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		String type = p.getOrDefault("type", "all");
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> t : all("trans"))
			if (t.get("card_id").equals(c.get("card_id")) && ("all".equals(type) || type.equals(t.get("type"))))
				l.add(t);
		Collections.reverse(l);
		l.sort((x, y) -> y.get("trans_time").compareTo(x.get("trans_time")));
		List<Object> r = new ArrayList<>();
		for (Map<String, String> t : l)
			r.add(transItem(t));
		return ok(r);
	}

	static Object consumeDetail(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> t = trans(p);
		Map<String, String> c = card(t.get("card_id")), m = merchant(c.get("merchant_id"));
		Map<String, String> s = one("store", "store_id", t.get("store_id"));
		Map<String, String> cm = one("comment", "_id", v(t, "comment"));
		Map<String, Object> d = obj("trans_time", t.get("trans_time"), "backout_trans_time", v(t, "backout_time"),
				"trans_cash", n(t, "cash"), "store_name", v(s, "short_name"), "merchant_id", c.get("merchant_id"),
				"store_id", v(t, "store_id"), "trans_amount", n(t, "total"), "point_unit", v(m, "point_unit"),
				"trans_point", n(t, "point") != 0 ? n(t, "point") : null, "trans_prepay", n(t, "prepay"),
				"trans_coupon", couponItems(t.get("coupons")), "award_prepay", n(t, "award_prepay"), "award_point",
				n(t, "award_point") != 0 ? n(t, "award_point") : null, "award_coupon", couponItems(t.get("award_coupons")));
		if (cm != null)
			d.put("comment", obj("_id", cm.get("_id"), "overall", cm.get("overall"), "service", cm.get("service"),
					"environ", cm.get("environ"), "taste", cm.get("taste"), "content", cm.get("content"), "reply",
					v(cm, "reply") == null ? null : obj("content", cm.get("reply"))));
		if (!d.containsKey("trans_point") && !d.containsKey("award_point"))
			d.remove("point_unit");
		return ok(d);
	}

	static Object drawPrizes(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> t = trans(p), c = myCard(p), m = merchant(c.get("merchant_id"));
		if (v(t, "comment") == null)
			throw new Fail("请先评价");
		if ("2".equals(p.get("step"))) {
			if (!yes(t, "drawn")) {
				if (!yes(t, "to_prize") || n(t, "level") <= 0)
					throw new Fail("该交易没有抽奖机会");
				Map<String, Integer> award = counts(v(m, "grade_award"));
				Map<String, Integer> held = counts(c.get("coupons"));
				award.forEach((type, num) -> held.merge(type, num, Integer::sum));
				c.put("coupons", counts(held));
				t.put("prize_coupons", counts(award)); // the purchase keeps its own award_coupons
				t.put("drawn", "yes");
				t.put("to_prize", "no");
			}
			Map<String, Integer> award = counts(t.get("prize_coupons"));
			if (award.isEmpty())
				throw new Fail("该交易没有抽奖机会");
			String type = award.keySet().iterator().next();
			String name = one("coupon_type", "type_id", type).get("coupon_name");
			String share = cfg.get("grade_share_tpl").replace("{merchant}", m.get("merchant_name")).replace("{award}", name);
			return ok(obj("award_value_name", name, "award_num", award.get(type), "share", shares(share)));
		}
		if (!yes(t, "to_prize"))
			throw new Fail("该交易没有抽奖机会");
		if (v(t, "level") == null)
			t.put("level", "" + (counts(v(m, "grade_award")).isEmpty() ? 0 : n(m, "grade_level")));
		if (n(t, "level") == 0)
			t.put("to_prize", "no");
		return ok(obj("level", n(t, "level")));
	}

	static Object noPrize(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> t = trans(p);
		t.put("to_prize", "no");
		t.put("declined", "yes");
		return ok(obj());
	}

	// ---------------------------------------------------------------- pollers, messages

	static List<Map<String, String>> messagesFor(Map<String, String> a) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> g : all("message"))
			if ("all".equals(g.get("to")) || (a != null && a.get("_id").equals(g.get("to"))))
				l.add(g);
		l.sort((x, y) -> Long.compare(n(y, "create_time"), n(x, "create_time")));
		return l;
	}

	static List<Map<String, String>> transFor(Map<String, String> a) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> c : cardsOf(a))
			for (Map<String, String> t : all("trans"))
				if (t.get("card_id").equals(c.get("card_id")))
					l.add(t);
		Collections.reverse(l); // the later of two in the same second first
		l.sort((x, y) -> y.get("trans_time").compareTo(x.get("trans_time")));
		return l;
	}

	static Object pollMessage(Map<String, String> p, HttpExchange ex) {
		Map<String, String> a = optAccount(p);
		String who = a != null ? a.get("_id") : "dev:" + p.getOrDefault("token", udid(ex));
		Set<String> seen = acked.computeIfAbsent(who, k -> new HashSet<>());
		seen.addAll(list(p.get("rmessage")));
		if (opt(p, "rtrans") != null)
			seen.add("trans:" + p.get("rtrans"));
		List<Object> msgs = new ArrayList<>();
		for (Map<String, String> g : messagesFor(a))
			if (!yes(g, "sent") && !seen.contains(g.get("_id")))
				msgs.add(obj("_id", g.get("_id"), "content", g.get("content"), "create_time", n(g, "create_time"),
						"merchant_id", v(g, "merchant_id"), "merchant_name", merchantName(g.get("merchant_id"))));
		Object trans = null;
		for (Map<String, String> t : transFor(a))
			if (!yes(t, "sent") && !seen.contains("trans:" + t.get("trans_id"))) {
				trans = transItem(t);
				break;
			}
		return ok(obj("m_tip", msgs.isEmpty() ? null : "您有" + msgs.size() + "条新消息", "message",
				msgs.isEmpty() ? null : msgs, "trans", trans));
	}

	static Object pollTrans(Map<String, String> p, HttpExchange ex) throws Fail {
		for (Map<String, String> t : transFor(account(p)))
			if (!yes(t, "sent") && !yes(t, "bill_sent")) {
				t.put("bill_sent", "yes");
				return ok(transItem(t));
			}
		throw new Fail("no data");
	}

	static Object getMessage(Map<String, String> p, HttpExchange ex) {
		List<Map<String, String>> l = messagesFor(optAccount(p));
		int size = Math.max(1, Integer.parseInt(p.getOrDefault("page_size", "10")));
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		List<Object> r = new ArrayList<>();
		for (int i = (page - 1) * size; i < Math.min(l.size(), page * size); i++) {
			Map<String, String> g = l.get(i);
			r.add(obj("content", g.get("content"), "create_time", n(g, "create_time"), "merchant_name",
					merchantName(g.get("merchant_id"))));
		}
		return ok(obj("total_row", l.size(), "total_page", Math.max(1, (l.size() + size - 1) / size), "result", r));
	}

	// ---------------------------------------------------------------- payment orders

	static Object alipayTrade(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> a = account(p), m = merchant(need(p, "merchant_id"));
		if (!"buy".equals(m.get("card_type")))
			throw new Fail("该商户的会员卡无需购买");
		if (cardAt(a, m.get("merchant_id")) != null)
			throw new Fail("您已是该商户会员");
		String order = id("o") + now();
		String content = "partner=\"2088000000000000\"&seller=\"pay@merchant.example\"&out_trade_no=\"" + order
				+ "\"&subject=\"" + m.get("merchant_name") + "会员卡\"&body=\"" + m.get("merchant_name") + "会员卡\"&total_fee=\""
				+ String.format("%.2f", n(m, "price") / 100.0) + "\"&notify_url=\"http://mapi.service.example/tcm.php\"";
		add("order", "order_id", order, "account_id", a.get("_id"), "merchant_id", m.get("merchant_id"), "paid", "no");
		return ok(obj("order_params", content + "&sign=\"" + md5(content + cfg.get("secret")) + "\"&sign_type=\"MD5\""));
	}

	static Object alipayCallback(Map<String, String> p, HttpExchange ex) throws Fail {
		String content = URLDecoder.decode(need(p, "content"), StandardCharsets.UTF_8);
		Matcher mt = Pattern.compile("out_trade_no=\"?([^\"&]+)").matcher(content);
		Map<String, String> o = mt.find() ? one("order", "order_id", mt.group(1)) : null;
		if (o == null || opt(p, "sign") == null)
			throw new Fail("订单校验失败");
		if (content.contains("success=\"false\""))
			throw new Fail("支付未成功");
		if (!yes(o, "paid")) {
			o.put("paid", "yes");
			Map<String, String> a = one("account", "_id", o.get("account_id")), m = merchant(o.get("merchant_id"));
			if (cardAt(a, m.get("merchant_id")) == null)
				newCard(a, m);
		}
		return ok(obj("order_id", o.get("order_id")));
	}

	// ---------------------------------------------------------------- home, campaigns

	static Map<String, Object> lotto(Map<String, String> mk, Map<String, String> a) {
		String mid = mk.get("merchant_id");
		boolean member = cardAt(a, mid) != null;
		return obj("_id", mk.get("marketing_id"), "type", mk.get("type"), "can_lotto",
				joined(mk, a) != null ? "no" : "yes", "has_bound", member ? "yes" : "no", "is_merchant_member",
				member ? "yes" : "no", "detail", v(mk, "detail"), "surplus", n(mk, "surplus"), "introduce",
				v(mk, "introduce"), "merchant_id", mid, "present", v(mk, "present"), "rule", v(mk, "rule"),
				"describe_img", img(v(mk, "describe_img")), "award_is_display", yes(mk, "award_is_display") ? "yes" : "no");
	}

	static Map<String, String> joined(Map<String, String> mk, Map<String, String> a) {
		if (a != null)
			for (Map<String, String> j : all("join"))
				if (j.get("marketing_id").equals(mk.get("marketing_id")) && j.get("account_id").equals(a.get("_id")))
					return j;
		return null;
	}

	static Object ads(Map<String, String> p, HttpExchange ex) {
		String city = opt(p, "city");
		Map<String, String> a = optAccount(p);
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> ad : all("ad"))
			if (v(ad, "city") == null || ad.get("city").equals(city))
				l.add(ad);
		if (l.size() == 0 || l.stream().allMatch(ad -> v(ad, "city") == null))
			l = all("ad");
		List<Object> r = new ArrayList<>();
		for (Map<String, String> ad : l) {
			String type = ad.get("type"), ref = v(ad, "ref");
			Map<String, Object> o = obj("url", img(ad.get("url")), "description", ad.get("description"), "sort_index",
					n(ad, "sort_index"), "title", ad.get("title"), "_id", ad.get("_id"), "type", type, "label",
					ad.get("label"));
			if ("marketing".equals(type)) {
				o.put("marketing_id", ref);
				o.put("exists_marketing", one("marketing", "marketing_id", ref) != null ? "yes" : "no");
			} else if ("card_get".equals(type)) {
				Map<String, String> m = one("merchant", "merchant_id", ref);
				if (m == null)
					continue;
				o.put("merchant_id", ref);
				o.put("type_result", tmpMerchant(m, a));
			} else if ("coupon".equals(type)) {
				Map<String, String> cm = one("coupon_merchant", "merchantId", ref);
				if (cm == null)
					continue;
				o.put("type_result", couponMerchant(cm));
			} else if ("autoLotto".equals(type) || "nonAutoLotto".equals(type)) {
				Map<String, String> mk = one("marketing", "marketing_id", ref);
				if (mk == null)
					continue;
				o.put("merchant_id", mk.get("merchant_id"));
				o.put("type_result", lotto(mk, a));
			} else if ("show_activity".equals(type)) {
				o.put("list_description", ad.get("list_description"));
				o.put("detail_image", img(ad.get("detail_image")));
			}
			r.add(o);
		}
		return ok(r);
	}

	static Object showActivity(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> ad = one("ad", "_id", need(p, "_id"));
		if (ad == null)
			throw new Fail("活动不存在");
		return ok(obj("_id", ad.get("_id"), "detail_image", img(v(ad, "detail_image")), "list_description",
				v(ad, "list_description")));
	}

	static Map<String, String> marketing(String id) throws Fail {
		Map<String, String> mk = one("marketing", "marketing_id", id);
		if (mk == null)
			throw new Fail("活动不存在");
		return mk;
	}

	static Object detailLotto(Map<String, String> p, HttpExchange ex) throws Fail {
		return ok(lotto(marketing(need(p, "_id")), optAccount(p)));
	}

	static Object getMarketing(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> mk = marketing(need(p, "marketing_id")), a = optAccount(p);
		Map<String, String> j = joined(mk, a);
		String msg = v(mk, "message");
		if (msg != null)
			msg = msg.replace("{code}", j != null ? j.get("invite_code") : list(mk.get("invite_codes")).stream().findFirst().orElse(""));
		return ok(obj("is_bound", cardAt(a, mk.get("merchant_id")) != null ? "yes" : "no", "is_upgrade", "no",
				"is_join", j != null ? "yes" : "no", "message", msg, "marketing", obj("marketing_id",
						mk.get("marketing_id"), "merchant_name", merchantName(mk.get("merchant_id")), "merchant_id",
						mk.get("merchant_id"), "surplus", n(mk, "surplus"), "rule", v(mk, "rule"), "present",
						v(mk, "present"), "introduce", v(mk, "introduce"), "describe_img", img(v(mk, "describe_img")),
						"detail", v(mk, "detail"))));
	}

	static Object joinMarketing(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> mk = marketing(need(p, "marketing_id"));
		if (opt(p, "account_id") == null)
			throw new Fail("请先登录");
		Map<String, String> a = account(p), m = merchant(mk.get("merchant_id"));
		boolean lotto = "lotto".equals(p.get("type"));
		Map<String, String> j = joined(mk, a);
		if (j != null) {
			if (lotto)
				throw new Fail("您已参加过该抽奖");
			return ok(obj());
		}
		if (n(mk, "surplus") <= 0)
			throw new Fail("活动名额已满");
		if ("no".equals(p.get("is_bound"))) {
			if (opt(p, "true_name") == null && v(a, "true_name") == null)
				throw new Fail("请填写会员资料");
			profile(a, p);
			if (cardAt(a, m.get("merchant_id")) == null)
				newCard(a, m);
		} else if (cardAt(a, m.get("merchant_id")) == null)
			throw new Fail("请先领取该商户的会员卡");
		mk.put("surplus", "" + (n(mk, "surplus") - 1));
		j = add("join", "marketing_id", mk.get("marketing_id"), "account_id", a.get("_id"), "invite_code",
				("I" + md5(mk.get("marketing_id") + a.get("_id"))).substring(0, 7).toUpperCase(), "level", "", "award", "",
				"invited_by", "");
		if (!lotto)
			return ok(obj("invite_code", j.get("invite_code")));
		List<String> awards = new ArrayList<>(Arrays.asList(mk.getOrDefault("awards", "").split("\\|")));
		awards.removeIf(String::isBlank);
		int joinedCount = 0;
		for (Map<String, String> x : all("join"))
			if (x.get("marketing_id").equals(mk.get("marketing_id")))
				joinedCount++;
		String level = "", name = "谢谢参与";
		for (int i = 0; i < awards.size(); i++) {
			int k = (joinedCount - 1 + i) % awards.size();
			String[] aw = awards.get(k).split(":");
			if (Integer.parseInt(aw[2]) > 0) {
				level = aw[0];
				name = aw[1];
				aw[2] = "" + (Integer.parseInt(aw[2]) - 1);
				awards.set(k, String.join(":", aw));
				break;
			}
		}
		mk.put("awards", String.join("|", awards));
		j.put("level", level);
		j.put("award", name);
		return ok(obj("level", level, "name", name));
	}

	static Object inviteCode(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> mk = marketing(need(p, "marketing_id")), a = optAccount(p);
		String code = need(p, "code");
		Map<String, String> j = joined(mk, a);
		if (j != null && v(j, "invited_by") != null)
			throw new Fail("您已提交过邀请码");
		boolean valid = list(mk.get("invite_codes")).contains(code);
		for (Map<String, String> x : all("join"))
			if (x.get("marketing_id").equals(mk.get("marketing_id")) && code.equalsIgnoreCase(x.get("invite_code"))
					&& x != j)
				valid = true;
		if (!valid)
			throw new Fail("邀请码无效");
		if (j != null)
			j.put("invited_by", code);
		return ok(obj());
	}

	static Object marketHtml(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> mk = marketing(need(p, "marketing_id"));
		Map<String, String> j = joined(mk, one("account", "_id", opt(p, "mobile")));
		return html(merchantName(mk.get("merchant_id")) + "活动", "<p>" + v(mk, "detail") + "</p><p>" + v(mk, "rule")
				+ "</p>" + (j != null ? "<p>我的邀请码：" + j.get("invite_code") + "</p>" : "<p>您还未参加本活动。</p>"));
	}

	// ---------------------------------------------------------------- admin (the shop's till)

	static Object adminPurchase(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		long amount = Long.parseLong(need(p, "amount")), prepay = Long.parseLong(p.getOrDefault("prepay", "0"));
		if (prepay > n(c, "prepay_balance"))
			throw new Fail("余额不足");
		Map<String, Integer> held = counts(c.get("coupons")), used = counts(p.get("coupon"));
		for (Map.Entry<String, Integer> e : used.entrySet())
			if (held.getOrDefault(e.getKey(), 0) < e.getValue())
				throw new Fail("优惠券不足");
		long point = Long.parseLong(p.getOrDefault("point", "" + amount / 100));
		long awardPrepay = Long.parseLong(p.getOrDefault("award_prepay", "0"));
		long awardPoint = Long.parseLong(p.getOrDefault("award_point", "0"));
		Map<String, Integer> award = counts(p.get("award_coupon"));
		used.forEach((k, num) -> held.merge(k, -num, Integer::sum));
		award.forEach((k, num) -> held.merge(k, num, Integer::sum));
		c.put("coupons", counts(held));
		c.put("prepay_balance", "" + (n(c, "prepay_balance") - prepay + awardPrepay));
		for (String k : List.of("points", "point_total", "point_this_year"))
			c.put(k, "" + (n(c, k) + point + awardPoint));
		Map<String, String> t = addTrans(c, "record", p, amount, Long.parseLong(p.getOrDefault("cash", "" + (amount - prepay))),
				prepay, point, counts(used), awardPrepay, awardPoint, counts(award), p.getOrDefault("to_prize", "yes"));
		log("purchase " + t.get("trans_id") + " on card " + c.get("card_id"));
		return ok(transItem(t));
	}

	static Object adminDeposit(Map<String, String> p, HttpExchange ex) throws Fail {
		Map<String, String> c = card(need(p, "card_id"));
		long amount = Long.parseLong(need(p, "amount")), award = Long.parseLong(p.getOrDefault("award_prepay", "0"));
		if (amount <= 0)
			throw new Fail("金额无效");
		c.put("prepay_balance", "" + (n(c, "prepay_balance") + amount + award));
		if (v(c, "prepay_date") == null) // the balance is valid for a year from the first top-up
			c.put("prepay_date", time(now() + 365 * 86400L).substring(0, 10));
		Map<String, String> t = addTrans(c, "pay", p, amount, amount, 0, 0, "", award, 0, "", "no");
		log("deposit " + t.get("trans_id") + " on card " + c.get("card_id"));
		return ok(transItem(t));
	}

	static Map<String, String> addTrans(Map<String, String> c, String type, Map<String, String> p, long total, long cash,
			long prepay, long point, String coupons, long awardPrepay, long awardPoint, String awardCoupons, String toPrize)
			throws Fail {
		String store = opt(p, "store_id");
		if (store == null)
			for (Map<String, String> s : all("store"))
				if (store == null && s.get("merchant_id").equals(c.get("merchant_id")))
					store = s.get("store_id");
		Map<String, String> s = one("store", "store_id", store);
		if (s == null || !s.get("merchant_id").equals(c.get("merchant_id")))
			throw new Fail("门店不存在");
		return add("trans", "trans_id", id("x"), "card_id", c.get("card_id"), "type", type, "store_id", store,
				"trans_time", time(now()), "total", total, "cash", cash, "prepay", prepay, "point", point, "coupons",
				coupons, "award_prepay", awardPrepay, "award_point", awardPoint, "award_coupons", awardCoupons,
				"to_prize", toPrize, "is_backout", "no", "backout_time", "", "sent", "no");
	}

	static Object adminMessage(Map<String, String> p, HttpExchange ex) throws Fail {
		String to = opt(p, "account_id") == null ? "all" : account(p).get("_id");
		Map<String, String> g = add("message", "_id", id("g"), "merchant_id", p.getOrDefault("merchant_id", ""), "to", to,
				"content", need(p, "content"), "create_time", now(), "sent", "no");
		return ok(obj("_id", g.get("_id")));
	}

	// ---------------------------------------------------------------- pages, files

	static Object about(Map<String, String> p, HttpExchange ex) {
		Map<String, String> ver = all("version").get(all("version").size() - 1);
		return html("关于", "<p>会员卡 " + p.getOrDefault("version", ver.get("name")) + "（" + p.getOrDefault("os", "")
				+ "）</p><p>最新版本：" + ver.get("name") + "</p>");
	}

	static Object moreApps(Map<String, String> p, HttpExchange ex) {
		return html("更多应用", "<ul><li>会员卡</li><li>优惠券</li></ul>");
	}

	/**
	 * Answers the update download with a zip holding only version.txt, the text of the last seeded
	 * version row; it is served with the APK content type but is not an installable APK.
	 */
	static Object apk(Map<String, String> p, HttpExchange ex) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(all("version").get(all("version").size() - 1).toString().getBytes(StandardCharsets.UTF_8));
		}
		return new Raw(200, "application/vnd.android.package-archive", b.toByteArray());
	}

	/** /img/NAME_WxH.png: a plain framed PNG of that size, its colour taken from the name */
	static Object image(String path) throws IOException {
		Matcher m = Pattern.compile("_(\\d+)x(\\d+)\\.").matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 100, h = sized ? Integer.parseInt(m.group(2)) : 100;
		int rgb = path.hashCode() & 0xffffff;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = x < 3 || y < 3 || x >= w - 3 || y >= h - 3 ? 0x404040 : rgb;
				raw.write(c >> 16);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(png, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24),
				(byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return new Raw(200, "image/png", png.toByteArray());
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(t);
		crc.update(data);
		for (long x : new long[] { data.length })
			out.write(new byte[] { (byte) (x >> 24), (byte) (x >> 16), (byte) (x >> 8), (byte) x });
		out.write(t);
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// ---------------------------------------------------------------- social networks (http only)

	static String uidFor(String token) {
		String[] t = oauth.get(token);
		return t != null && t[1] != null ? t[1] : null;
	}

	static String issue(String uid, String callback) {
		String token = md5(uid + System.nanoTime()).substring(0, 20);
		oauth.put(token, new String[] { md5(token).substring(0, 16), uid, callback });
		return token;
	}

	/**
	 * Kaixin (api.kaixin001.com, OAuth 1): /oauth/request_token, /oauth/authorize, /oauth/access_token,
	 * /users/me.json, /records/add.json. Sina (api.weibo.com: /oauth2/authorize, /oauth2/access_token,
	 * /2/account/get_uid.json, /2/statuses/update.json|upload.json), Renren (graph.renren.com /oauth/authorize with
	 * client_id, api.renren.com /restserver.do), QQ connect (graph.qq.com: /oauth2.0/authorize, /oauth2.0/me,
	 * /t/add_t, /t/add_pic_t), QQ weibo (open.t.qq.com: /cgi-bin/request_token|authorize|access_token,
	 * /api/user/info, /api/t/add, /api/t/add_pic). An authorisation gives a token, a token gives a user id (the
	 * "uid" or "uin" param of the authorize call, else a fixed one per network), a post is accepted when the token
	 * is known.
	 */
	static Object social(String path, Map<String, String> p, HttpExchange ex) {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		String net = host.contains("kaixin") ? "kaixin" : host.contains("renren") ? "renren"
				: host.contains("qq") ? "qq" : host.contains("sina") || host.contains("weibo") ? "sina" : "sns";
		String uid = p.getOrDefault("uid", p.getOrDefault("uin", net + "_user1"));
		String token = p.containsKey("access_token") ? p.get("access_token") : p.get("oauth_token");
		switch (path) {
		case "/oauth/request_token":
		case "/cgi-bin/request_token": {
			// No consumer key or oauth_signature is checked, unlike a real OAuth 1 provider, which
			// rejects a request whose signature does not verify.
			String t = issue(null, p.getOrDefault("oauth_callback", "kxapidemo://apidemos"));
			return text("oauth_token=" + t + "&oauth_token_secret=" + oauth.get(t)[0] + "&oauth_callback_confirmed=true");
		}
		case "/oauth/authorize":
		case "/cgi-bin/authorize":
		case "/oauth2/authorize":
		case "/oauth2.0/authorize": {
			// Authorization is granted at once by a redirect; no login or consent page is shown as
			// on the real networks, and the user is whatever uid or uin the caller passed, else
			// the fixed per-network default.
			String[] rt = oauth.get(p.get("oauth_token"));
			if (rt != null) { // OAuth 1: hand back a verifier
				String verifier = md5("v" + p.get("oauth_token")).substring(0, 6);
				oauth.put("verifier:" + p.get("oauth_token"), new String[] { verifier, uid });
				String cb = rt[2];
				return redirect(cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + p.get("oauth_token")
						+ "&oauth_verifier=" + verifier);
			}
			String redirect = p.getOrDefault("redirect_uri", "auth://auth.qq.com");
			if ("code".equals(p.get("response_type")))
				return redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + issue(uid, redirect));
			return redirect(redirect + "#access_token=" + issue(uid, redirect) + "&expires_in=86400");
		}
		case "/oauth/access_token":
		case "/cgi-bin/access_token": {
			// Only the verifier is compared; no signature, timestamp or nonce is checked, as OAuth
			// 1 requires of the access-token step.
			String[] v = oauth.get("verifier:" + p.get("oauth_token"));
			if (v == null || !v[0].equals(p.get("oauth_verifier")))
				return new Raw(401, "text/plain; charset=utf-8", "error=invalid_verifier");
			oauth.remove("verifier:" + p.get("oauth_token"));
			String t = issue(v[1], null);
			return text("oauth_token=" + t + "&oauth_token_secret=" + oauth.get(t)[0] + "&name=" + v[1]);
		}
		case "/oauth2/access_token":
		case "/oauth2.0/token": {
			// The code is exchanged without checking client_id, client_secret or redirect_uri,
			// which an OAuth 2 server requires.
			String[] c = oauth.get(p.get("code"));
			if (c == null)
				return obj("error", "invalid_grant", "error_code", 21325);
			oauth.remove(p.get("code"));
			// expires_in is reported, but tokens stay in the oauth map for the life of the process
			// and never expire, unlike real access tokens.
			return obj("access_token", issue(c[1], null), "expires_in", 86400, "uid", c[1]);
		}
		case "/oauth2.0/me": {
			String u = uidFor(token);
			return text(u == null ? "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );"
					: "callback( {\"client_id\":\"" + p.getOrDefault("client_id", "YOUR_QQ_APP_ID") + "\",\"openid\":\"" + u + "\"} );");
		}
		case "/api/user/info": {
			String u = uidFor(token);
			// Returns only openid and name, both set to the uid, where the real user-info call
			// returns the user's full profile.
			return u == null ? obj("ret", 3, "msg", "invalid token") : obj("ret", 0, "msg", "ok", "data", obj("openid", u, "name", u));
		}
		case "/oauth2/default.html":
		case "/oauth/login_success.html":
		case "/callback":
			return html("授权成功", "<p>请返回应用。</p>");
		case "/users/me.json":
		case "/2/account/get_uid.json":
		case "/2/users/show.json": {
			String u = uidFor(token);
			return u == null ? obj("error", "invalid token", "error_code", 401) : obj("uid", u, "id", u);
		}
		case "/restserver.do": {
			// Every method other than users.getLoggedInUser gets the same result 1 answer,
			// whatever the real call would return.
			String u = uidFor(p.getOrDefault("session_key", token));
			if (u == null)
				return obj("error_code", 450, "error_msg", "session key invalid");
			return "users.getLoggedInUser".equals(p.get("method")) ? obj("uid", u) : obj("result", 1);
		}
		case "/records/add.json":
		case "/2/statuses/update.json":
		case "/2/statuses/upload.json":
		case "/t/add_t":
		case "/t/add_pic_t":
		case "/api/t/add":
		case "/api/t/add_pic": {
			// Any token in the shared oauth map that carries a user id is accepted, whichever
			// network issued it, and the post is only recorded in the post table; a real network
			// accepts only its own tokens and publishes the post.
			String u = uidFor(token);
			if (u == null)
				return obj("ret", 3, "error", "invalid token", "error_code", 401, "msg", "invalid token");
			Map<String, String> post = add("post", "id", id("w"), "network", net, "uid", u, "content",
					p.getOrDefault("content", p.getOrDefault("status", p.getOrDefault("caption", ""))));
			return obj("ret", 0, "msg", "ok", "errcode", 0, "id", post.get("id"), "rid", post.get("id"), "data",
					obj("id", post.get("id"), "time", now()));
		}
		default:
			return new Raw(404, "text/plain; charset=utf-8", "not found");
		}
	}

	// ---------------------------------------------------------------- routes

	static void routes() {
		routes.clear();
		byAc.clear();
		route("account", "validcode", Server::validcode);
		route("account", "register", Server::register);
		route("account", "login", Server::login);
		route("account", "get_account_from_sns", Server::sns);
		route("account", "update_account", Server::updateAccount);
		route("account", "update_account_for_sns", Server::updateForSns);
		route("account", "retrieve_password", Server::retrieve);
		route("account", "update_member_info", Server::memberInfo);
		route("account", "get_account", Server::getAccount);
		route("account", "is_register", Server::isRegister);
		route("account", "android_register", Server::androidRegister);
		route("account", "bound_card", Server::bind);
		route("account", "cancel_bound", Server::unbind);
		route("account", "get_my_card", Server::myCards);
		route("account", "card_info", Server::cardInfo);
		route("account", "get_my_card_balance", Server::balance);
		route("account", "coupon_describe", Server::couponDescribe);
		route("account", "get_card_dynamic_key", Server::dynamicKey);
		route("account", "award_to_prize", Server::awardToPrize);
		route("version", "feedback", Server::feedback);
		route("version", "last_version", Server::lastVersion);
		route("version", "get_last", Server::apk);
		route("darea", "get_all_city", Server::cities);
		route("coupon", "to_new_member", Server::toNewMember);
		route("coupon", "send_email", Server::sendEmail);
		route("merchant", "get_new_members", Server::newMembers);
		route("merchant", "get_product_detail", Server::productDetail);
		route("merchant", "get_member_card_detail", Server::memberCardDetail);
		route("merchant", "get_products", Server::products);
		route("merchant", "get_list", Server::couponList);
		route("merchant", "get_coupons_and_all_products", Server::allProducts);
		route("merchant", "get_store", Server::stores);
		route("merchant", "use_store", Server::stores);
		route("coupon", "find_can_trans_store_for_coupon", Server::stores);
		route("merchant", "find_can_trans_store", Server::stores);
		route("merchant", "get_area_store", Server::areaStores);
		route("collect", "to_collect", Server::toCollect);
		route("collect", "find_collect", Server::findCollect);
		route("comment", "convert_content", Server::convertContent);
		route("comment", "to_comment", Server::toComment);
		route("consume", "consume_record", Server::consumeRecord);
		route("consume", "consume_detail", Server::consumeDetail);
		route("prize", "draw_prizes", Server::drawPrizes);
		route("prize", "no_prize", Server::noPrize);
		route("poll", "message", Server::pollMessage);
		route("poll", "trans", Server::pollTrans);
		route("pay", "alipay_trade", Server::alipayTrade);
		route("pay", "alipay_callback", Server::alipayCallback);
		route("image", "get_index", Server::ads);
		route("image", "detail_show_activity", Server::showActivity);
		route("image", "detail_lotto", Server::detailLotto);
		route("market", "get_marketing", Server::getMarketing);
		route("market", "join_marketing", Server::joinMarketing);
		route("market", "submit_invite_code", Server::inviteCode);
		route("market", "html", Server::marketHtml);
		route("message", "get_message", Server::getMessage);
		route("applications", "about", Server::about);
		route("applications", "get_index", Server::moreApps);
		route("admin", "purchase", Server::adminPurchase);
		route("admin", "deposit", Server::adminDeposit);
		route("admin", "message", Server::adminMessage);
	}
}
