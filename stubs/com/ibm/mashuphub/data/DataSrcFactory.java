/*
 * Stand-in for the Mashup Hub host's data source factory (not served by any registry): the hub's
 * data source comes from the JVM settings mashuphub.db.type (default MYSQL), mashuphub.db.url,
 * mashuphub.db.user, mashuphub.db.password and mashuphub.db.schema.
 */
package com.ibm.mashuphub.data;

public class DataSrcFactory {
	public static DataSrc getDataSource() {
		return new DataSrc(System.getProperty("mashuphub.db.type", "MYSQL"),
				System.getProperty("mashuphub.db.url", "jdbc:mariadb://127.0.0.1:3306/mmms"),
				System.getProperty("mashuphub.db.user", "mmms"),
				System.getProperty("mashuphub.db.password", "mmms"),
				System.getProperty("mashuphub.db.schema", ""));
	}
}
