/*
 * Builds the XML bodies that vendor endpoints return on success. Each method assembles a JDOM tree
 * under a namespaced response root and adds a code element holding a numeric value and a message.
 * When controller.isDepreciated() is true, code also gets a notice naming the request's fullpath
 * parameter. The method then adds its own payload, serializes the tree with XMLOutputter, passes
 * the string to setBody and returns getResponse(), both inherited from View. The codes are 100 for
 * register and password change, 110 for auth, 120 for services, 130 for consumers, 140 for groups
 * and 150 for delete.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.VendorController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Holds no state of its own; every method reads the controller handed to the super constructor and
 * ends with setBody followed by getResponse().
 */
public class VendorView extends View {

	/**
	 * Hands the controller to View; the methods below read it through the inherited controller
	 * field for isDepreciated() and getParam("fullpath").
	 */
	public VendorView( VendorController controller ) {
		super( controller );
	}

	/**
	 * 
	 * build the model
	 * 
	 * 	<code>100</code>
	 * 	<message>Vendor registered successfully</message>
	 * 
	 */
	public Response registerSuccess( String key ) {
		
		// The no-argument outputter uses JDOM's default raw format, so no indentation is added to
		// the body.
		XMLOutputter xmlout = new XMLOutputter();
		
		// Only the root carries the mmms prefix and namespace. The child elements are built
		// without a namespace, so they serialize unprefixed, as in <mmms:response
		// xmlns:mmms="..."><code>...</code></mmms:response>.
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		// code is a container rather than a text node: the number and the message sit in child
		// elements, giving <code><value>100</value><message>...</message></code>.
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		value.setText( "100" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor registered successfully" );
		e.addContent( value );
		
		// The notice is placed inside code, after message. It embeds the fullpath parameter as
		// given, and JDOM escapes characters such as < and & when writing it out.
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		// code is attached before e is reassigned to vendorKey; reassigning first would drop the
		// whole code block.
		root.addContent( e );
		
		e = new Element( "vendorKey" );
		// addContent(String) adds the key as text, giving <vendorKey>key</vendorKey>.
		e.addContent( key );
		root.addContent( e );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}

	/**
	 * 
	 * build the model
	 * 
	 * 	<code>100</code>
	 * 	<message>Vendor password changed successfully</message>
	 * 
	 */
	public Response updatePasswordSuccess( String key ) {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		// Uses the same value, 100, as registerSuccess, so a client can tell the two apart only by
		// the message text.
		value.setText( "100" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor password changed successfully" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		e = new Element( "vendorKey" );
		e.addContent( key );
		root.addContent( e );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}

	/**
	 * 
	 * build the model
	 * 
	 * <code>110</code>
	 * <message>Vendor has been authenticated</message>
	 * 
	 */
	public Response authSuccess( String key ) {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		// Value 110 marks authentication; the payload is again the vendor key alone.
		value.setText( "110" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor has been authenticated" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		e = new Element( "vendorKey" );
		e.addContent( key );
		root.addContent( e );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}

	/**
	 * 
	 * build the model
	 * 
	 * <code><code>120</code></code> 
	 * <message><message>Vendor list services request successful</message></message> 
	 * <services> 
	 *	   <service> 
	 *	      <name>service_name1</name> 
	 *	      <description>service_desc1</description> 
	 *	      <key>serv_key1</key> 
	 *	      <fields> 
	 *	         <field> 
	 *				<name>field1name</name> 
	 *				<type>integer</type> 
	 *				<required>true|false</required> 
	 * 				<enumeration>blah|boo|foo|</enumeration>
	 *			 </field> 
	 *			<!-- field snippets --> 
	 *		  </fields> 
	 *		  <url>abcde</url> 
	 *		</service>    
	 * </services> 
	 * 
	 */
	public Response listservicesSuccess( Vector<Service> services, String uri ) {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		value.setText( "120" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor list services request successful" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		// Every service goes under one services element; an empty vector produces an empty
		// services element with no children.
		Element list = new Element( "services" );
		
		for( int i=0; i<services.size(); i++ ) {
			
			Service s = services.get( i );
			e = new Element( "service" );
			
			value = null;
			
			value = new Element( "name" );
			value.setText( s.getName() );
			e.addContent( value );
			
			value = new Element( "description" );
			value.setText( s.getDescription() );
			e.addContent( value );
			
			value = new Element( "key" );
			// The key element carries getServiceId().
			value.setText( s.getServiceId() );
			e.addContent( value );
			
			// value temporarily holds the fields container while the inner loop fills it with one
			// field element per CDR element.
			value = new Element( "fields" );
			
			Vector<CDRElementObj> elements = s.getCDRElements();
			
			for( int k=0; k<elements.size(); k++ ) {
				
				CDRElementObj o = elements.get( k );
				
				Element field = new Element( "field" );
				Element part = new Element( "name" );
				part.setText( o.getName() );
				field.addContent( part );
				
				part = new Element( "type" );
				part.setText( o.getType() );
				field.addContent( part );
				
				part = new Element( "required" );
				// Concatenating with "" turns the boolean into the text true or false.
				part.setText( o.isRequired() + "" );
				field.addContent( part );
				
				part = new Element( "enumeration" );
				// Fields that are not enumerated still get an enumeration element with empty text,
				// so every field has the same four children.
				part.setText( o.isEnumerated() ? o.getEnum() : "" );
				field.addContent( part );
				
				value.addContent( field );
				
			}
			
			// fields must be added to the service before value is reassigned to url below, or the
			// field list would be lost.
			e.addContent( value );
			
			value = new Element( "url" );
			// Every service receives the same url, the uri argument; with two services, both list
			// that one uri.
			value.setText( uri );
			e.addContent( value );
			
			list.addContent( e );
			
		}
		
		root.addContent( list );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}

	/**
	 * 
	 * build the model
	 * 
	 * <code><code>130</code></code> 
	 * <message><message>Vendor list consumers request successful</message></message> 
	 * <consumers> 
	 *	   <consumer> 
	 *	      <id>consumerId</id>  - 
	 *	      <groupId>1</groupId> - links to groups/group/id
	 *	      <name>consumername</name> 
	 *	      <email>consumer_email</email>
	 *	   </consumer>    
	 * </consumers> 
	 * 
	 */
	public Response listconsumersSuccess( Vector<Consumer> consumers ) {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		value.setText( "130" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor list consumers request successful" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		Element list = new Element( "consumers" );
		
		// Consumers are written in vector order; an empty vector gives an empty consumers element.
		for( int i=0; i<consumers.size(); i++ ) {
			
			Consumer c = consumers.get( i );
			e = new Element( "consumer" );
			value = null;
			
			value = new Element( "id" );
			// The + "" concatenation turns the id and groupId into text whatever their declared
			// type; a number 7 becomes "7".
			value.setText( c.getConsumerId() + "" );
			e.addContent( value );
			
			value = new Element( "groupId" );
			value.setText( c.getGroupId() + "" );
			e.addContent( value );
			
			value = new Element( "name" );
			value.setText( c.getName() );
			e.addContent( value );
			
			value = new Element( "email" );
			value.setText( c.getEmail() );
			e.addContent( value );
			
			list.addContent( e );
			
		}
		
		root.addContent( list );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}

	/**
	 * 
	 * build the model
	 * 
	 * <code><code>140</code></code> 
	 * <message><message>Vendor list groups request successful</message></message> 
	 * <groups> 
	 *	   <group> 
	 *	      <id>groupId</id>
	 *	      <name>groupName</name>
	 *	      <description>some desc</description>
	 *	   </group>    
	 * </groups> 
	 * 
	 */
	public Response listgroupsSuccess( Vector<Group> groups ) {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		value.setText( "140" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor list groups request successful" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		Element list = new Element( "groups" );
		
		// Groups are written in vector order, each with id, name and description children.
		for( int i=0; i<groups.size(); i++ ) {
			
			Group g = groups.get( i );
			e = new Element( "group" );
			value = null;
			
			value = new Element( "id" );
			value.setText( g.getId() + "" );
			e.addContent( value );
			
			value = new Element( "name" );
			value.setText( g.getName() );
			e.addContent( value );
			
			value = new Element( "description" );
			value.setText( g.getDescription() );
			e.addContent( value );
			
			list.addContent( e );
			
		}
		
		root.addContent( list );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}
	
	/**
	 * Value 150 with its message only; unlike the methods above, it adds nothing after the code
	 * element.
	 */
	public Response deleteSuccess() {
		
		XMLOutputter xmlout = new XMLOutputter();
		
		Element root = new Element( "response", "mmms", "http://localhost/mmms/api/2.0" );
		Element e = new Element( "code" );
		Element value = null;
		
		value = new Element( "value" );
		value.setText( "150" );
		e.addContent( value );
		
		value = new Element( "message" );
		value.setText( "Vendor has been deleted" );
		e.addContent( value );
		
		if( controller.isDepreciated() ) {
			value = new Element( "notice" );
			value.setText( "You are using a depreciated API endpoint: " + controller.getParam( "fullpath" ) + ".  Please consult docs to upgrade to newest API." );
			e.addContent( value );
		}
		
		root.addContent( e );
		
		setBody( xmlout.outputString( root ) );
		
		return getResponse();
		
	}
	
}
