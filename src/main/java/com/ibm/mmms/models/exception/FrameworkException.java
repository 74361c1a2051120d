/*
 * Checked exception for framework errors. The message constructor prefixes the text to mark its
 * origin; the other constructor wraps a cause unchanged.
 */
package com.ibm.mmms.models.exception;

/**
 *
 * FrameworkException 
 *
 * Framework specific errors
 *
 */

public class FrameworkException extends Exception{
	private static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	public FrameworkException(String msg){
		// A message "bad config" becomes "MMMS Framework Exception - bad config", so the origin
		// shows wherever only getMessage() is printed.
		super("MMMS Framework Exception - " + msg);
	}
	public FrameworkException(Throwable t){
		// No prefix here: the message is the cause's toString(), and the cause stays reachable
		// through getCause().
		super(t);
	}
}
