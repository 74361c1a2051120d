/*
 * Checked exception for service errors. The message constructor adds a fixed service prefix to the
 * text; the other wraps a cause as is.
 */
package com.ibm.mmms.models.exception;

/**
 *
 * ServiceException 
 *
 * Service specific errors
 *
 */

public class ServiceException extends Exception{
	private static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	public ServiceException(String msg){
		// "not found" becomes "MMMS Service Exception - not found"; callers should not rely on the
		// bare text they passed in.
		super("MMMS Service Exception - " + msg);
	}
	public ServiceException(Throwable t){
		// Wrapping keeps the cause for getCause() and uses its toString() as the message.
		super(t);
	}
}
