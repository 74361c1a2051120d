/*
 * Turns a numeric API error code into an XML error body and attaches it, with HTTP status 500, to
 * a Response owned by the Error instance. The constructor captures the controller and creates that
 * Response. build then creates an mmms-prefixed error root in the api/2.0 namespace, fills a code
 * element with the number, a message chosen by a switch and an optional deprecation notice, and
 * serializes it. The messages show codes grouped by hundreds by area: 1xx vendor, 2xx consumer,
 * 3xx group, 5xx service, offering and formula, and 9xx installation and endpoint problems.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.framework.models.objects.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Builds the XML error responses returned by the API
 *
 */
public class Error {
	

	/**
	 * Returns a fixed licence notice built by concatenating literal lines; it takes no input, and
	 * build does not depend on it.
	 */
	static final String copyright(){
		return
        "\n\nLicensed Materials - Property of Acme Holdings\n" +
        "Package: com.ibm.mmms\n"+
        "(C) Copyright Acme Holdings 2009. All Rights Reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n";
	};
	
	/**
	 * LOG: Apache commons logging
	 */
	private static final Log log = LogFactory.getLog(Error.class);
	/**
	 * Read once when the class initializes, so the guard in build reflects the logging level at
	 * that moment rather than at each call.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Used only for the deprecation check and the fullpath parameter in the notice.
	 */
	private DefaultController controller;
	/**
	 * Created once per instance and returned by every build call on that instance, so a second
	 * build calls setBody again on the object the first caller already holds.
	 */
	private Response response;
	
