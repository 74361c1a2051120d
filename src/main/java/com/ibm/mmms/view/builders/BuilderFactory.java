package com.ibm.mmms.view.builders;

/**
 * Gives the builder of a format: json or csv; null for any other
 */
public class BuilderFactory {
	static final String copyright() { return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mmms\n(C) Copyright IBM Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; }

	/**
	 * A builder that keeps the view in memory
	 */
	public static Builder getBuilder(String type) {
		if ("json".equals(type)) return new JSON();
		if ("csv".equals(type)) return new CSV();
		return null;
	}

	/**
	 * A builder that writes the view straight to the servlet response
	 */
	public static Builder getStreamingBuilder(String format) {
		if ("json".equals(format)) return new JSON_Streaming();
		if ("csv".equals(format)) return new CSV_Streaming();
		return null;
	}
}
