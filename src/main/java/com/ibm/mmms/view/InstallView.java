/*
 * Plain-text answers to the install endpoint; each method sets the body and type on the view's
 * single Response and returns that same object.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.InstallController;
import com.ibm.mmms.framework.models.objects.Response;

/**
 * Responses for the install endpoint, in plain text
 */
public class InstallView extends View {

	public InstallView(InstallController c) {
		super(c);
	}

	public Response installSuccess() {
		setBody("Successfully installed MMMS database tables");
		setType("text");
		return getResponse();
	}

	public Response installFailure() {
		setBody("Failed to install MMMS database tables");
		setType("text");
		return getResponse();
	}
}