	/**
	 * Constructor
	 * @param c - DefaultController object
	 */
	public Error(DefaultController c){
		controller = c;
		response = new Response();
	}

	
	/**
	 * Builds the error response based on the error code
	 * @param code - int
	 * @return response - Response
	 */
	public Response build(int code){
		// The guard avoids building the log string when debug logging was off.
		if( isDebug ) log.debug("Error response: " + code);

        XMLOutputter outputter = new XMLOutputter();
		// The root is named error rather than response, which separates failure bodies from the
		// views' success bodies at the top level.
		Element root = new Element("error", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//RESPONSE CODE
		child = new Element("value");
		// The value element echoes the code as given, whether or not a case below matches it.
		child.setText(code + "");
		element.addContent(child);
		child = new Element("message");
		
		// A code with no case, e.g. 150, leaves the message element without text; it is still
		// added below, so the body carries an empty message. Some codes share a text, e.g. 205,
		// 301 and 503 all say "Missing cdr xml data from post", so only the number identifies the
		// situation.
		switch(code){
		case 101: child.setText("Missing vender name parameter"); break;
		case 102: child.setText("Vendor name already exists"); break;
		case 103: child.setText("Missing password parameter"); break;
		case 104: child.setText("Missing email parameter"); break;
		case 105: child.setText("Missing vendor private key parameter"); break;
		case 106: child.setText("Invalid vendor private key"); break;
		case 107: child.setText("Vendor doesnt exist"); break;
        case 108: child.setText("Invalid vender name"); break;
		case 109: child.setText("Failed to delete vendor"); break;
		case 111: child.setText("Vendor lacks access"); break;
		case 119: child.setText("Vendor authentication failed"); break;
        case 121: child.setText("No services listed for vender"); break;
        case 129: child.setText("Vendor MyServices failure"); break;
        case 131: child.setText("No consumers listed for vendor"); break;
        case 141: child.setText("No groups listed for vendor"); break;
		case 199: child.setText("Error registering vendor"); break;

		case 201: child.setText("Missing customer name parameter"); break;
		case 202: child.setText("Consumer already exists"); break;
		case 203: child.setText("Missing customer id parameter"); break;
		case 204: child.setText("Invalid customer id parameter"); break;
		case 205: child.setText("Missing cdr xml data from post"); break;
		case 206: child.setText("No consumers from in cdr xml"); break;
		case 207: child.setText("Consumer doesn't exist"); break;
		case 208: child.setText("Missing customer email"); break;
		case 209: child.setText("Error registering consumer"); break;
		case 210: child.setText("Customer registered to system.  Customer could not be registered to given service(s): service(s) not found."); break;
		case 211: child.setText("Consumer not authorized for service use"); break;
		case 212: child.setText("Error registering customer to group"); break;
		case 239: child.setText("Error deleting consumer"); break;
		case 299: child.setText("Error registering customer to service"); break;

		case 301: child.setText("Missing cdr xml data from post"); break;
		case 302: child.setText("No groups found in cdr xml"); break;
		case 303: child.setText("Missing group id"); break;
		case 304: child.setText("Error removing consumer association to group"); break;
		case 305: child.setText("Error retrieving consumers for group"); break;
		case 307: child.setText("Group does not exist"); break;
		case 311: child.setText("Group not authorized for service use"); break;
		case 329: child.setText("Error deleting group"); break;
		case 399: child.setText("Error saving groups"); break;

		case 401: child.setText("Incorrect parameters"); break;
		case 402: child.setText("String parameter larger than max possible, 255."); break;
		case 403: child.setText("Value passed did not match expected metric type."); break;
		case 404: child.setText("A value passed has been blacklisted"); break;
		case 405: child.setText("Parameter type is set to enumeration type; value given was not in the enumerated values."); break;
		case 406: child.setText("A value passed has not been whitelisted"); break;
		case 499: child.setText("Error recording data"); break;

		case 501: child.setText("Missing service ID parameter"); break;
		case 502: child.setText("Invalid service ID parameter"); break;
		case 503: child.setText("Missing cdr xml data from post"); break;
		case 504: child.setText("Missing Service Key"); break;
		case 505: child.setText("Invalid service ID"); break;
		case 506: child.setText("No offerings found in cdr xml"); break;
		case 507: child.setText("Failed to update cdr information for service"); break;
		case 508: child.setText("Failed to update description for service"); break;
		case 509: child.setText("Offering metric may not be named \"user\" due to database reserved words."); break;
		case 511: child.setText("CDR Element not found for given offering"); break;
		case 519: child.setText("Error deleting offering"); break;
		case 522: child.setText("Invalid parameter(s)"); break;
        case 533: child.setText("Missing formula xml data from post"); break;
        case 536: child.setText("No formulas found in formula xml"); break;
		case 541: child.setText("Offering not found"); break;
		case 561: child.setText("Missing formula id parameter"); break;
		case 562: child.setText("Formula id does not exist"); break;
		case 563: child.setText("Missing value parameter when valuing by custom key"); break;
		case 564: child.setText("Given grouping element is not an appropriate (non-numeric) cdr element"); break;
		case 565: child.setText("No formulas for this offering"); break;
		case 566: child.setText("Problem computing value"); break;
		case 567: child.setText("Invalid stored formula format"); break;
		case 568: child.setText("Given vender ID doesn't match the offering's vender ID"); break;
		case 581: child.setText("Failed to blacklist Metric/Value combo"); break;
		case 597: child.setText("Duplicate metric names not allowed"); break;
		case 598: child.setText("An offering by that name already exists"); break;
		case 599: child.setText("Error saving offering(s)"); break;

		case 601: child.setText("No vendor information found"); break;
		case 602: child.setText("Incorrect vendor key"); break;
		case 619: child.setText("No services available"); break;
		case 628: child.setText("No groups listed"); break;
		case 629: child.setText("No consumers listed"); break;
		case 699: child.setText("Error requesting analytics"); break;
		
		case 701: child.setText("Invalid or missing data name"); break;
		case 702: child.setText("Invalid or missing data"); break;
		case 703: child.setText("Data string is too long. Must be 2500 characters or less"); break;
		case 704: child.setText("Error storing data"); break;
		case 705: child.setText("Data name already exists"); break;
		case 706: child.setText("Error retrieving data"); break;
		case 707: child.setText("Error updating data"); break;
		case 708: child.setText("Error removing data"); break;
		
		case 801: child.setText("No services found in CDR"); break;
		
		case 899: child.setText("Error registering service"); break;

		case 901: child.setText("MMMS has not been properly installed or configured"); break;
		case 902: child.setText("Failed to update MMMS"); break;
		
		case 996: child.setText("Action not implemented"); break;
		case 997: child.setText("An error occured during API processing"); break;
		case 998: child.setText("Inactive Endpoint"); break;
		case 999: child.setText("Invalid Endpoint"); break;
		}
		
		element.addContent(child);			
		// The notice is appended after the message inside the code element, matching the placement
		// used by the success views.
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}			
		root.addContent(element);
		
		response.setBody( outputter.outputString(root) );
		// The status is 500 for every code; e.g. 404 ("A value passed has been blacklisted") still
		// goes out as HTTP 500, so the specific failure is distinguished only by the value
		// element.
		response.setStatus( 500 );

		return response;
	}
	
}
