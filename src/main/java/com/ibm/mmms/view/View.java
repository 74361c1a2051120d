/*
 * Base of the views: each holds its controller and one Response, which setBody and setType change
 * in place and getResponse hands out. error builds a separate response from the controller through
 * Error, not from the held one.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.ModelFactory;

/**
 * The base of every view: it fills the response of its controller
 */
public abstract class View {
	protected DefaultController controller;
	protected Response response;
	protected ModelFactory modelFactory = new ModelFactory();

	public View(DefaultController c) {
		controller = c;
		response = new Response();
	}

	protected void setBody(String body) {
		response.setBody(body);
	}

	protected void setType(String type) {
		response.setType(type);
	}

	public Response getResponse() {
		return response;
	}

	public Response error(int code) {
		return new Error(controller).build(code);
	}
}
