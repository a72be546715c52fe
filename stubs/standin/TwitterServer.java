/*
 * Stand-in for Twitter's REST API server (api.twitter.com) as twitter4j calls it: the OAuth 1.0a
 * sign-in (request token; the authorize page, which sends the browser back to the callback with a
 * verifier; access token), the signed-in user's account/settings.json, and statuses/update.json,
 * which keeps the posted texts in statuses. Tokens are made and checked here (the signature is not).
 *
 * twitter4j reaches it through its own settings, the system properties twitter4j.restBaseURL,
 * twitter4j.oauth.requestTokenURL, twitter4j.oauth.authorizationURL and
 * twitter4j.oauth.accessTokenURL, which start() points at this machine. twitter4j reads them once,
 * so a later start binds the port they already name. twitter4j would also take the JVM's own
 * http.proxyHost (the feed stand-in's) as its proxy: start() sets twitter4j.http.proxyHost empty.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TwitterServer {
	private static final String SCREEN_NAME = "sample_viewer";

	/** The texts posted with statuses/update, in order. */
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer mServer;
	/** Request token -> callback URL, then verifier once the user has allowed it on the authorize page. */
	private final Map<String, String> mCallbacks = new HashMap<String, String>();
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	/** Access token -> its secret. */
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();

	private TwitterServer(HttpServer server) {
		mServer = server;
	}

	public static TwitterServer start() throws IOException {
		String base = System.getProperty("twitter4j.restBaseURL");
		int port = base == null ? 0 : URI.create(base).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		TwitterServer twitter = new TwitterServer(server);
		server.createContext("/", twitter::handle);
		server.start();
		String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", root + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", root + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", root + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", root + "oauth/access_token");
		System.setProperty("twitter4j.http.proxyHost", "");
		return twitter;
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// the request's parameters: OAuth header, query and form body
		Map<String, String> parameters = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
		parameters.putAll(form(exchange.getRequestURI().getRawQuery()));
		parameters.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String token = parameters.get("oauth_token");
		if (path.equals("/oauth/request_token") && parameters.containsKey("oauth_callback")) {
			token = UUID.randomUUID().toString();
			mCallbacks.put(token, parameters.get("oauth_callback"));
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// The user signs in and allows the app: back to the app's callback with a verifier.
			if (!mCallbacks.containsKey(token)) {
				send(exchange, 404, "unknown request token");
				return;
			}
			String verifier = UUID.randomUUID().toString();
			mVerifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(exchange, 302, "");
		} else if (path.equals("/oauth/access_token") && token != null && mVerifiers.containsKey(token)
				&& mVerifiers.get(token).equals(parameters.get("oauth_verifier"))) {
			mCallbacks.remove(token);
			mVerifiers.remove(token);
			String access = UUID.randomUUID().toString();
			String secret = UUID.randomUUID().toString();
			mAccessTokens.put(access, secret);
			send(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=" + SCREEN_NAME);
		} else if (path.startsWith("/1.1/") && !mAccessTokens.containsKey(token)) {
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/account/settings.json")) {
			Map<String, Object> settings = new LinkedHashMap<String, Object>();
			settings.put("screen_name", SCREEN_NAME);
			settings.put("language", "it");
			settings.put("geo_enabled", false);
			settings.put("always_use_https", true);
			settings.put("discoverable_by_email", false);
			settings.put("allow_dms_from", "following");
			settings.put("sleep_time", map("enabled", false, "start_time", "0", "end_time", "0"));
			settings.put("time_zone", map("name", "Rome", "utc_offset", 3600, "tzinfo_name", "Europe/Rome"));
			send(exchange, 200, new Gson().toJson(settings));
		} else if (path.equals("/1.1/statuses/update.json") && exchange.getRequestMethod().equals("POST")) {
			String text = parameters.get("status");
			statuses.add(text);
			String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			send(exchange, 200, new Gson().toJson(map("id", statuses.size(), "text", text, "created_at", createdAt)));
		} else {
			send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/** The parameters of an "OAuth k1="v1", k2="v2"" header, decoded. */
	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2)
					parameters.put(kv[0], URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					parameters.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
