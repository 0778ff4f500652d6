// Stand-in of the publisher's server for local runs and tests (the real one can't be had here).
// An https server on localhost that keeps, in memory, the catalogue read from
// stubs/server/catalogue/catalogue.json and its registered users, tokens, purchases and vouchers, and
// answers the app's requests: profile per token (always gzip, ETag, 304 on IF_NONE_MATCH), login,
// register, voucher, covers and icons, edition, preview and POI zips (Range), the special-interests
// document and a billing page that answers unpaid. Only the static calls below (made by a test's
// own code) mark something purchased, add a voucher or take the server down.
// catalogue.json: profile_id, TitleText, settings, categories {meta, data[]} (cover = a file in
// static/), editions[] (id, title, PublishedDate, cover, PreviewText, PreviewHtml, category_id,
// version, price in minor units, currency, folder under editions/, preview_folder under previews/
// or ""), special_interests {timestamp, items[] (id, name, icon, actionType, uri)}, users[]
// (email, password). A poi/ folder, when there is one, is offered zipped in the profile.
// Start: PublisherServer.start() (idempotent, one server per JVM) or
// `java -cp target/test-classes stub.publisher.PublisherServer` after `mvn test-compile`.
package stub.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class PublisherServer {

	private static final File DIR = new File(System.getProperty("stub.catalogue", "stubs/server/catalogue"));
	private static final int PORT = Integer.getInteger("stub.port", 8443);
	private static final String BASE = "https://localhost:" + PORT + "/";

	/**
	 * Robolectric loads this class once per sandbox, so the state lives in one map of plain JDK
	 * types kept in the system properties: every copy of the class shares the one server.
	 */
	private static final Map<String, Object> STATE = shared();
	private static final Map<String, Object> CATALOGUE = state("catalogue");
	private static final Map<String, String> PASSWORDS = state("passwords");
	/** token -> email, and each user's own token */
	private static final Map<String, String> TOKENS = state("tokens");
	private static final Map<String, String> USER_TOKENS = state("userTokens");
	private static final Map<String, Set<String>> PURCHASES = state("purchases");
	private static final Map<String, List<String>> VOUCHERS = state("vouchers");
	private static final AtomicInteger FAILS = (AtomicInteger) STATE.computeIfAbsent("fails", k -> new AtomicInteger());

	static {
		synchronized (STATE) {
			if (CATALOGUE.isEmpty()) {
				reset();
			}
		}
	}

	private PublisherServer() {
	}

	public static void main(String[] args) {
		System.out.println("Stand-in publisher server at " + start() + " serving " + DIR.getAbsolutePath());
	}

	/** Starts the server once per JVM; returns its base URL, https://localhost:8443/. */
	public static String start() {
		synchronized (STATE) {
			if (!STATE.containsKey("server")) {
				try {
					KeyStore keys = KeyStore.getInstance("PKCS12");
					char[] password = System.getProperty("stub.keystore.password", "stub-pass").toCharArray();
					try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
						keys.load(in, password);
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keys, password);
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(kmf.getKeyManagers(), null, null);
					HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
					server.setHttpsConfigurator(new HttpsConfigurator(ssl));
					server.createContext("/", PublisherServer::handle);
					server.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stub-publisher");
						t.setDaemon(true);
						return t;
					}));
					server.start();
					STATE.put("server", server);
				} catch (Exception e) {
					throw new IllegalStateException("the stand-in publisher server could not start", e);
				}
			}
		}
		return BASE;
	}

	/* Test hooks: a test's own calls, never reachable over http. */

	/** Marks a priced edition purchased for that user (the app learns it from the next profile). */
	public static void markPurchased(String email, String editionId) {
		purchases(email).add(editionId);
	}

	/** Adds a voucher code that unlocks the given editions for whoever redeems it. */
	public static void addVoucher(String code, String... editionIds) {
		VOUCHERS.put(code, new ArrayList<String>(Arrays.asList(editionIds)));
	}

	/** The next n zip responses (edition, preview or POI, with or without Range) break off halfway. */
	public static void failNextDownloads(int n) {
		FAILS.set(n);
	}

	/** While down, every request is answered 503 Service Unavailable with no body. */
	public static void setDown(boolean down) {
		STATE.put("down", down);
	}

	/**
	 * Publishes the special-interests document with this timestamp, adding (or replacing) one item;
	 * icon names a file in catalogue/static/, uri is absolute or relative to the server. Returns
	 * the timestamp the document had before.
	 */
	public static long publishSpecialInterest(long timestamp, long id, String name, String icon, int actionType, String uri) {
		synchronized (STATE) {
			Map<String, Object> doc = (Map<String, Object>) CATALOGUE.computeIfAbsent("special_interests",
					k -> map("timestamp", 0L, "items", new ArrayList<Object>()));
			List<Map<String, Object>> items = (List<Map<String, Object>>) doc.get("items");
			items.removeIf(item -> ((Number) item.get("id")).longValue() == id);
			items.add(map("id", id, "name", name, "icon", icon, "actionType", (long) actionType, "uri", uri));
			return ((Number) doc.put("timestamp", timestamp)).longValue();
		}
	}

	/** Back to the catalogue's files: its users only, no tokens, purchases, vouchers or failures. */
	public static void reset() {
		synchronized (STATE) {
			CATALOGUE.clear();
			CATALOGUE.putAll((Map<String, Object>) Json.parse(read(new File(DIR, "catalogue.json"))));
			PASSWORDS.clear();
			for (Map<String, Object> user : (List<Map<String, Object>>) CATALOGUE.get("users")) {
				PASSWORDS.put(str(user.get("email")), str(user.get("password")));
			}
			TOKENS.clear();
			USER_TOKENS.clear();
			PURCHASES.clear();
			VOUCHERS.clear();
			FAILS.set(0);
			STATE.put("down", false);
		}
	}

	/* Requests */

	private static void handle(HttpExchange x) throws IOException {
		if (Boolean.TRUE.equals(STATE.get("down"))) {
			x.sendResponseHeaders(503, -1);
			x.close();
			return;
		}
		String path = x.getRequestURI().getPath();
		String[] p = path.substring(1).split("/");
		String token = query(x, "token");
		if (path.equals("/mobile/auth/login")) {
			login(x);
		} else if (path.equals("/mobile/auth")) {
			register(x);
		} else if (p.length == 2 && p[1].equals("vouchers")) {
			voucher(x, p[0]);
		} else if (p.length == 4 && p[2].equals("profiles")) {
			profile(x, p[1], p[3]);
		} else if (p.length == 2 && (p[0].equals("static") || p[0].equals("images")) && new File(DIR, p[0] + "/" + p[1]).isFile()) {
			String type = p[1].endsWith(".png") ? "image/png" : p[1].endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
			send(x, 200, type, Files.readAllBytes(new File(DIR, p[0] + "/" + p[1]).toPath()));
		} else if (path.equals("/special_interests.json")) {
			json(x, 200, specialInterests());
		} else if (path.equals("/poi.zip") && new File(DIR, "poi").isDirectory()) {
			zip(x, new File(DIR, "poi"));
		} else if (p.length == 2 && p[0].equals("editions") && edition(p[1].replace(".zip", "")) != null) {
			Map<String, Object> e = edition(p[1].replace(".zip", ""));
			String email = token == null ? null : TOKENS.get(token);
			if (email == null) {
				json(x, 401, map("error", "unknown token"));
			} else if (price(e) > 0 && !purchases(email).contains(str(e.get("id")))) {
				json(x, 403, map("error", "not purchased"));
			} else {
				zip(x, new File(DIR, "editions/" + e.get("folder")));
			}
		} else if (p.length == 2 && p[0].equals("previews") && edition(p[1].replace(".zip", "")) != null
				&& !str(edition(p[1].replace(".zip", "")).get("preview_folder")).isEmpty()) {
			zip(x, new File(DIR, "previews/" + edition(p[1].replace(".zip", "")).get("preview_folder")));
		} else if (p.length == 2 && p[0].equals("purchase") && edition(p[1]) != null) {
			Map<String, Object> e = edition(p[1]);
			send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Purchase</title></head><body>"
					+ "<h1>" + e.get("title") + "</h1><p>" + price(e) / 100 + "." + String.format("%02d", price(e) % 100) + " " + e.get("currency")
					+ "</p><p>No payment can be made here: this is a stand-in of the publisher's billing page."
					+ " The edition stays unpaid.</p></body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			json(x, 404, map("error", "not found"));
		}
	}

	private static void login(HttpExchange x) throws IOException {
		Map<String, Object> user = mobileUser(x);
		String email = str(user.get("email"));
		String token = null;
		synchronized (STATE) {
			if (PASSWORDS.containsKey(email) && PASSWORDS.get(email).equals(str(user.get("password")))) {
				link(str(user.get("original_user_token")), email);
				token = USER_TOKENS.computeIfAbsent(email, k -> newToken(k));
			}
		}
		json(x, token == null ? 401 : 200, token == null ? map("error", "Invalid email or password.") : map("auth_token", token));
	}

	private static void register(HttpExchange x) throws IOException {
		Map<String, Object> user = mobileUser(x);
		String email = str(user.get("email"));
		String password = str(user.get("password"));
		String voucher = (String) user.get("voucher");
		String error;
		synchronized (STATE) {
			error = email.isEmpty() ? "email can't be blank"
					: PASSWORDS.containsKey(email) ? "email has already been taken"
					: password.isEmpty() ? "password can't be blank"
					: !password.equals(user.get("password_confirmation")) ? "password confirmation doesn't match password"
					: voucher != null && !VOUCHERS.containsKey(voucher) ? "voucher is invalid" : null;
			if (error == null) {
				PASSWORDS.put(email, password);
				if (voucher != null) {
					purchases(email).addAll(VOUCHERS.get(voucher));
				}
				link(str(user.get("original_user_token")), email);
			}
		}
		json(x, error == null ? 200 : 422, error == null ? map("mobile_user", map("email", email)) : map("errors", Arrays.asList(error)));
	}

	/** A temporary user's token now names the real user, who takes over its purchases. */
	private static void link(String originalToken, String email) {
		String temporary = TOKENS.get(originalToken);
		if (temporary != null && !temporary.equals(email)) {
			purchases(email).addAll(purchases(temporary));
			PURCHASES.remove(temporary);
			USER_TOKENS.remove(temporary);
			TOKENS.put(originalToken, email);
		}
	}

	private static void voucher(HttpExchange x, String token) throws IOException {
		String email = TOKENS.get(token);
		List<String> editions = VOUCHERS.get(str(((Map<String, Object>) Json.parse(read(x.getRequestBody()))).get("voucher")));
		if (email != null && editions != null) {
			purchases(email).addAll(editions);
		}
		json(x, email == null ? 401 : editions == null ? 422 : 200, email == null ? map("error", "unknown token")
				: editions == null ? map("error", "voucher is invalid") : map("voucher", "redeemed"));
	}

	private static void profile(HttpExchange x, String token, String file) throws IOException {
		String email = TOKENS.get(token);
		if (email == null || !file.equals(CATALOGUE.get("profile_id") + ".json")) {
			x.sendResponseHeaders(email == null ? 401 : 404, -1);
			x.close();
			return;
		}
		byte[] body = profile(email, token).getBytes(StandardCharsets.UTF_8);
		String etag;
		try {
			etag = '"' + hex(MessageDigest.getInstance("MD5").digest(body)) + '"';
		} catch (Exception e) {
			throw new IOException(e);
		}
		x.getResponseHeaders().set("ETag", etag);
		if (etag.equals(x.getRequestHeaders().getFirst("IF_NONE_MATCH"))) {
			x.sendResponseHeaders(304, -1);
			x.close();
			return;
		}
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(gzip)) {
			out.write(body);
		}
		x.getResponseHeaders().set("Content-Encoding", "gzip");
		send(x, 200, "application/json; charset=utf-8", gzip.toByteArray());
	}

	private static String profile(String email, String token) {
		synchronized (STATE) {
			Map<String, Object> meta = map("TitleText", CATALOGUE.get("TitleText"), "settings", CATALOGUE.get("settings"));
			Map<String, Object> categories = (Map<String, Object>) CATALOGUE.get("categories");
			List<Object> data = new ArrayList<Object>();
			for (Map<String, Object> c : (List<Map<String, Object>>) categories.get("data")) {
				data.add(map("category", withCover(c)));
			}
			meta.put("categories", map("meta", withCover((Map<String, Object>) categories.get("meta")), "data", data));
			List<Object> editions = new ArrayList<Object>();
			for (Map<String, Object> e : (List<Map<String, Object>>) CATALOGUE.get("editions")) {
				String id = str(e.get("id"));
				editions.add(map("Edition", map("id", id, "title", e.get("title"), "PublishedDate", str(e.get("PublishedDate")),
						"Cover", BASE + "static/" + e.get("cover"), "PreviewText", str(e.get("PreviewText")), "PreviewHtml", str(e.get("PreviewHtml")),
						"category_id", str(e.get("category_id")), "version", str(e.get("version")),
						"uri", BASE + "editions/" + id + ".zip?token=" + token,
						"previewUri", str(e.get("preview_folder")).isEmpty() ? "" : BASE + "previews/" + id + ".zip",
						"purchased", price(e) > 0 && purchases(email).contains(id) ? "Yes" : "No",
						"purchase_url", BASE + "purchase/" + id + "?token=" + token,
						"Price", String.valueOf(price(e)), "currency", e.get("currency"))));
			}
			meta.put("Editions", editions);
			File poi = new File(DIR, "poi");
			if (poi.isDirectory()) {
				try (Stream<Path> files = Files.walk(poi.toPath())) {
					meta.put("poi", map("timestamp", files.mapToLong(f -> f.toFile().lastModified()).max().getAsLong() / 1000, "url", BASE + "poi.zip"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			Map<String, Object> interests = (Map<String, Object>) CATALOGUE.get("special_interests");
			if (interests != null && !((List<Object>) interests.get("items")).isEmpty()) {
				meta.put("special_interests", map("url", BASE + "special_interests.json", "timestamp", interests.get("timestamp")));
			}
			return Json.write(map("TitleMeta", meta));
		}
	}

	private static Map<String, Object> specialInterests() {
		synchronized (STATE) {
			Map<String, Object> interests = (Map<String, Object>) CATALOGUE.get("special_interests");
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> i : interests == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) interests.get("items")) {
				String uri = str(i.get("uri"));
				items.add(map("item", map("id", i.get("id"), "name", i.get("name"), "iconUri", BASE + "static/" + i.get("icon"),
						"actionType", i.get("actionType"), "uri", uri.startsWith("http") ? uri : BASE + uri)));
			}
			return map("specialInterests", map("items", items));
		}
	}

	/** Zips the folder's plain files; answers Range: bytes=N- with 206 and the rest. */
	private static void zip(HttpExchange x, File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir.toPath())) {
			for (Iterator<Path> files = walk.filter(Files::isRegularFile).sorted().iterator(); files.hasNext();) {
				Path file = files.next();
				ZipEntry entry = new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
				entry.setTime(Files.getLastModifiedTime(file).toMillis());
				zip.putNextEntry(entry);
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		byte[] all = bytes.toByteArray();
		String range = x.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from >= all.length && from > 0) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
			x.sendResponseHeaders(416, -1);
			x.close();
			return;
		}
		if (from > 0) {
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
		}
		x.getResponseHeaders().set("Content-Type", "application/zip");
		x.sendResponseHeaders(from > 0 ? 206 : 200, all.length - from);
		OutputStream out = x.getResponseBody();
		if (FAILS.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
			out.write(all, from, (all.length - from) / 2);
			out.flush();
			// the server drops a connection whose handler throws: the client gets a short body
			throw new IOException("download broken off halfway for a test");
		}
		out.write(all, from, all.length - from);
		x.close();
	}

	/* Helpers */

	private static void json(HttpExchange x, int status, Map<String, Object> body) throws IOException {
		send(x, status, "application/json; charset=utf-8", (Json.write(body) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private static Map<String, Object> mobileUser(HttpExchange x) throws IOException {
		return (Map<String, Object>) ((Map<String, Object>) Json.parse(read(x.getRequestBody()))).get("mobile_user");
	}

	private static Map<String, Object> edition(String id) {
		synchronized (STATE) {
			for (Map<String, Object> e : (List<Map<String, Object>>) CATALOGUE.get("editions")) {
				if (str(e.get("id")).equals(id)) {
					return e;
				}
			}
			return null;
		}
	}

	private static Map<String, Object> withCover(Map<String, Object> category) {
		Map<String, Object> copy = new LinkedHashMap<String, Object>(category);
		copy.put("cover", BASE + "static/" + category.get("cover"));
		return copy;
	}

	private static long price(Map<String, Object> edition) {
		return ((Number) edition.get("price")).longValue();
	}

	private static Set<String> purchases(String email) {
		return PURCHASES.computeIfAbsent(email, k -> ConcurrentHashMap.newKeySet());
	}

	private static String newToken(String email) {
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, email);
		return token;
	}

	private static String query(HttpExchange x, String name) {
		String query = x.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static String str(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String read(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, Object> shared() {
		synchronized (System.getProperties()) {
			Map<String, Object> state = (Map<String, Object>) System.getProperties().get("stub.publisher.state");
			if (state == null) {
				state = new ConcurrentHashMap<String, Object>();
				System.getProperties().put("stub.publisher.state", state);
			}
			return state;
		}
	}

	private static <T> Map<String, T> state(String name) {
		return (Map<String, T>) STATE.computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
	}
}
