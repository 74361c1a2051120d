/*
 * Stand-in for a data source of the Mashup Hub host (not served by any registry): a JDBC URL
 * with its user, password, schema and database type (MYSQL, IDS, Oracle, MSSQL, DB2, DERBY).
 */
package com.ibm.mashuphub.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSrc {
	public boolean isIDS;
	public boolean isOracle;
	public boolean isMSSQL;
	public boolean isDB2;
	public boolean isDerby;

	private String type;
	private String url;
	private String user;
	private String password;
	private String schema;

	public DataSrc(String type, String url, String user, String password, String schema) {
		this.type = type;
		this.url = url;
		this.user = user;
		this.password = password;
		this.schema = schema;
		isIDS = "IDS".equals(type);
		isOracle = "Oracle".equals(type);
		isMSSQL = "MSSQL".equals(type);
		isDB2 = "DB2".equals(type);
		isDerby = "DERBY".equals(type);
	}

	public String getDBType() {
		return type;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	public String getSchema() {
		return schema;
	}

	public String getUsername() {
		return user;
	}
}
