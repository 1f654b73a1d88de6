/*
 * Runs JiraDataSourceServices end to end: JiraStandIn serves stubs/jira-sample.json on a free
 * local port to one user id and token, and HostExample.host registers the "Jira_QA" DataSource for
 * MariaDB's test database. Each test calls fetchAndInsertData and then reads the tables back
 * through the one shared connection held in db. The tests share that database and server, so each
 * starts with a fullUpdate run, which the assertions rely on to start from dropped tables.
 */
package com.elvonex.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.core.aiv.GetBean;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jirastub.HostExample;
import jirastub.JiraStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mariadb.jdbc.MariaDbDataSource;

/** Runs the connector as the host does, against the Jira stand-in and MariaDB's test database. */
class JiraDataSourceServicesTest {
	/**
	 * The URL carries no password, so root on port 3306 must accept one.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
	static HttpServer jira;
	static Connection db;

	@BeforeAll
	static void host() throws Exception {
		// Port 0 lets the system pick a free port, which site() reads back; only the user id
		// passed at 225 with "token-1" gets past the 401.
		jira = JiraStandIn.start(0, Path.of("stubs/jira-sample.json"), "sync@example.com", "token-1");
		HostExample.host(new MariaDbDataSource(URL), "QA");
		// host registered the bean as "Jira_" + deptCode, so "QA" here must match the deptCode
		// every run passes.
		db = ((DataSource) GetBean.context.getBean("Jira_QA")).getConnection();
	}

	@AfterAll
	static void stop() throws SQLException {
		jira.stop(0);
		db.close();
	}

	/**
	 * A null domain leaves the key out of the map entirely, which the -1 case at 294 depends on.
	 */
	static int run(JiraDataSourceServices services, String domain, String token, boolean fullUpdate) {
		Map<String, Object> data = new HashMap<>();
		if (domain != null)
			data.put("domain", domain);
		data.put("api_token", token);
		data.put("fullUpdate", fullUpdate);
		return services.fetchAndInsertData(data, "test", "sync@example.com", "QA", "test-run");
	}

