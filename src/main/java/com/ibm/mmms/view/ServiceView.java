/*
 * Builds the response bodies for the service endpoints. Each XML method follows the same pattern.
 * It creates a namespaced response root whose first child is a code element holding a value text
 * and a message. It adds a notice inside code when the controller flags the endpoint as
 * depreciated, then appends any payload built from the models it is given. The tree is serialised
 * with XMLOutputter and passed to setBody before getResponse is returned. valueJsonSuccess is the
 * exception: it builds a JSON string by hand, escapes text keys through jsonEscape and returns its
 * own Response typed text.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.OfferingController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Formula;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The controller field used throughout is not declared here, so it is inherited from View; methods
 * read it only through isDepreciated and getParam("fullpath").
 */
public class ServiceView extends View
{
	/**
	 * Constructor
	 */
	public ServiceView (OfferingController c)
	{
		// Hands the offering controller to View, which every method later consults for the
		// depreciation notice.
		super (c);
	}
	
	/**
	 * Build the response for a success on register logic
	 */
	public Response registerSuccess (Vector<Service> services, String url)
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		// The code block is attached to root before any payload element, so it always serialises
		// as the first child of the response.
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("500");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Services registered successfully");
		block.addContent(child);
		
		// The notice goes inside code after message; getParam("fullpath") is joined with plain
		// string concatenation, so a null parameter would appear as the text null.
		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}
		
		root.addContent(block);
		
		// servicesElement gets one service child per Vector entry, in Vector order; an empty
		// Vector still yields an empty services element.
		Element servicesElement = new Element("services");
		
		for(int i = 0; i < services.size(); i++){
			Service s = services.get(i);
			Element serviceElement = new Element("service");
			// block is reused as the current leaf; the earlier code element is already attached to
			// root, so reassigning the variable does not detach it.
			block = new Element("VendorServiceName");
			block.setText(s.getName());
			serviceElement.addContent(block);
			block = new Element("VendorServicePublicKey");
			block.setText(s.getServiceId());
			serviceElement.addContent(block);
			
			block = new Element("RecordAPIEndpoint");
			// The same url argument is written into every service entry; only name, service id and
			// sample differ between entries.
			block.setText(url);
			serviceElement.addContent(block);
			
			block = new Element("RecordAPIExample");
			block.setText(s.getSample());
			serviceElement.addContent(block);
			
			servicesElement.addContent(serviceElement);
		}
		
		root.addContent(servicesElement);
		
		//Set the body
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	/**
	 * Code-only response with the same layout as the register response minus the services payload;
	 * only the message text changes.
	 */
	public Response editSuccess ()
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("500");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Offerings updated successfully");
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
	
	/**
	 * Same code-only layout, differing only in its message text.
	 */
	public Response removemetricSuccess ()
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("500");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Metric successfully removed");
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
	
	/**
	 * Code value 510 here differs from the 500 used by the edit, remove-metric and import
	 * responses; deleteblacklistSuccess and deletewhitelistSuccess also use 510.
	 */
	public Response deleteSuccess ()
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("510");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Service deleted successfully");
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
	
	/**
	 * Code-only response, value 500, with the same depreciation check as the other responses.
	 */
	public Response importdataSuccess ()
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("500");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Offering data imported successfully");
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
	
	/**
	 * Mirrors importdataSuccess with value 599 and a failure message; the notice is still added
	 * for depreciated endpoints.
	 */
	public Response importdataFailure ()
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("599");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Offering data imported failed");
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
	
	/**
	 * Unlike most methods here, this one adds no depreciation notice; the payload shape depends on
	 * how many entries the table holds.
	 */
	public Response valueSuccess (Hashtable<String, String> value)
	{
		//Create variables
		XMLOutputter outputter = new XMLOutputter();
		
		//Create the mmms tag
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("560");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Value computed successfully");
		block.addContent(child);
		root.addContent(block);
		
		// Hashtable enumeration order is not defined, so group elements may appear in any order,
		// not insertion order.
		Enumeration<String> keys = value.keys();
		Object key = null;
		
		// Example: {"all" -> "42"} yields a single value element with text 42 and the key is
		// discarded; {"a" -> "1", "b" -> "2"} yields two group elements. An empty table takes the
		// else branch and adds nothing after code.
		if(value.size() == 1){
			block = new Element ("value");
			// With exactly one entry, nextElement returns its only key; addContent(String) adds
			// the looked-up value as text.
			block.addContent(value.get(keys.nextElement()));
			root.addContent(block);
		}
		else{
			while(keys.hasMoreElements()){
				key = keys.nextElement();
				block = new Element ("group");
				child = new Element ("groupId");
				// key is held as Object, so it is cast back to String for setText, while
				// Hashtable.get accepts the Object directly.
				child.setText((String)key);
				block.addContent(child);
				child = new Element ("value");
				child.setText(value.get(key));
				block.addContent(child);
				root.addContent(block);
			}
		}
		
		//Set the body
		setBody(outputter.outputString(root));
		
		return getResponse();
	}
	
	/**
	 * Creates the response when someone asks for an offering and uses JSON instead
	 * of XML.
	 */
	public Response valueJsonSuccess(Service s, String groupBy, Hashtable<String, String> values){
		// The JSON is assembled by concatenation. Values and numeric group keys are written
		// unquoted, so they must already be valid JSON number text; only groupBy and text keys
		// pass through jsonEscape.
		StringBuffer sb = new StringBuffer();
		
		sb.append("{\"code\":{\"value\":560,\"message\":\"Value computed successfully\"},");
		
		Enumeration<String> keys = values.keys();
		//Single value, no group by
		if(values.size() == 1){
			// Single entry: the key is dropped and the raw value follows, e.g. {"x" -> "12.5"}
			// gives "value": 12.5 after the code object.
			sb.append("\"value\": " + values.get(keys.nextElement()));
		}
		else{
			sb.append("\"values\":[\n");
			Object key = null;
			int index = 0;
			// isNumericField is asked once, before the loop, and that answer decides for every key
			// whether it is written bare or as an escaped string.
			boolean isGBNumeric = s.isNumericField(groupBy);
			while(keys.hasMoreElements()){
				key = keys.nextElement();
				
				// index is post-incremented, so the separator precedes every entry but the first,
				// and by the appends below index is already 1 for the first entry.
				if(index++ > 0){
					sb.append(",\n");
				}
				
				if(isGBNumeric)
					sb.append("\t{\"" + jsonEscape(groupBy) + "\": " + (String)key + ", ");
				else
					sb.append("\t{\"" + jsonEscape(groupBy) + "\": \"" + jsonEscape((String)key) + "\", \"index\": " + index + ", ");
				sb.append("\"value\": " + values.get(key) + "}");
			}
			
			sb.append("\n]");
				
		}
		
		// Closes the top-level object opened together with the code object in the first append.
		sb.append("}");
		// A fresh Response is built rather than going through setBody and getResponse, so the
		// inherited response is left untouched and this one carries the text type.
		Response r = new Response();
		r.setBody(sb.toString());
		r.setType("text");
		return r;
	}
	
	/**
	 * Escapes a string for use inside a JSON string literal.
	 */
	private static String jsonEscape(String s){
		// A null input returns the bare word null; since callers wrap the result in quotes, a null
		// groupBy becomes the key string "null", not JSON null.
		if(s == null)
			return "null";
		// Sixteen characters of spare capacity leave room for a few escapes before the builder
		// must grow.
		StringBuilder out = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
						out.append(String.format("\\u%04x", (int)c));
					else
						out.append(c);
			}
		}
		return out.toString();
	}
	
	/** Lists the Elements **/
	public Response listElementsResponse( String sId, Vector<CDRElementObj> elements)
	{
		// Fields are listed one per CDRElementObj in Vector order, each as a single element with
		// the name as text and the rest as attributes; no depreciation notice is added here.
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("550");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Get Service fields success");
		block.addContent(child);
		root.addContent(block);
		block = new Element("fields");
		
		for(int i=0; i < elements.size(); i++)
		{
			CDRElementObj e = elements.get(i);
			
			child = new Element ("field");
			child.setText(e.getName());
			child.setAttribute("type", e.getType());
			// Concatenating with the empty string turns the boolean into the text true or false
			// for setAttribute.
			child.setAttribute("required", ""+e.isRequired());
			// For a field that is not enumerated, the enumeration attribute is left out entirely
			// rather than written empty.
			if(e.isEnumerated()){
				child.setAttribute("enumeration", e.getEnum());
			}
			block.addContent(child);
		}

		root.addContent(block);

		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}

	/**
	 * Describes one service: name, description, key, the given uri and its field list, under code
	 * value 590.
	 */
	public Response getdetailsSuccess( Service s, String uri) 
	{
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("590");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Vendor get offering details request successful");
		block.addContent(child);

		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}

		root.addContent(block);

		block = new Element("service");
		child = null;
		
		child = new Element ("name");
		child.setText(s.getName());
		block.addContent(child);
		
		child = new Element ("description");
		child.setText(s.getDescription());
		block.addContent(child);
		
		child = new Element ("key");
		child.setText(s.getServiceId());
		block.addContent(child);
		
		child = new Element("url");
		child.setText(uri);
		block.addContent(child);
		
		child = new Element ("fields");
		// The field list comes from the Service itself. Every field gets all four children in
		// fixed order: name, type, required, enumeration. Enumeration is empty text when the field
		// is not enumerated, unlike listElementsResponse, which omits it.
		Vector<CDRElementObj> elements = s.getCDRElements();
		
		for(int k=0; k<elements.size(); k++ ){
			CDRElementObj element = elements.get(k);
			Element field = new Element("field");
			Element name = new Element("name");
			Element type = new Element("type");
			Element required = new Element("required");
			Element enumeration = new Element("enumeration");
			name.setText(element.getName());
			type.setText(element.getType());
			required.setText(element.isRequired()+"");
			enumeration.setText(element.isEnumerated()?element.getEnum():"");
			
			field.addContent(name);
			field.addContent(type);
			field.addContent(required);
			field.addContent(enumeration);
			
			// child still refers to the fields container throughout the loop, because each field
			// and its parts use their own local variables.
			child.addContent(field);
		}
		
		// The fields container is attached to service only after it is filled, and service to root
		// last, so the payload follows the code block.
		block.addContent(child);
		root.addContent(block);
		
		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}

	
	/** Lists the Available Formulas **/
	public Response listFormulasResponse( Vector<Formula> fs)
	{
		// Lists each formula in Vector order as an id and a name, under code value 600; no
		// depreciation notice is added.
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("600");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Formulas list success");
		block.addContent(child);
		root.addContent(block);
		Element formulasElement = new Element("formulas");
		
		for(int i=0; i < fs.size(); i++)
		{
			Formula s = fs.get(i);
			block = new Element("formula");
			
			child = null;
			
			child = new Element ("id");
			// Joining with the empty string turns whatever getFormulaId returns into text for
			// setText.
			child.setText(""+s.getFormulaId());
			block.addContent(child);
			
			child = new Element ("name");
			child.setText(s.getFormulaName());
			block.addContent(child);
			
			formulasElement.addContent(block);
		}

		root.addContent(formulasElement);

		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}

	/**
	 * Echoes the given sid and name back under a service element, with no lookup performed in this
	 * method.
	 */
	public Response lookupSIDSuccess(String sid, String name) {
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("520");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Service lookup successful");
		block.addContent(child);

		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}

		root.addContent(block);

		Element serviceElement = new Element("service");
		block = new Element("ServiceName");
		block.setText(name);

		serviceElement.addContent(block);
		block = new Element("ServicePublicKey");
		block.setText(sid);
		serviceElement.addContent(block);
		root.addContent(serviceElement);

		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}
	
	//PRUNE
	public Response pruneSuccess(int removed){
		// removed appears twice: in the message, e.g. 3 gives "3 transactions were cleared", and
		// again as the text of RecordsPruned.
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("570");
		block.addContent(child);
		child = new Element ("message");
		child.setText(removed + " transactions were cleared");
		block.addContent(child);

		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}

		root.addContent(block);
		
		block = new Element("RecordsPruned");
		block.setText("" + removed);
		
		root.addContent(block);
		
		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}
	
	//BLACKLIST
	public Response blacklistSuccess(){
		// Code-only response; value 580 is shared by every blacklist and whitelist response except
		// the two delete ones.
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("580");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Metric/Value combo successfully blacklisted");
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
	/**
	 * Flattens the metric-to-values table: each value becomes its own item repeating the metric,
	 * so {m -> [a, b]} yields two items. A metric with an empty Vector adds no item, and metric
	 * order follows Hashtable enumeration.
	 */
	public Response getblacklistSuccess(Hashtable<String, Vector<String>> list){
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("580");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Get Offering Black List Success");
		block.addContent(child);

		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}

		root.addContent(block);
		
		Element blacklistElement = new Element("blacklist");
		
		Enumeration<String> keys = list.keys();
		String key = null;
		
		//Loop through all the keys
		while(keys.hasMoreElements()){
			key = keys.nextElement();
			Vector<String> values = list.get(key);
			
			//Parse the values for this metric
			for(int i = 0; i < values.size(); i++){
				block = new Element("item");
				child = null;
				
				child = new Element("metric");
				child.setText("" + key);
				block.addContent(child);
				
				child = new Element("value");
				child.setText(values.get(i));
				block.addContent(child);
				
				blacklistElement.addContent(block);
			}
		}		
		
		root.addContent(blacklistElement);
		
		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}
	/**
	 * Code-only response with value 510, the same value deleteSuccess uses.
	 */
	public Response deleteblacklistSuccess(){
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("510");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Blacklist rule deleted successfully");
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
	
	//WHITELIST
	public Response whitelistSuccess(){
		// Same code-only layout and value as blacklistSuccess, with a whitelist message.
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("580");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Metric/Value combo successfully whitelisted");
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
	/**
	 * Builds the whitelist exactly as getblacklistSuccess builds the blacklist: one item per
	 * metric and value pair, in Hashtable key order.
	 */
	public Response getwhitelistSuccess(Hashtable<String, Vector<String>> list){
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("580");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Get Offering White List Success");
		block.addContent(child);

		if(controller.isDepreciated()){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			block.addContent(child);
		}

		root.addContent(block);
		
		Element whitelistElement = new Element("whitelist");
		
		Enumeration<String> keys = list.keys();
		String key = null;
		
		//Loop through all the keys
		while(keys.hasMoreElements()){
			key = keys.nextElement();
			Vector<String> values = list.get(key);
			
			//Parse the values for this metric
			for(int i = 0; i < values.size(); i++){
				block = new Element("item");
				child = null;
				
				child = new Element("metric");
				child.setText("" + key);
				block.addContent(child);
				
				child = new Element("value");
				child.setText(values.get(i));
				block.addContent(child);
				
				whitelistElement.addContent(block);
			}
		}
		
		root.addContent(whitelistElement);
		
		//Set the body
		setBody(outputter.outputString(root));

		return getResponse();
	}
	/**
	 * Code-only response, value 510, matching deleteblacklistSuccess apart from the message.
	 */
	public Response deletewhitelistSuccess(){
		XMLOutputter outputter = new XMLOutputter();

		Element root = new Element ("response", "mmms", "http://localhost/mmms/api/2.0");
		Element block = new Element ("code");
		Element child = null;
		child = new Element ("value");
		child.setText("510");
		block.addContent(child);
		child = new Element ("message");
		child.setText("Whitelist rule deleted successfully");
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
