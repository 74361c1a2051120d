package com.ibm.mmms.view;

import com.ibm.mmms.controllers.UidataController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.objects.UiDataObj;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Builds the responses for the UI data endpoints. Stores, updates and removes share one XML
 * success body, while retrievals return the stored data as plain text.
 */
public class UidataView extends View
{

	/** 
	 * Simple Constructor
	*/
	public UidataView (UidataController c)
	{
		super (c);
	}

	/** 
	 * The data was stored successfully
	 */
	public Response storeSuccess ()
	{
		return genericSuccess("Data Stored Successfully");
	}

	/**
	 * Returns the raw data of a single entry as text.
	 */
	public Response retrieveSuccess (UiDataObj data)
	{
		//Set the body
		setBody(data.getData());
		// The stored data is returned as is, with no XML wrapper and no deprecation notice.
		setType("text");
		
		return getResponse();
	}

	/**
	 * Returns the raw data of several entries as a bracketed, comma separated list.
	 */
	public Response retrieveSuccess (Vector<UiDataObj> data)
	{
		//Set the body
		String output = "[";
		// Each entry is followed by ", " and the last separator is trimmed, so entries a and b
		// give "[a, b]". An empty vector leaves "[", whose length 1 is not over 2, and it becomes
		// "[]". Entries are not quoted or escaped.
		for (int i = 0; i < data.size(); i++)
		{
			output += data.elementAt(i).getData() + ", ";
		}
		if (output.length() > 2)
		{
			output = output.substring(0, output.length() - 2);
		}
		output += "]";
		
		setBody(output);
		setType("text");

		return getResponse();
	}

	/**
	 * The data was updated successfully
	 */
	public Response updateSuccess ()
	{
		return genericSuccess("Data Updated Successfully");
	}

	/**
	 * The data was cleared out properly
	 */
	public Response removeSuccess ()
	{
		return genericSuccess("Data Deleted Successfully");
	}

	/**
	 * Builds a generic success response carrying the given message.
	 * @return Response The success response that is used to generate the output.
	 */
	public Response genericSuccess (String text)
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();

		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		// Every UI data success uses code 400, and only the message differs.
		child.setText("400");
		block.addContent(child);
		child = new Element ("message");
		child.setText(text);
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
