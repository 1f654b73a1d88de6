/*
 * Builds SQL statements from the JSON schema files in the repository's econfig/schemas folder, all
 * in the constructor. Each .json file yields a table named by the file name up to its first dot,
 * with one column per key of its "properties" object. For each table it keeps a CREATE TABLE IF
 * NOT EXISTS statement, an INSERT with one placeholder per column, and an ordered map from column
 * to its configured source location.
 */
package com.elvonex.jira;

import com.core.aiv.GetBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class SchemaJira {
    private static final String SCHEMA_FOLDER = "/schemas";
    private Connection connection;
    public Map<String, String> createQueries;
    private Map<String, String> insertQueries;
    /**
     * Table name to ordered column-to-location map; LinkedHashMap keeps columns in the same order
     * as the INSERT column list.
     */
    private Map<String, LinkedHashMap<String, String>> tableFields;

    public SchemaJira(Connection connection) throws SQLException, IOException {
        this.connection = connection;
        this.createQueries = new LinkedHashMap<>();
        this.insertQueries = new LinkedHashMap<>();
        this.tableFields=new LinkedHashMap<>();
        generateQueries();
    }

    private void generateQueries() throws  IOException {


       String directoryPath= GetBean.REPOSITORYLOCATION_PATH + "/econfig/schemas/";
        // Get the list of all JSON files in the directory
        File directory = new File(directoryPath);
        File[] filesList = directory.listFiles((dir, name) -> name.endsWith(".json"));

        for (File file : filesList) {
            Resource resource = new FileSystemResource(file);

            String schemaJson = resource.getContentAsString(StandardCharsets.UTF_8);
            JsonObject schemaObject = new Gson().fromJson(schemaJson, JsonObject.class);
            JsonObject propertiesObject = schemaObject.getAsJsonObject("properties");

            LinkedHashMap<String,String> tableColumns=new LinkedHashMap<>();

            // "issues.v2.json" gives table "issues".
            String tableName = resource.getFilename().substring(0, resource.getFilename().indexOf('.'));

            StringBuilder createQueryBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (\n");
            StringBuilder insertQueryBuilder = new StringBuilder("INSERT INTO " + tableName + "(");


            for (String propName : propertiesObject.keySet()) {
                String dataType = "VARCHAR(255)";
                JsonObject propObject = propertiesObject.getAsJsonObject(propName);


                // A string "type" loses its quotes; an array type such as ["null","integer"]
                // prints as [null,integer], matches no case below and stays VARCHAR(255).
                String type = propObject.get("type")!=null ? propObject.get("type").toString().replace("\"","") : "string";
                switch (type) {
                    case "integer":
                        dataType = "INTEGER";
                        break;
                    case "number":
                        dataType = "FLOAT";
                        break;
                    case "boolean":
                        dataType="BOOLEAN NULL";
                        break;
                    // Falls through, so arrays and objects both become TEXT NULL.
                    case "array":
                        // Handle arrays as JSON strings
                    case "object":
                        dataType = "TEXT NULL";
                        break;
                    default:
                        // Default to VARCHAR(255) for other types
                        break;
                }

                // Check if the property is a primary key
                if (propObject.has("set") && propObject.get("set").getAsString().equals("primary")) {
                    createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" PRIMARY KEY");

                    createQueryBuilder.append(",\n");

                }else if(propObject.has("type")&&propObject.get("type").isJsonArray()&&propObject.getAsJsonArray("type").get(0).getAsString().equalsIgnoreCase("null"))
                    createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(" ")
                            .append("DEFAULT NULL").append(",\n");

                else {
                    createQueryBuilder.append("  ").append(propName).append(" ").append(dataType).append(",\n");
                }

                insertQueryBuilder.append(propName).append(",");

                // With "custom" true and a "location", the value is customname + "::" + location
                // (for example cf1::fields.x); with a location and custom absent or false, just
                // the location; otherwise null, though the column is still listed.
                tableColumns.put(propName,((propObject.has("location")&&propObject.has("custom"))&&propObject.get("custom").getAsBoolean())?propObject.get("customname").getAsString()+"::"+propObject.get("location").getAsString():
                        (propObject.has("location")&&(!propObject.has("custom")||!propObject.get("custom").getAsBoolean()))?propObject.get("location").getAsString():null);

            }

            // Remove the trailing comma and close the parenthesis

            createQueryBuilder.replace(createQueryBuilder.length() - 2, createQueryBuilder.length(), "");
            createQueryBuilder.append(");");
            createQueries.put(tableName, createQueryBuilder.toString());

            insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), "");
            insertQueryBuilder.append(") Values(");


            // One "?" per column, since every property was put into tableColumns.
            for (Map.Entry<String, String> entry : tableColumns.entrySet()) {
                insertQueryBuilder.append("?,");
            }


            // The last comma becomes a space, giving e.g. "INSERT INTO t(a,b) Values(?,? );".
            insertQueryBuilder.replace(insertQueryBuilder.length() - 1, insertQueryBuilder.length(), " ");

            insertQueryBuilder.append(");");

            insertQueries.put(tableName, insertQueryBuilder.toString());

            tableFields.put(tableName,tableColumns);

        }

    }

    /**
     * Returns the internal map itself, keyed by table name.
     */
    public Map<String, String> getInsertQueries() {
        return insertQueries;
    }

    public Map<String, LinkedHashMap<String, String>> getTableFields() {
        return tableFields;
    }
}
