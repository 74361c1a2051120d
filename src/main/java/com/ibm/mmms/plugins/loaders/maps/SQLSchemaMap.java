package com.ibm.mmms.plugins.loaders.maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * The columns of a loader's source that hold each consumer field, given as key=value lines: name and email
 */
public class SQLSchemaMap {
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	private Properties p = new Properties();

	public SQLSchemaMap(String sqlMap) {
		try {
			if (sqlMap != null) p.load(new StringReader(sqlMap));
		} catch (IOException e) {
			// a string reader does not fail
		}
	}

	public String getMappedConsumerName() { return p.getProperty("name", "name").trim(); }
	public String getMappedConsumerEmail() { return p.getProperty("email", "email").trim(); }
}
