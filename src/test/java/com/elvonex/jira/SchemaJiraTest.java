/*
 * Checks how SchemaJira turns the files in REPOSITORYLOCATION_PATH/econfig/schemas into create
 * statements, insert statements and column sources, using a temporary folder.
 */
package com.elvonex.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.core.aiv.GetBean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaJiraTest {

	@Test
	void buildsStatementsAndColumnSourcesFromSchemaFiles(@TempDir Path repo) throws Exception {
		Path schemas = Files.createDirectories(repo.resolve("econfig/schemas"));
		// The table takes the file name up to its first dot, and each JSON type maps to the SQL
		// type asserted at 379.
		Files.writeString(schemas.resolve("issues.v2.json"), "{\"properties\": {"
				+ "\"id\": {\"type\": \"integer\", \"set\": \"primary\"},"
				+ "\"points\": {\"type\": \"number\", \"custom\": true, \"customname\": \"Story Points\", \"location\": \"fields\"},"
				+ "\"done\": {\"type\": \"boolean\"},"
				+ "\"labels\": {\"type\": \"array\", \"location\": \"fields.labels\"},"
				+ "\"note\": {\"type\": [\"null\", \"string\"]},"
				+ "\"title\": {}}}");
		// A file that is not a schema file adds no table.
		Files.writeString(schemas.resolve("notes.txt"), "not a schema");
		GetBean.REPOSITORYLOCATION_PATH = repo.toString();

		// A null connection is enough here, since only the schema files are read.
		SchemaJira schema = new SchemaJira(null);

		assertEquals(Set.of("issues"), schema.createQueries.keySet());
		assertEquals("CREATE TABLE IF NOT EXISTS issues (\n  id INTEGER PRIMARY KEY,\n  points FLOAT,\n"
				+ "  done BOOLEAN NULL,\n  labels TEXT NULL,\n  note VARCHAR(255) DEFAULT NULL,\n  title VARCHAR(255));",
				schema.createQueries.get("issues"));
		assertEquals("INSERT INTO issues(id,points,done,labels,note,title) Values(?,?,?,?,?,? );",
				schema.getInsertQueries().get("issues"));
		Map<String, String> sources = new HashMap<>();
		// Columns with no custom or location settings map to null, which insertData reads as using
		// the column name itself as the path.
		Arrays.asList("id", "done", "note", "title").forEach(column -> sources.put(column, null));
		sources.put("points", "Story Points::fields");
		sources.put("labels", "fields.labels");
		assertEquals(sources, schema.getTableFields().get("issues"));
	}
}
