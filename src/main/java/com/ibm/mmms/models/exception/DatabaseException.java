/*
 * Checked exception for database errors. The message constructor adds a fixed database prefix to
 * the text; the wrapping constructor adds no prefix and keeps the cause.
 */
package com.ibm.mmms.models.exception;

/**
 *
 * DatabaseException 
 *
 * Database specific errors
 *
 */

public class DatabaseException extends Exception{
	private static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	public DatabaseException(String msg){
		// "timeout" becomes "MMMS Database Exception - timeout", so callers and logs can tell this
		// kind from the other exceptions here.
		super("MMMS Database Exception - " + msg);
	}
	public DatabaseException(Throwable t){
		// With no message given, Exception takes its message from the cause's toString().
		super(t);
	}
}
