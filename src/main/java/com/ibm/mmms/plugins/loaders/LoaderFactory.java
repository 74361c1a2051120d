/*
 * Builds a loader plugin from a slash-separated plugin path by turning the path into a class name
 * under com.ibm.mmms.plugins and calling its five-String constructor through ClassConstructor.
 * Returns null when the class cannot be found or built.
 */
package com.ibm.mmms.plugins.loaders;

import com.ibm.mmms.framework.ClassConstructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoaderFactory {
	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private static final Log log = LogFactory.getLog(LoaderFactory.class);
		
	public static Loader getLoaderInstance(String pluginClass, String info, String mapDef, String sid, String limittype, String limitvalue) {
		String fullClass = "com.ibm.mmms.plugins.";
		String[] parsed = pluginClass.split("/");
		// Only a three-part path is used. For example, "loaders/consumer/SQL" becomes
		// com.ibm.mmms.plugins.loaders.consumer.SQL. Any other part count leaves just the package
		// prefix, construction then fails, and null is returned.
		if(parsed.length == 3) fullClass += parsed[0] + "." + parsed[1] + "." + parsed[2];
		
		try {
			// The arguments go in the order info, mapDef, sid, limittype, limitvalue, which
			// matches the SQL loader's constructor.
			return (Loader) ClassConstructor.constructPlugin(fullClass, "", String.class, String.class, String.class, String.class, String.class).newInstance(info, mapDef, sid, limittype, limitvalue);
		} catch(Exception e) {
			log.fatal("Failed to create loader plugin class", e);
			return null;
		}
	}
}
