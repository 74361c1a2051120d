/*
 * Stand-in for the Mashup Hub host's exception (not served by any registry).
 */
package com.ibm.mashuphub.model.exception;

public class HubException extends Exception {
	private static final long serialVersionUID = 1L;

	public HubException(String msg) {
		super(msg);
	}

	public HubException(Throwable t) {
		super(t);
	}
}
