/*
 * Stand-in for the monitoring server, which can't be had here. It serves the path the agent builds
 * (<agent path>/dynaTraceMonitor) over HTTP, or over HTTPS with a PKCS12 key store. It answers a
 * status request, and every upload, with the state of the application id named in the request's
 * common segment: "dynaTrace.c4(1,<1 when monitored, else 0>,<send timeout in seconds>)".
 *
 * java stubs/MonitorServer.java <port> <timeout seconds> <application id>[,<application id>...]
 *     [<key store> <password>]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MonitorServer {

	private final HttpServer server;
	private final List<String> applicationIds;
	private final long timeoutSeconds;

	/** Each request as its method, a space and its text decoded once, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Port 0 takes a free port; keyStore null serves HTTP. */
	public MonitorServer(int port, long timeoutSeconds, KeyStore keyStore, char[] password,
			String... applicationIds) throws IOException, GeneralSecurityException {
		this.timeoutSeconds = timeoutSeconds;
		this.applicationIds = Arrays.asList(applicationIds);
		InetSocketAddress address = new InetSocketAddress(port);
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static KeyStore loadKeyStore(String path, char[] password)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/dynaTraceMonitor")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String text;
		if ("POST".equals(exchange.getRequestMethod())) {
			text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		} else {
			String query = exchange.getRequestURI().getRawQuery();
			text = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1),
					StandardCharsets.UTF_8);
		}
		requests.add(exchange.getRequestMethod() + " " + text);
		System.out.println(exchange.getRequestMethod() + " " + text.replace("}{", "} {"));

		int start = text.indexOf("{o:c|b:") + 7;
		int end = start;
		while (start >= 7 && end < text.length() && "|}".indexOf(text.charAt(end)) < 0)
			end++;
		boolean monitored = start >= 7 && applicationIds.contains(text.substring(start, end));
		byte[] reply = ("dynaTrace.c4(1," + (monitored ? 1 : 0) + "," + timeoutSeconds + ")")
				.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/MonitorServer.java <port> <timeout seconds>"
					+ " <application id>[,<application id>...] [<key store> <password>]");
			System.exit(2);
		}
		KeyStore keyStore = null;
		char[] password = null;
		if (args.length >= 5) {
			password = args[4].toCharArray();
			keyStore = loadKeyStore(args[3], password);
		}
		MonitorServer monitor = new MonitorServer(Integer.parseInt(args[0]), Long.parseLong(args[1]),
				keyStore, password, args[2].split(","));
		System.out.println("monitor listening on port " + monitor.port()
				+ (keyStore == null ? " (http)" : " (https)"));
	}
}
