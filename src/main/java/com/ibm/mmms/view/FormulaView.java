/*
 * Builds XML success bodies for formula operations on the same pattern as the consumer view. Each
 * method creates a tree rooted at the namespaced response element with a code block (value,
 * message, optional deprecation notice), serializes it, passes it to setBody inherited from View
 * and returns getResponse().
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.FormulaController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Formula;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FormulaView extends View{
	

	/**
	 * Class constructor
	 * @param c - formula controller
	 */
	public FormulaView(FormulaController c){
		super(c);
	}

	/**
	 * Reports value 530 and echoes each registered formula, in vector order, as id, name,
	 * formulaRepresentation and serviceId; an empty vector gives an empty formulas element.
	 */
	public Response registerServiceFormulaSuccess(Vector<Formula> formulas){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
			
		//Response value
		child = new Element("value");
		child.setText("530");
		element.addContent(child);
		
		child = new Element("message");
		child.setText("Registered service formulas successfully");
		element.addContent(child);			
		
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}
		
		root.addContent(element);

		Element f;
		Element formulasElement = new Element("formulas");
		for(int i=0; i<formulas.size(); i++){
			Formula formula = formulas.get(i);
			f = new Element("formula");
			
			child = new Element("id");
			// The numeric formula id is turned into text by concatenating with "".
			child.setText(formula.getFormulaId() + "");
			f.addContent(child);
			
			child = new Element("name");
			child.setText(formula.getFormulaName());
			f.addContent(child);

			child = new Element("formulaRepresentation");
			child.setText(formula.getFormula());
			f.addContent(child);

			child = new Element("serviceId");
			child.setText(formula.getServiceId());
			f.addContent(child);

			formulasElement.addContent(f);
		}
		root.addContent(formulasElement);
		

		setBody( outputter.outputString(root) );
		
		return getResponse();
	}	
	

	/**
	 * The body holds only the code block with value 510; no formula data is echoed.
	 */
	public Response deleteSuccess(){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//deleted success
		child = new Element("value");
		child.setText("510");
		element.addContent(child);	
		
		child = new Element("message");
		child.setText("Formula deleted successfully");
		element.addContent(child);			
		
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}			
		root.addContent(element);

		setBody( outputter.outputString(root) );
		
		return getResponse();
	}
}
