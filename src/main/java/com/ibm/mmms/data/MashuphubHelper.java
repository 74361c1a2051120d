/*
 * Passes calls straight through to the MashupHub libraries: the data source's database type, its
 * current connection, the hub's configured database type and schema, and a policy feed URL.
 * Database uses these to align Config.dbtype, open connections, set the schema and pick row
 * limiting.
 */
package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.TrackingHelper;

import java.sql.Connection;

public class MashuphubHelper {
	
	public static final String RITA_DATA_VENDOR_NAME = "HubAdmin";
	
	public static String getPolicyFeedUrl(String id){
		return TrackingHelper.getPolicyFeedUrl(id);
	}
	
	/**
	 * Read from the data source factory, unlike getHubDbType, which comes from the hub
	 * configuration file.
	 */
	public static String getMHDbType() {
	    DataSrc ds = DataSrcFactory.getDataSource();
	    return ds.getDBType();
	}
	
	public static Connection getCurrentConnection(){
	    return DBHelper.getCurrentConnection();
	}
	
	public static String getHubDbType() {
	    return ConfigFileHelper.getHubDbType();
	}
	
	public static String getHubDbSchema() {
		return ConfigFileHelper.getHubDbSchema();
	}
	
}
