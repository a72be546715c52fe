/*
 * Stand-in for the content-feed servers that the app reads over plain http
 * (ondemand.media.example, tv.media.example, procedure.media.example, www.media.example,
 * api.massrelevance.com, intl.esperanto.mtvi.com): one local HTTP server that the JVM reaches
 * through its own http.proxyHost/http.proxyPort settings, so no URL in the app changes.
 *
 * It answers GET from the files under stubs/feeds (relative to the working directory), or under
 * the folder named by the system property feeds.dir. The request http://<host><path>?<query>
 * (absolute URI, or path plus Host header) is answered with the file <feeds>/<host><path>:
 * - a path ending in '/' gets "index" as its file name;
 * - a query adds '@' and the query to the file name, each character other than a letter, digit,
 *   '.', '-', '_' or '=' written as '_' (".../x.json?limit=10" -> ".../x.json@limit=10",
 *   "/a/?id=1&n=2" -> "/a/index@id=1_n=2").
 * Anything missing is a 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
	private final HttpServer mServer;
	private final Path mRoot;

	private FeedServer(HttpServer server, Path root) {
		mServer = server;
		mRoot = root;
	}

	/**
	 * Starts on an ephemeral port of 127.0.0.1 and points http.proxyHost/http.proxyPort at it.
	 */
	public static FeedServer start() throws IOException {
		Path root = Paths.get(System.getProperty("feeds.dir", "stubs/feeds")).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final FeedServer feeds = new FeedServer(server, root);
		server.createContext("/", feeds::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return feeds;
	}

	/**
	 * Closes the port. The proxy settings stay, so later feed requests fail as unreachable.
	 */
	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		Path file = null;
		if (host != null && exchange.getRequestMethod().equals("GET")) {
			String name = host.replaceFirst(":[0-9]*$", "").toLowerCase() + uri.getPath();
			if (name.endsWith("/")) {
				name += "index";
			}
			if (uri.getRawQuery() != null) {
				name += "@" + uri.getRawQuery().replaceAll("[^A-Za-z0-9._=-]", "_");
			}
			file = mRoot.resolve(name).normalize();
		}
		if (file != null && file.startsWith(mRoot) && Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
