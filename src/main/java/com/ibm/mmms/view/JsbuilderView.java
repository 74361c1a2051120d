package com.ibm.mmms.view;

import com.ibm.mmms.controllers.JsbuilderController;

/**
 * Errors of the tracking script builder; the script itself is built by its controller
 */
public class JsbuilderView extends View {

	public JsbuilderView(JsbuilderController c) {
		super(c);
	}
}
