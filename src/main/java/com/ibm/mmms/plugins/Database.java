/*
 * Runs a SQL query on a connection the caller supplies and returns the open result set, or null
 * when the first attempt and one retry both fail.
 */
package com.ibm.mmms.plugins;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Database {	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private static final Log log = LogFactory.getLog(Database.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not switch the debug
	 * message on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Synchronized on the class, so calls from different threads run one at a time. The caller
	 * owns the connection and must close it; closing it also closes the statement and result set
	 * made here.
	 */
	public static synchronized ResultSet queryTempConnection(Connection con, String query) {
		if(isDebug) log.debug("Execute query: " + query);
		ResultSet rs = null;
		try {
			Statement s = con.createStatement();
			rs = s.executeQuery(query);
		} catch(SQLException e) {
			log.error("Failed executing query", e);
			log.error("Attempting a secondary db connection");
			// The retry makes a fresh statement on the same connection that just failed.
			try {
				Statement s = con.createStatement();
				rs = s.executeQuery(query);
			} catch(Exception ex) {
				log.fatal("Renewing DB connection failed... uncorrectable db problem.  /me dies", ex);
				return null;
			}
		}
		
		return rs;
	}
}
