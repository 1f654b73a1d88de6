package jirastub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Jira site's REST API, for tries and tests on this machine: no Jira site can be had
 * here. It serves a data file, a JSON object keyed by request path with its query (less startAt and
 * maxResults), to one user id and API token, on 127.0.0.1.
 */
public class JiraStandIn {

	public static HttpServer start(int port, Path dataFile, String user, String token) throws IOException {
		JSONObject data = new JSONObject(Files.readString(dataFile));
		String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			int startAt = 0, maxResults = -1;
			List<String> query = new ArrayList<>();
			String raw = exchange.getRequestURI().getQuery();
			for (String param : raw == null ? new String[0] : raw.split("&")) {
				if (param.startsWith("startAt="))
					startAt = Integer.parseInt(param.substring(8));
				else if (param.startsWith("maxResults="))
					maxResults = Integer.parseInt(param.substring(11));
				else
					query.add(param);
			}
			String key = exchange.getRequestURI().getPath() + (query.isEmpty() ? "" : "?" + String.join("&", query));
			int status = 200;
			Object body;
			if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				body = new JSONObject().put("errorMessages", new JSONArray().put("Unauthorized"));
			} else if (!data.has(key)) {
				status = 404;
				body = new JSONObject().put("errorMessages", new JSONArray().put("No data for " + key));
			} else {
				body = page(data.get(key), startAt, maxResults);
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Cuts an array, or the one array that an object holds, to startAt and maxResults (all rows when
	 * maxResults is not given); such an object also gets "total", "startAt" and "maxResults". An
	 * object with no array or several is answered whole.
	 */
	static Object page(Object value, int startAt, int maxResults) {
		JSONObject obj = value instanceof JSONObject ? new JSONObject(value.toString()) : null;
		String arrayKey = null;
		if (obj != null) {
			for (String k : obj.keySet())
				if (obj.get(k) instanceof JSONArray) {
					if (arrayKey != null)
						return obj;
					arrayKey = k;
				}
			if (arrayKey == null)
				return obj;
		}
		JSONArray rows = obj == null ? (JSONArray) value : obj.getJSONArray(arrayKey);
		if (maxResults < 0)
			maxResults = rows.length();
		JSONArray cut = new JSONArray();
		for (int i = startAt; i < Math.min(rows.length(), startAt + maxResults); i++)
			cut.put(rows.get(i));
		if (obj == null)
			return cut;
		return obj.put(arrayKey, cut).put("total", rows.length()).put("startAt", startAt).put("maxResults", maxResults);
	}

	/** Arguments: port, data file, user id, API token. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
		System.out.println("Jira stand-in serving " + args[1] + " at http://127.0.0.1:" + args[0]);
	}
}
