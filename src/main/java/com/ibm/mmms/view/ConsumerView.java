/*
 * Builds the XML success bodies for consumer operations. Each method assembles a JDOM tree rooted
 * at an mmms-prefixed response element in the api/2.0 namespace, serializes it with XMLOutputter,
 * hands the string to setBody inherited from View and returns getResponse(). Every tree starts
 * with a code element holding a value (200 to 280 in steps of ten, one per operation), a message
 * and, when the controller reports a deprecated endpoint, a notice naming the requested fullpath.
 * Some methods then append data sections after that code block.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.ConsumerController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.standard.Std_ServiceImpl;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * View that builds the XML success responses for consumer operations
 *
 */
public class ConsumerView extends View{


	/**
	 * Class constructor
	 * @param c - consumer controller
	 */
	public ConsumerView(ConsumerController c){
		// Passes the controller up to View; the methods below read it back through the inherited
		// controller field for isDepreciated and getParam("fullpath").
		super(c);
	}

	
	/**
	 * Registration success message
	 * @param consumers - Vector<Consumer> - Consumer objects
	 */
	public Response registerSuccess(Vector<Consumer> consumers){
		XMLOutputter outputter = new XMLOutputter();
		// Only the root carries the mmms prefix and namespace; elements created below with a bare
		// name are in no namespace, so they serialize unprefixed.
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
			
		//Response value
		child = new Element("value");
		child.setText("200");
		element.addContent(child);
		child = new Element("message");
		child.setText("Consumer registered successfully");
		element.addContent(child);			
		// The notice goes inside the code element after the message, so clients find it beside the
		// status value; its text embeds the fullpath request parameter taken from the controller.
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}			
		root.addContent(element);	
		
		Element c;
		// One consumer element is written per entry, in vector order; an empty vector yields an
		// empty consumers element while the code block still reports 200.
		Element consumersElement = new Element("consumers");
		for(int i=0; i<consumers.size(); i++){
			Consumer consumer = consumers.get(i);
			c = new Element("consumer");
			element = new Element("cid");
			// addContent(String) appends text, and concatenating with "" turns the numeric id into
			// text, e.g. id 17 becomes <cid>17</cid>; groupId below is converted the same way.
			element.addContent(consumer.getConsumerId() + "");
			c.addContent(element);
			element = new Element("name");
			element.addContent(consumer.getName());
			c.addContent(element);
			element = new Element("email");
			element.addContent(consumer.getEmail());
			c.addContent(element);
			element = new Element("groupId");
			element.addContent(consumer.getGroupId() + "");
			c.addContent(element);
			consumersElement.addContent(c);
		}
		root.addContent(consumersElement);

		// Serialization happens only after the tree is complete; anything added to root after this
		// line would not reach the body.
		setBody( outputter.outputString(root) );
		
