/*
 * Produces the update controller's responses. The two update outcomes are plain text bodies marked
 * with type text. authFailure builds the same namespaced XML code block as the other views,
 * including the depreciation notice.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.UpdateController;
import com.ibm.mmms.framework.models.objects.Response;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class UpdateView extends View
{

	public UpdateView (UpdateController c)
	{
		super (c);
	}

	public Response updateSuccess ()
	{
		// setBody and setType are both applied before getResponse so the returned response carries
		// this text.
		setBody("Successfully updated database with new tables");
		setType("text");
		return getResponse();
	}

	public Response updateFailure ()
	{
		setBody("Failed to update database with new tables");
		setType("text");
		return getResponse();
	}
	
	/**
	 * No setType call here, unlike the two update methods, so the response keeps whatever type the
	 * inherited response already has.
	 */
	public Response authFailure ()
	{
		//Create variables
				XMLOutputter outputter = new XMLOutputter();

				//Create the mmms tag
				Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
				Element block = new Element ("code");
				Element child = null;
				child = new Element ("value");
				// The vendor authentication failure code, not a success code
				child.setText("119");
				block.addContent(child);
				child = new Element ("message");
				child.setText("Admin authentication failure");
				block.addContent(child);

				if(controller.isDepreciated()){
					child = new Element("notice");
					child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
					block.addContent(child);
				}

				root.addContent(block);

				//Set the body
				setBody(outputter.outputString(root));

				return getResponse();
	}
}
