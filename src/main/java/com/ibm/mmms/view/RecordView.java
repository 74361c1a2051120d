/*
 * Builds the XML body sent after data is recorded: a response root in the mmms namespace holding a
 * code element with status 400 and its message. The serialized tree is stored with setBody before
 * getResponse is returned.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.RecordController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class RecordView extends View {
	public RecordView(RecordController c)
	{
		super(c);
	}
	
	public Response recordSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("400"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("Data recorded successfully"); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			// As in the group responses, the notice is placed inside code, not under root.
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}
}
