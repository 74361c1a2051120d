/*
 * Stand-in for the Mashup Hub host's database helper (not served by any registry): a connection
 * to the hub's data source, and the hub schema put before the MMMS table names.
 */
package com.ibm.mashuphub.data;

import java.sql.Connection;
import java.sql.SQLException;

public class DBHelper {
	public static Connection getCurrentConnection() {
		try {
			return DataSrcFactory.getDataSource().getConnection();
		} catch (SQLException e) {
			throw new IllegalStateException("No connection to the hub database", e);
		}
	}

	public static String injectSchema(String sql) throws SQLException {
		String schema = DataSrcFactory.getDataSource().getSchema();
		if (schema == null || schema.equals("")) return sql;
		return sql.replaceAll("(?i)\\b(mmms_\\w+)", schema + ".$1");
	}
}
