/*
 * Stand-in for the Mashup Hub host's settings (not served by any registry): the hub database's
 * type and schema, and whether the host runs on WebSphere, from the JVM settings mashuphub.db.type,
 * mashuphub.db.schema and mashuphub.was.
 */
package com.ibm.mashuphub.helper;

public class ConfigFileHelper {
	public static String getHubDbType() {
		return System.getProperty("mashuphub.db.type", "MYSQL");
	}

	public static String getHubDbSchema() {
		return System.getProperty("mashuphub.db.schema", "");
	}

	public static boolean isWAS() {
		return Boolean.getBoolean("mashuphub.was");
	}
}
