package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * One call of a depreciated API endpoint, as logged to mmms_dlog
 *    
 */
public class DepreciatedLogObj implements ModelObj, Serializable {

	/**
	 * Returns the copyright string for this class.
	 *
	 * @return java.lang.String
	 */
	final static String copyright() {
		return "\n\n" + "Licensed Materials - Property of Northwind Labs" + 
		       "\nPackage: com.ibm.mmms" +
		       "\n(C) Copyright Northwind Labs 2009. All Rights Reserved." +
		       "\nUS Government Users Restricted Rights - Use, duplication or" +
		       "\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Labs." +
		       "\n\n";
	}

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private long _timestamp;
	private String _vpk;
	private String _api;
	
	/**
	 * Logs a call made now; the time is kept in seconds, as the timestamp column holds
	 */
	public DepreciatedLogObj(String vpk, String api) {
		_timestamp = System.currentTimeMillis() / 1000;
		_vpk = vpk;
		_api = api;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public String getVpk() {
		return _vpk;
	}

	public String getApi() {
		return _api;
	}

	public String toString() {
		return _timestamp + " " + _vpk + " " + _api;
	}

	public String getIdentityKey() {
		return "";
	}
}