		return getResponse();
	}

	
	/**
	 * Consumer authorized for service use.
	 * @param key - String
	 * @param value - String
	 * @param used - long
	 * @param type - String
	 */
	public Response authSuccess(String key, String value, long used, String type){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("210");
		element.addContent(child);
		child = new Element("message");
		child.setText("Consumer authorized for service use");
		element.addContent(child);			
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}
		root.addContent(element);

		// limitType is always emitted, even when no limit details follow.
		element = new Element("limitType");
		element.addContent(type);
		root.addContent(element);	
		// A key of "-1" means there are no limit details, so only the code block and limitType are
		// sent; key must be non-null or equals throws. Otherwise, e.g. key "calls", value "100"
		// and used 5 give <calls>100</calls><used>5</used>.
		if(!key.equals("-1")){
			// The key itself becomes the element name, and JDOM checks element names, so a key
			// that is not a legal XML name (for example one starting with a digit) throws
			// IllegalNameException here instead of producing a response.
			element = new Element(key);
			element.addContent(value);
			root.addContent(element);	
			
			element = new Element("used");
			element.addContent("" + used);
			root.addContent(element);	
		}
		
		setBody( outputter.outputString(root) );
		
		return getResponse();
	}	

	/**
	 * The body holds only the code block with value 230; nothing about the deleted consumer is
	 * echoed.
	 */
	public Response deleteSuccess(){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		
		//deleted success
		child = new Element("value");
		child.setText("230");
		element.addContent(child);
		child = new Element("message");
		child.setText("Consumer deleted successfully");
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
	
	
	/**
	 * key is the consumer id: it is written into every consumerId element and appended to every
	 * authUrl; url is the base prefix for those links. One service element is written per Limit,
	 * in vector order, and an empty vector gives an empty services element.
	 */
	public Response listservicesSuccess(String key, Vector<Limit> limits, String url){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
	
		//limit success
		child = new Element("value");
		child.setText("220");
		element.addContent(child);
		child = new Element("message");
		child.setText("List of authorized services for consumer retrieved successfully");
		element.addContent(child);			
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}			
		root.addContent(element);		
		
		Element services = new Element("services");		
		for(int i=0; i<limits.size(); i++){
			Limit l = limits.get(i);
			l.hasAccess();
			// A new Std_ServiceImpl is built from each limit's service id and supplies the name
			// and key written below, so n limits mean n such objects.
			Std_ServiceImpl s = new Std_ServiceImpl( l.getServiceId() );
			element = new Element("service");
			child = null;

			// service name
			child = new Element("name");
			child.setText(s.getName());
			element.addContent(child);

			// service key
			child = new Element("key");
			child.setText(s.getServiceId());
			element.addContent(child);

			// authorized limit url to test consumer access
			child = new Element("authUrl");
			// E.g. url "base/auth", service id "abc" and key "42" give "base/auth/sid/abc/cid/42";
			// no separator is inserted before "/sid/", so a url ending in a slash yields "//".
			child.setText(url + "/sid/" + s.getServiceId() + "/cid/" + key);
			element.addContent(child);

			//Consumer ID
			child = new Element("consumerId");
			child.setText(key);
			element.addContent(child);

			// limit type
			child = new Element("limitType");
			child.setText(l.getLimitType());
			element.addContent(child);

			//If it's group, return the group
			if( "Group".equals(l.getLimitType() )){
				child = new Element("groupId");
				child.setText(l.getId());
				element.addContent(child);
			}

			// limit by
			child = new Element("limitBy");
			child.setText(l.getType());
			element.addContent(child);

			// total used
			child = new Element("totalUsed");
			// The used amount is turned into text with ""; totalAvailable below is the limit's
			// string value written unchanged.
			child.setText(l.getUsed() + "");
			element.addContent(child);

			// total limit available
			child = new Element("totalAvailable");
			child.setText(l.getValue());
			element.addContent(child);

	
			services.addContent(element);
		}		
		root.addContent(services);
		
		setBody( outputter.outputString(root) );
		
		return getResponse();
	}	
	
	
	public Response removeServiceSuccess(Consumer c, Service s){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("240");
		element.addContent(child);
		
		child = new Element("message");
		// getName is called on both arguments, so neither may be null; e.g. consumer "alpha" and
		// service "beta" give "Removed access for alpha from beta".
		child.setText("Removed access for " + c.getName() + " from " + s.getName());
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
	
	public Response removeGroupSuccess(Consumer c, Group g){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("250");
		element.addContent(child);
		
		child = new Element("message");
		// Same shape as removeServiceSuccess, but with value 250 and the group's name in place of
		// the service's.
		child.setText("Removed access for " + c.getName() + " from " + g.getName());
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
	


	/**
	 * Gets group associated with given consumer
	 * @param c - Consumer object
	 * @param g - Group object
	 */
	public Response getgroupSuccess(Consumer c, Group g){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("260");
		element.addContent(child);
		
		child = new Element("message");
		child.setText("Retrieved consumer group successfully");
		element.addContent(child);			
		
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}
		
		root.addContent(element);

		// Group details follow the code block as GroupId, GroupName and GroupDescription,
		// capitalized unlike the other tags in this view; the id is converted to text with "".
		Element group = new Element("group");
		
		element = new Element("GroupId");
		element.setText("" + g.getId());
		group.addContent(element);
		
		element = new Element("GroupName");
		element.setText(g.getName());
		group.addContent(element);
		
		element = new Element("GroupDescription");
		element.setText(g.getDescription());
		group.addContent(element);
		
		root.addContent(group);

		setBody( outputter.outputString(root) );
		
		return getResponse();
	}
	
	/**
	 * Consumer registered to group success message
	 * @param c - Consumer object
	 * @param g - Group object
	 */
	public Response registergroupSuccess(Consumer c, Group g){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("270");
		element.addContent(child);
		
		child = new Element("message");
		child.setText("Registered consumer to group successfully");
		element.addContent(child);			
		
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}
		
		// Only the code block with value 270 is sent; no group or consumer data follows.
		root.addContent(element);
		setBody( outputter.outputString(root) );
		
		return getResponse();
	}
	
	public Response registerlimitSuccess(Consumer c){
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		Element element = new Element("code");
		Element child   = null;
		
		//Response value
		child = new Element("value");
		child.setText("280");
		element.addContent(child);
		
		child = new Element("message");
		child.setText("Consumer limit added successfully");
		element.addContent(child);			
		
		if( controller.isDepreciated() ){
			child = new Element("notice");
			child.setText("You are using a depreciated API endpoint: " + controller.getParam("fullpath") + ".  Please consult docs to upgrade to newest API.");
			element.addContent(child);			
		}
		
		// Only the code block with value 280 is sent; no limit data follows.
		root.addContent(element);
		setBody( outputter.outputString(root) );
		
		return getResponse();
	}
}
