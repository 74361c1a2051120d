/*
 * Imports consumers for one service: it opens a temporary connection from the connection map, runs
 * the map's consumer query through Database.queryTempConnection, and writes each row as a consumer
 * element of a ConsumerRegistration XML string. The schema map supplies the column names for name
 * and email. Every consumer gets the same service key and the same optional limit, both taken from
 * the constructor. execute returns null on any failure.
 */
package com.ibm.mmms.plugins.loaders.consumer;

import com.ibm.mmms.data.TempConnectionDriver;
import com.ibm.mmms.plugins.Database;
import com.ibm.mmms.plugins.loaders.Loader;
import com.ibm.mmms.plugins.loaders.maps.SQLConnectionMap;
import com.ibm.mmms.plugins.loaders.maps.SQLSchemaMap;
import com.ibm.mmms.utils.Helper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQL implements Loader {
	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private static final Log log = LogFactory.getLog(SQL.class);
	
	private SQLConnectionMap connMap;
	private SQLSchemaMap schemaMap;
	private String sid;
	private String limitType;
	private String limitValue;
	
	/**
	 * info and sqlMap are handed straight to the map parsers. key, ltype and lvalue are stored for
	 * every consumer entry that execute writes.
	 */
	public SQL(String info, String sqlMap, String key, String ltype, String lvalue) {
		connMap = new SQLConnectionMap(info);
		schemaMap = new SQLSchemaMap(sqlMap);
		sid = key;
		
		limitType = ltype;
		limitValue = lvalue;
	}
		
	public String execute() {
		// closing the temporary connection closes its statement and result set too
		try (Connection con = new TempConnectionDriver(connMap).getConnection()) {
			ResultSet rs = Database.queryTempConnection(con, connMap.getConsumerQuery());
			// the query helper returns null when the query could not be run
			if(rs == null) return null;
			
			// When the query returns no rows, the result is just an empty ConsumerRegistration
			// element.
			StringBuffer content = new StringBuffer();
			content.append("<ConsumerRegistration>");
			while(rs.next()) {
				content.append("<consumer>");
				// String.valueOf turns a SQL NULL into the text "null" before escaping, so a
				// missing name or email appears as "null".
				content.append("<Name>" + Helper.escapeXMLString(String.valueOf(rs.getString(schemaMap.getMappedConsumerName()))) + "</Name>");
				content.append("<Email>" + Helper.escapeXMLString(String.valueOf(rs.getString(schemaMap.getMappedConsumerEmail()))) + "</Email>");
			
				content.append("<Services>");
				content.append("<service>");
				content.append("<Key>" + sid + "</Key>");
				
				// an unlimited limit has no value
				if(limitType != null && !limitType.equals("")) {
					content.append("<Limit>");
					content.append("<Type>" + limitType + "</Type>");
					content.append("<Value>" + limitValue + "</Value>");
					content.append("</Limit>");
				}
				
				content.append("</service></Services>");
				
				content.append("</consumer>");
			}
			
			content.append("</ConsumerRegistration>");
			return content.toString();
		} catch(SQLException | IOException e) {
			log.fatal("Error executing consumer sql import", e);
			return null;
		}
	}
}
