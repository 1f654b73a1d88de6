package com.elvonex.jira;

import com.aivhub.logs.AuditLoggerUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the Jira site's REST API with basic auth and writes the rows into the department's tables,
 * which SchemaJira describes.
 */
public class JiraGetData {
	private final HttpClient client = HttpClient.newHttpClient();
	private final Connection conn;
	private final String domain;
	private final String auth;
	private final SchemaJira schema;

	/**
	 * Creates the tables of every schema file. With fullUpdate they are dropped first, so the run
	 * loads them from nothing; without it the stored rows are kept.
	 */
	public JiraGetData(Connection conn, String domain, String clientId, String apiToken, boolean fullUpdate,
			String deptCode, String traceid) throws SQLException, IOException {
		this.conn = conn;
		this.domain = domain;
		this.auth = "Basic "
				+ Base64.getEncoder().encodeToString((clientId + ":" + apiToken).getBytes(StandardCharsets.UTF_8));
		this.schema = new SchemaJira(conn);
		try (Statement st = conn.createStatement()) {
			for (Map.Entry<String, String> table : schema.createQueries.entrySet()) {
				if (fullUpdate)
					st.execute("DROP TABLE IF EXISTS " + table.getKey());
				st.execute(table.getValue());
			}
		}
	}

	/** The body of one request, or null when it fails. */
	private String request(String url, String deptCode, String traceid) {
		try {
			HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(domain + url))
					.header("Authorization", auth).header("Accept", "application/json").build(),
					HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() / 100 == 2)
				return resp.body();
			AuditLoggerUtil.log(7, 2, JiraGetData.class, "HTTP " + resp.statusCode() + " for " + url, traceid,
					deptCode, null);
		} catch (Exception e) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, e.getMessage(), traceid, deptCode, e);
		}
		return null;
	}

	/** The response's "total", or where it has none the number of its rows; 0 when the request fails. */
	public int getCountsJiraData(String url, String entity, String deptCode, String traceid) {
		String resp = request(url, deptCode, traceid);
		if (resp == null)
			return 0;
		Object json = new JSONTokener(resp).nextValue();
		if (json instanceof JSONObject && ((JSONObject) json).has("total"))
			return ((JSONObject) json).getInt("total");
		return rows(json, false).length();
	}

	/** Asks for the range start to end with startAt and maxResults; 0 to 0 is one unpaged request. */
	public String getAllJiraData(String url, int start, int end, String deptCode, String traceid) {
		if (end > start)
			url = url + (url.contains("?") ? "&" : "?") + "startAt=" + start + "&maxResults=" + (end - start);
		return request(url, deptCode, traceid);
	}

	/**
	 * The response itself for an objTable, the elements of an array, else the one array that the
	 * response object holds (Jira's "values", "issues" and the like).
	 */
	private static JSONArray rows(Object json, boolean objTable) {
		if (objTable)
			return new JSONArray().put(json);
		if (json instanceof JSONArray)
			return (JSONArray) json;
		JSONObject obj = (JSONObject) json;
		for (String key : obj.keySet())
			if (obj.get(key) instanceof JSONArray)
				return obj.getJSONArray(key);
		return new JSONArray();
	}

	/**
	 * The value of a column source in the row, else in the response around the rows. A
	 * "customname::location" source reads the custom field whose id the response's "names" map
	 * gives for customname. Objects and arrays give their JSON text.
	 */
	private static Object value(JSONObject row, JSONObject around, String source) {
		String path = source;
		if (source.contains("::")) {
			String[] custom = source.split("::");
			JSONObject names = around.optJSONObject("names", new JSONObject());
			path = null;
			for (String id : names.keySet())
				if (custom[0].equals(names.opt(id)))
					path = custom[1] + "." + id;
			if (path == null)
				return null;
		}
		String pointer = "/" + path.replace(".", "/");
		Object v = row.optQuery(pointer);
		if (v == null)
			v = around.optQuery(pointer);
		if (v == JSONObject.NULL)
			return null;
		return v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v;
	}

	/**
	 * Inserts the rows of resp into table, one parameter per column of its schema. A row that the
	 * database refuses is logged and skipped. When parent is given, returns the "id" of every row,
	 * for the children's {paramId}; else an empty list.
	 */
	public synchronized List<String> insertData(String resp, String table, List<String> children, String parent,
			JSONObject relations, Properties p, boolean objTable, String extra, String deptCode, String traceid) {
		List<String> ids = new ArrayList<>();
		String query = schema.getInsertQueries().get(table);
		if (resp == null || query == null) {
			AuditLoggerUtil.log(7, 2, JiraGetData.class, "Nothing to insert into " + table
					+ (query == null ? ": it has no schema" : ": no response"), traceid, deptCode, null);
			return ids;
		}
		Object json = new JSONTokener(resp).nextValue();
		JSONObject around = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
		JSONArray rows = rows(json, objTable);
		for (int r = 0; r < rows.length(); r++) {
			JSONObject row = rows.getJSONObject(r);
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				int i = 1;
				for (Map.Entry<String, String> column : schema.getTableFields().get(table).entrySet())
					ps.setObject(i++, value(row, around, column.getValue() == null ? column.getKey() : column.getValue()));
				ps.executeUpdate();
			} catch (SQLException e) {
				AuditLoggerUtil.log(7, 2, JiraGetData.class, table + " row skipped: " + e.getMessage(), traceid,
						deptCode, null);
			}
			if (parent != null)
				ids.add(row.optString("id"));
		}
		return ids;
	}
}
