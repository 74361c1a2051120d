package com.ibm.mmms.plugins.loaders.maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Connection settings of a loader's source database, given as key=value lines:
 * driver, url, user, password and query (the SELECT that lists the consumers)
 */
public class SQLConnectionMap {
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	private Properties p = new Properties();

	public SQLConnectionMap(String info) {
		try {
			if (info != null) p.load(new StringReader(info));
		} catch (IOException e) {
			// a string reader does not fail
		}
	}

	public String getDriver() { return p.getProperty("driver", "").trim(); }
	public String getUrl() { return p.getProperty("url", "").trim(); }
	public String getUser() { return p.getProperty("user", "").trim(); }
	public String getPassword() { return p.getProperty("password", "").trim(); }
	public String getConsumerQuery() { return p.getProperty("query", "").trim(); }
}
