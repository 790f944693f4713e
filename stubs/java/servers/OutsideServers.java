/*
 * Stand-in for the outside HTTP servers the code talks to (the bridano ad server and its media
 * hosts, the trackers' hosts, Google Analytics): one local HTTP server on a free loopback port,
 * reached as the JVM's HTTP proxy, so the URLs in the code stay as they are. It answers each URL
 * from what the run gives it (the longest given prefix of the URL wins; 404 otherwise) and
 * records every request.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class OutsideServers
{
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	private static HttpServer server = null;

	/** Starts the server, once per JVM, and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler()
			{
				@Override
				public void handle(HttpExchange exchange) throws IOException
				{
					answer(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public static void clear()
	{
		requests.clear();
		answers.clear();
	}

	public static void answer(String urlPrefix, String body)
	{
		answer(urlPrefix, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void answer(String urlPrefix, int status, byte[] body)
	{
		answers.put(urlPrefix, new Object[] { status, body });
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		String url = exchange.getRequestURI().toString();
		if (!url.startsWith("http"))
		{
			url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
		}
		requests.add(url);

		String best = null;
		for (String prefix : answers.keySet())
		{
			if (url.startsWith(prefix) && (best == null || prefix.length() > best.length()))
			{
				best = prefix;
			}
		}
		int status = best != null ? (Integer)answers.get(best)[0] : 404;
		byte[] body = best != null ? (byte[])answers.get(best)[1] : new byte[0];

		boolean json = body.length > 0 && (body[0] == '{' || body[0] == '[');
		exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
