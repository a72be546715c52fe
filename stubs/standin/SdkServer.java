/*
 * Stand-in for the proximity SDK's two servers: the update server (ConstantsNetwork.setUpdateURL)
 * and the event-log server (ConstantsDecoder.setURL). One local HTTP server on 127.0.0.1:
 * - GET <path> answers with the file <root>/<path>, 404 when missing;
 * - POST of one event, <dtoLog><event>E</event><timestamp>T</timestamp></dtoLog>, keeps E in
 *   events and answers <dtoLogStatus><logSuccessful>true</logSuccessful></dtoLogStatus>; any other
 *   body is answered with logSuccessful false.
 * When a user and password are given, a request without them as basic authentication gets 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {
	private static final Pattern LOG = Pattern.compile("<dtoLog><event>([^<]+)</event><timestamp>[^<]+</timestamp></dtoLog>");
	/** The events received, in order. */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer mServer;
	private final Path mRoot;
	private final String mAuthorization;

	/**
	 * Starts on an ephemeral port; user and password may be null for no authentication.
	 */
	public SdkServer(Path root, String user, String password) throws IOException {
		mRoot = root.toAbsolutePath().normalize();
		mAuthorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** http://127.0.0.1:port, without a trailing '/'. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		int status = 404;
		if (mAuthorization != null && !mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (exchange.getRequestMethod().equals("POST")) {
			Matcher log = LOG.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean kept = log.find();
			if (kept)
				events.add(log.group(1));
			body = ("<dtoLogStatus><logSuccessful>" + kept + "</logSuccessful></dtoLogStatus>").getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = mRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(mRoot) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
		}
		if (body != null) {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else {
			exchange.sendResponseHeaders(status, -1);
		}
		exchange.close();
	}
}