	static String site(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static int run(String token, boolean fullUpdate) {
		return run(new JiraDataSourceServices(), site(jira), token, fullUpdate);
	}

	/**
	 * Binds params 1-based in order and returns the first column of the first row, or null when
	 * there is no row.
	 */
	static String one(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Row counts of every table that econfig/schemas describes. */
	static Map<String, Integer> counts() throws Exception {
		Map<String, Integer> counts = new HashMap<>();
		// A SchemaJira built on the same schema files names every table, so no test lists them by
		// hand.
		for (String table : new SchemaJira(db).createQueries.keySet())
			counts.put(table, Integer.parseInt(one("SELECT COUNT(*) FROM " + table)));
		return counts;
	}

	@Test
	void fullUpdateFillsEveryTableThroughEachKindOfColumnSource() throws Exception {
		// A run whose every request fails still returns 1 (see 291), so only the row checks below
		// show that data arrived.
		assertEquals(1, run("token-1", true));

		counts().forEach((table, count) -> assertTrue(count > 0, table + " is empty"));
		assertEquals("Done", one("SELECT status FROM issues WHERE id = ?", "20001"));
		// story_points has a customname::location source, found through the response's "names"
		// map; the database gives it back as the text "8".
		assertEquals("8", one("SELECT story_points FROM issues WHERE id = ?", "20101"));
		assertEquals("2", one("SELECT boardId FROM board_issues WHERE id = ?", "20101"));
		// Object values are stored as their JSON text, so the column parses back into an object.
		assertEquals("High", new JSONObject(one("SELECT priority FROM issues WHERE id = ?", "20001")).get("name"));
		assertEquals("Sample site", one("SELECT serverTitle FROM server_info"));
		assertEquals("alpha@example.com,beta@example.com", one("SELECT GROUP_CONCAT(emailAddress ORDER BY 1) FROM project_email"));
		assertEquals("10300,10301", one("SELECT GROUP_CONCAT(id ORDER BY id) FROM avatars"));
	}

	@Test
	void runWithoutFullUpdateKeepsStoredRowsAndAFullUpdateDropsThem() throws Exception {
		assertEquals(1, run("token-1", true));
		Map<String, Integer> before = counts();
		try (PreparedStatement ps = db.prepareStatement("INSERT INTO projects (id, name) VALUES (?, ?)")) {
			ps.setString(1, "99999");
			ps.setString(2, "Kept");
			ps.executeUpdate();
		}

		// Without fullUpdate the tables are kept, and a fetched row that hits an existing primary
		// key is refused, logged and skipped, so keyed tables keep their counts.
		assertEquals(1, run("token-1", false));
		Map<String, Integer> after = counts();
		// Jira answers these two with no id, so their tables have no key and take the rows again.
		List.of("project_avatars", "jql").forEach(table -> before.put(table, 2 * before.get(table)));
		before.put("projects", before.get("projects") + 1);
		assertEquals(before, after);
		assertEquals("Kept", one("SELECT name FROM projects WHERE id = ?", "99999"));

		assertEquals(1, run("token-1", true));
		// The fullUpdate run dropped the table, and with it the hand-inserted row.
		assertEquals(null, one("SELECT name FROM projects WHERE id = ?", "99999"));
	}

	@Test
	void refusedOrBrokenRunsInsertNothing() throws Exception {
		// Every request gets 401 and comes back null, so insertData inserts nothing into any
		// table.
		assertEquals(1, run("wrong-token", true));
		counts().forEach((table, count) -> assertEquals(0, count, table));

		assertEquals(-1, run(new JiraDataSourceServices(), null, "token-1", true));
	}

	@Test
	void stopBeforeTheRunLeavesThePagedTablesEmpty() throws Exception {
		JiraDataSourceServices services = new JiraDataSourceServices();
		// Stopping before the run must still let it finish and return 1, with nothing in the paged
		// tables.
		services.interruptmethod();

		assertEquals(1, run(services, site(jira), "token-1", true));
		for (String table : List.of("projects", "issues", "boards", "board_issues", "dashboards"))
			assertEquals("0", one("SELECT COUNT(*) FROM " + table), table);
	}

	@Test
	void eachRunClosesItsConnectionAndShutsDownItsPool() throws Exception {
		List<Connection> handedOut = new ArrayList<>();
		// Counts every connection the DataSource hands out, so two runs showing two closed
		// connections proves each run opens one and closes it.
		HostExample.host(new MariaDbDataSource(URL) {
			@Override
			public Connection getConnection() throws SQLException {
				Connection connection = super.getConnection();
				handedOut.add(connection);
				return connection;
			}
		}, "QA");
		JiraDataSourceServices services = new JiraDataSourceServices();

		assertEquals(1, run(services, site(jira), "token-1", true));
		assertEquals(1, run(services, site(jira), "token-1", true));
		assertTrue(services.exec.isShutdown());
		assertEquals(2, handedOut.size());
		for (Connection connection : handedOut)
			assertTrue(connection.isClosed());
	}

	@Test
	void pagesPastTheFirstHundredRows(@TempDir Path dir) throws Exception {
		JSONArray dashboards = new JSONArray();
		for (int i = 0; i < 250; i++)
			dashboards.put(new JSONObject().put("id", "d" + i).put("name", "Board " + i));
		// JiraStandIn cuts this array to the asked startAt and maxResults and reports total 250,
		// so all 250 rows arrive only when the connector asks for every range; every other path
		// gets 404.
		Path data = Files.writeString(dir.resolve("data.json"),
				new JSONObject().put("/rest/api/3/dashboard", new JSONObject().put("dashboards", dashboards)).toString());
		HttpServer big = JiraStandIn.start(0, data, "sync@example.com", "token-1");
		try {
			assertEquals(1, run(new JiraDataSourceServices(), site(big), "token-1", true));
			assertEquals("250", one("SELECT COUNT(*) FROM dashboards"));
		} finally {
			// Stops the second server even when an assertion fails.
			big.stop(0);
		}
	}
}
