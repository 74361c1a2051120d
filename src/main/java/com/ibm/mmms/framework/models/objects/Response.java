/*
 * Holds the reply an action builds, defaulting to text/xml, an empty body, no headers and status
 * 200, so a controller sets only what differs.
 */
package com.ibm.mmms.framework.models.objects;

import java.util.Hashtable;

/**
 * The reply of an action: content type, body, headers and HTTP status
 *
 */
public class Response {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private String type = "text/xml";
	private String body = "";
	private Hashtable<String,String> headers = new Hashtable<String,String>();
	private int status = 200;

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setBody(String body) {
		// A null body is stored as an empty string, so getBody never returns null.
		this.body = body == null ? "" : body;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Hashtable refuses nulls, so a null name or value throws NullPointerException.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Hashtable<String,String> getHeaders() {
		return headers;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
