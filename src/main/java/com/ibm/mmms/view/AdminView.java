/*
 * Builds the XML bodies of admin endpoint replies. Each method creates a response root in the mmms
 * namespace holding a code element with a value and a message, serializes it with XMLOutputter
 * into the view body, and returns getResponse().
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.AdminController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AdminView extends View {

	public AdminView(AdminController c){
		super(c);
	}
	
	public Response pingSuccess(){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms","http://localhost/mmms/api/2.0");
		Element mc = new Element("code");

		Element tmp = null;
		tmp= new Element("value");
		tmp.setText("000");
		mc.addContent(tmp);
		tmp= new Element("message");
		tmp.setText("Pong");
		mc.addContent(tmp);
		// A notice naming the request's fullpath parameter is added only when the controller
		// reports the endpoint as deprecated.
		if(controller.isDepreciated()){
			tmp= new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: "+ controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
			mc.addContent(tmp);
		}
		root.addContent(mc);
		setBody(outputter.outputString(root));
		return getResponse();
	}
	
	/**
	 * Same layout as pingSuccess; only the value and the message differ.
	 */
	public Response authFailure(){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms","http://localhost/mmms/api/2.0");
		Element mc = new Element("code");

		Element tmp = null;
		tmp= new Element("value");
		// The vendor authentication failure code, not the 000 of pingSuccess
		tmp.setText("119");
		mc.addContent(tmp);
		tmp= new Element("message");
		tmp.setText("Admin authentication failure");
		mc.addContent(tmp);
		if(controller.isDepreciated()){
			tmp= new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: "+ controller.getParam("fullpath")+".  Please consult docs to upgrade to newest API.");
			mc.addContent(tmp);
		}
		root.addContent(mc);
		setBody(outputter.outputString(root));
		return getResponse();
	}
}
