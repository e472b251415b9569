// Replacement for the app's news server and for Twitter's API, which cannot be had here: a small
// HTTPS server on localhost, with a certificate it makes for itself, that computes every answer
// from its own data file (news.json beside it). Run it with: NewsServer <port> <data file>.
package noticeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NewsServer {
	private static final int DEFAULT_COUNT = 5;

	/** A report as the server received it: its fields and the bytes of each attached part. */
	public static class Report {
		public final Map<String, String> fields;
		public final Map<String, byte[]> parts;

		Report(Map<String, String> fields, Map<String, byte[]> parts) {
			this.fields = fields;
			this.parts = parts;
		}
	}

	/** The app and twitter4j (whose xAuth access token goes over SSL only) talk to it over SSL. */
	private final HttpsServer https;
	private final SSLContext ssl;
	private final JSONObject data;
	private final List<JSONObject> stories = new ArrayList<JSONObject>();
	private final long loadedAt = System.currentTimeMillis();
	private final Map<String, Set<String>> alertSections = new HashMap<String, Set<String>>();
	private final Map<String, Set<Long>> alertsSent = new HashMap<String, Set<Long>>();
	private final Map<String, String> twitterTokens = new HashMap<String, String>();
	private int nextAd = 0;

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public final List<Report> reports = new CopyOnWriteArrayList<Report>();
	public final List<String> tweets = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static NewsServer start(int port, String dataFile) throws Exception {
		return new NewsServer(port, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	private NewsServer(int port, String json) throws Exception {
		data = new JSONObject(json);
		JSONArray list = data.getJSONArray("stories");
		for (int i = 0; i < list.length(); i++) {
			stories.add(list.getJSONObject(i));
		}
		// newest first
		Collections.sort(stories, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("age") - b.optInt("age");
			}
		});
		// a certificate of its own for localhost, made by the JDK's keytool
		char[] pass = "replacement".toCharArray();
		File store = File.createTempFile("localhost", ".p12");
		store.delete();
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "replacement")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	/**
	 * Points twitter4j at this server, and has this JVM's clients trust its certificate: URL
	 * connections, and the HTTP client's shared SSL socket factory, which keeps the one it found first.
	 */
	public void pointClientsHere() throws Exception {
		System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "twitter/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", baseUrl() + "twitter/1/");
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		Field shared = org.apache.http.conn.ssl.SSLSocketFactory.class.getDeclaredField("socketfactory");
		shared.setAccessible(true);
		shared.set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), ssl.getSocketFactory());
	}

	public int port() {
		return https.getAddress().getPort();
	}

	public String baseUrl() {
		return "https://localhost:" + port() + "/";
	}

	public void stop() {
		https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = ex.getRequestBody().readAllBytes();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> q = params(query);
		try {
			if (path.startsWith("twitter/")) {
				twitter(ex, path, q, body);
			} else if (path.startsWith("movies/")) {
				movie(ex, path);
			} else {
				news(ex, path, q, body);
			}
		} catch (FileNotFoundException e) {
			notFound(ex);
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void news(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		JSONObject out = new JSONObject();
		switch (path) {
			case "ApplicationLoad":
				out = data.getJSONObject("application");
				break;
			case "CategoryStructure":
				out = data.getJSONObject("categories");
				break;
			case "IncidentsForCategory": {
				int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : DEFAULT_COUNT;
				for (String cat : q.get("cat").split(",")) {
					JSONArray previews = new JSONArray();
					for (JSONObject s : stories) {
						if (s.getString("section").equals(cat) && previews.length() < count) {
							previews.put(preview(s));
						}
					}
					out.put(cat, previews);
				}
				break;
			}
			case "StoryByID": {
				JSONObject s = story(q.get("id"));
				out.put("story", preview(s));
				break;
			}
			case "IncidentByID": {
				JSONObject s = story(q.get("id"));
				JSONArray related = new JSONArray();
				for (JSONObject o : stories) {
					if (o.getInt("incident") == s.getInt("incident") && o != s) {
						related.put(preview(o));
					}
				}
				out.put("stories", related);
				break;
			}
			case "StoryBody": {
				JSONObject s = story(q.get("id"));
				String size = q.containsKey("font_size") ? q.get("font_size") : "12";
				String html = "<html><body style=\"font-size:" + size + "pt\"><h2>" + s.getString("headline") + "</h2><p>"
						+ s.getString("source") + "</p><p>" + s.getString("summary") + "</p></body></html>";
				send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
			case "SearchForIncident": {
				String word = q.get("query").toLowerCase();
				int count = Integer.parseInt(q.get("count"));
				int offset = Integer.parseInt(q.get("offset"));
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject s : stories) {
					String text = (s.getString("headline") + " " + s.getString("summary") + " "
							+ s.getJSONArray("tags").join(" ")).toLowerCase();
					if (word.length() > 0 && text.contains(word)) {
						found.add(s);
					}
				}
				JSONArray page = new JSONArray();
				for (int i = offset; i < Math.min(found.size(), offset + count); i++) {
					page.put(preview(found.get(i)));
				}
				out.put("results", page).put("count", found.size());
				break;
			}
			case "GetTagCloud": {
				final Map<String, Integer> uses = new LinkedHashMap<String, Integer>();
				int most = 1;
				for (JSONObject s : stories) {
					JSONArray tags = s.getJSONArray("tags");
					for (int i = 0; i < tags.length(); i++) {
						most = Math.max(most, uses.merge(tags.getString(i), 1, Integer::sum));
					}
				}
				List<String> ranked = new ArrayList<String>(uses.keySet());
				Collections.sort(ranked, new Comparator<String>() {
					public int compare(String a, String b) {
						return uses.get(b) - uses.get(a);
					}
				});
				JSONArray cloud = new JSONArray();
				int count = Integer.parseInt(q.get("count"));
				for (int i = 0; i < Math.min(count, ranked.size()); i++) {
					String tag = ranked.get(i);
					cloud.put(new JSONObject().put("tag", tag).put("percent", uses.get(tag) * 100 / most));
				}
				out.put("tagcloud", cloud);
				break;
			}
			case "ImageForStory": {
				JSONObject s = story(q.get("story"));
				if (!s.getBoolean("image")) {
					throw new FileNotFoundException("no image for " + q.get("story"));
				}
				int width = q.containsKey("width") ? Integer.parseInt(q.get("width")) : 320;
				int height = "yes".equals(q.get("wide")) ? width * 9 / 16 : width * 3 / 4;
				png(ex, width, height, Color.getHSBColor((s.getLong("id") % 17) / 17f, 0.5f, 0.8f));
				return;
			}
			case "SiteAd": {
				JSONArray ads = data.getJSONArray("house_ads");
				int next;
				synchronized (this) {
					next = nextAd++ % ads.length();
				}
				JSONObject ad = ads.getJSONObject(next);
				out.put("url", ad.getString("url"));
				String image = baseUrl() + "AdImage?ad=" + next;
				if (ad.has("title")) {
					out.put("icon", image + "&width=48&height=48").put("title", ad.getString("title"));
				} else {
					// a banner 320 by 50 at the asked width
					int width = Integer.parseInt(q.get("width"));
					out.put("image", image + "&width=" + width + "&height=" + width * 50 / 320);
				}
				break;
			}
			case "AdImage":
				png(ex, Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")),
						Color.getHSBColor(Integer.parseInt(q.get("ad")) / 5f, 0.7f, 0.6f));
				return;
			case "RegisterAlerts": {
				String device = q.get("device");
				String cats = q.containsKey("cat") ? q.get("cat") : "";
				synchronized (alertSections) {
					if (cats.length() == 0) {
						alertSections.remove(device);
					} else {
						Set<String> sections = new HashSet<String>();
						for (String cat : cats.split(",")) {
							sections.add(cat);
						}
						alertSections.put(device, sections);
					}
				}
				out.put("status", "ok");
				break;
			}
			case "GetAlerts": {
				String device = q.get("device");
				JSONArray alerts = new JSONArray();
				synchronized (alertSections) {
					Set<String> sections = alertSections.get(device);
					if (!alertsSent.containsKey(device)) {
						alertsSent.put(device, new HashSet<Long>());
					}
					for (JSONObject s : stories) {
						if (sections != null && sections.contains(s.getString("section"))
								&& alertsSent.get(device).add(s.getLong("id"))) {
							alerts.put(new JSONObject().put("story_id", s.getLong("id"))
									.put("alert", s.getString("headline")).put("url", storyUrl(s)));
						}
					}
				}
				out.put("alerts", alerts);
				break;
			}
			case "FileReport":
				if (!"POST".equals(ex.getRequestMethod()) || !q.containsKey("message")) {
					notFound(ex);
					return;
				}
				reports.add(new Report(q, parts(ex.getRequestHeaders().getFirst("Content-Type"), body)));
				out.put("status", "ok");
				break;
			default:
				notFound(ex);
				return;
		}
		send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void png(HttpExchange ex, int width, int height, Color color) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private void movie(HttpExchange ex, String path) throws Exception {
		for (JSONObject s : stories) {
			if (path.equals(s.optString("movie_url"))) {
				// a 3GP file type box followed by empty media data
				byte[] movie = new byte[4096];
				byte[] head = "\0\0\0\u0018ftyp3gp4\0\0\0\0isom3gp4".getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy(head, 0, movie, 0, head.length);
				send(ex, 200, "video/3gpp", movie);
				return;
			}
		}
		notFound(ex);
	}

	private void twitter(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
		form.putAll(q);
		// Unlike Twitter's xAuth endpoint, which checks the request's OAuth signature and the
		// x_auth_mode field, this compares only the user name and password with the accounts in
		// the data file's twitter list. The first pair that matches logs in.
		if (path.endsWith("oauth/access_token")) {
			String name = form.get("x_auth_username");
			JSONArray accounts = data.getJSONArray("twitter");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				if (a.getString("name").equals(name) && a.getString("password").equals(form.get("x_auth_password"))) {
					// Unlike Twitter, which issues a secret unrelated to the token, the secret
					// here is the token without its first eight characters. The user_id is the
					// account's place in the list, counted from one, so the second account gets 2.
					String token = UUID.randomUUID().toString().replace("-", "");
					twitterTokens.put(token, name);
					String answer = "oauth_token=" + token + "&oauth_token_secret=" + token.substring(8)
							+ "&user_id=" + (i + 1) + "&screen_name=" + name;
					send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		} else if (path.endsWith("statuses/update.json")) {
			// Twitter verifies the OAuth signature and accepts only POST here. This accepts any
			// method and only needs the Authorization header to contain a token issued by this
			// server since it started, so a restart makes every earlier token fail with 401.
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			for (Map.Entry<String, String> t : twitterTokens.entrySet()) {
				if (auth != null && auth.contains("oauth_token=\"" + t.getKey() + "\"")) {
					tweets.add(t.getValue() + ": " + form.get("status"));
					// Unlike Twitter's answer, which describes the posting account and gives the
					// real posting time, the user id here is always 1, the created_at time is
					// fixed, and the status id is the number of tweets received so far, so the
					// first tweet gets id 1.
					JSONObject user = new JSONObject().put("id", 1).put("name", t.getValue())
							.put("screen_name", t.getValue()).put("created_at", "Sat Dec 12 00:00:00 +0000 2026");
					JSONObject status = new JSONObject().put("id", tweets.size()).put("text", form.get("status"))
							.put("created_at", "Sat Dec 12 00:00:00 +0000 2026").put("user", user);
					send(ex, 200, "application/json", status.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		// Every other twitter path also ends here with 401, where Twitter would answer with the
		// resource or a 404, and so does a failed login or update.
		send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you.\"}".getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject preview(JSONObject s) throws Exception {
		int count = 0;
		for (JSONObject o : stories) {
			if (o.getInt("incident") == s.getInt("incident")) {
				count++;
			}
		}
		JSONObject p = new JSONObject().put("id", s.getLong("id")).put("name", s.getString("headline"))
				.put("source", s.getString("source")).put("timestamp", loadedAt - s.getLong("age") * 60000L)
				.put("count", count).put("summary", s.getString("summary")).put("url", storyUrl(s))
				.put("image", s.getBoolean("image"));
		if (s.getBoolean("image")) {
			p.put("image_story_id", s.getLong("id"));
		}
		if (s.has("movie_url")) {
			p.put("movie_url", baseUrl() + s.getString("movie_url"));
		}
		return p;
	}

	private String storyUrl(JSONObject s) throws Exception {
		return baseUrl() + "StoryBody?id=" + s.getLong("id");
	}

	/** The story with the id, or a 404 for an unknown one. */
	private JSONObject story(String id) throws Exception {
		for (JSONObject s : stories) {
			if (String.valueOf(s.getLong("id")).equals(id)) {
				return s;
			}
		}
		throw new FileNotFoundException("no story " + id);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Splits a multipart/form-data body into its parts, by part name. */
	private static Map<String, byte[]> parts(String contentType, byte[] body) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return parts;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int name = headers.indexOf("name=\"") + 6;
			byte[] content = new byte[next - 2 - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(headers.substring(name, headers.indexOf('"', name)), content);
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
