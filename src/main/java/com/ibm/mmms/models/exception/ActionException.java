/*
 * Defines the checked exception that model actions throw; both constructors put a fixed prefix
 * before the message.
 */
package com.ibm.mmms.models.exception;

/**
 *
 * ActionException 
 *
 * Errors of an action that a model cannot carry out
 *
 */

public class ActionException extends Exception{
	private static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	public ActionException(){
		super("MMMS Action Exception");
	}
	/**
	 * ActionException("x") carries the message "MMMS Action Exception - x"; a null msg becomes the
	 * text null after the dash.
	 */
	public ActionException(String msg){
		super("MMMS Action Exception - " + msg);
	}
}
