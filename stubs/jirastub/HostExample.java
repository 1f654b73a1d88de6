package jirastub;

import com.core.aiv.GetBean;
import com.elvonex.jira.JiraDataSourceServices;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The start: a short example that does the host platform's part, and no more. It points the host's
 * repository folder at the project root, puts the department's DataSource bean into GetBean.context
 * and calls fetchAndInsertData; a line "stop" on standard input calls interruptmethod().
 */
public class HostExample {

	/** What the host sets before it calls the connector. */
	public static void host(DataSource dataSource, String deptCode) {
		GetBean.REPOSITORYLOCATION_PATH = System.getProperty("user.dir");
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("Jira_" + deptCode, DataSource.class, () -> dataSource);
		context.refresh();
		GetBean.context = context;
	}

	/** Arguments: JDBC URL, department code, Jira site URL, user id, API token, fullUpdate. */
	public static void main(String[] args) throws SQLException {
		host(new MariaDbDataSource(args[0]), args[1]);
		Map<String, Object> data = new HashMap<>();
		data.put("domain", args[2]);
		data.put("api_token", args[4]);
		data.put("fullUpdate", args[5]);
		JiraDataSourceServices services = new JiraDataSourceServices();
		Thread stop = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine())
				if (in.nextLine().trim().equals("stop"))
					services.interruptmethod();
		});
		stop.setDaemon(true);
		stop.start();
		System.out.println("fetchAndInsertData returned "
				+ services.fetchAndInsertData(data, "host-example", args[3], args[1], "example-run"));
	}
}
