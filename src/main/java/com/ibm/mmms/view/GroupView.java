/*
 * Builds the XML response bodies for group operations. Each public method assembles a JDOM tree
 * under a prefixed response element and adds a code element holding a numeric status value and a
 * message. When the controller reports a deprecated endpoint, a notice goes inside that code
 * element, followed by any payload for the operation. The tree is serialized with a default
 * XMLOutputter and stored through the inherited setBody, and then the inherited getResponse result
 * is returned, so setBody runs before getResponse each time.
 */
package com.ibm.mmms.view;

import com.ibm.mmms.controllers.GroupController;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.Service;

import java.util.Vector;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class GroupView extends View {
	public GroupView(GroupController c) {
		super(c);
	}
	
	public Response registerSuccess(Vector<Group> groups) {
		XMLOutputter outputter = new XMLOutputter();
		
		// Only the root carries the mmms prefix and namespace; children built with the
		// one-argument constructor are in no namespace, so they serialize without a prefix.
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		// The status value is stored as text, not a number, and sits beside the message as a
		// sibling child of code.
		tmp = new Element("value"); tmp.setText("300"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("Groups registered successfully"); element.addContent(tmp);
		
		//notice
		
		if(this.controller.isDepreciated()) {
			// The notice is nested inside code rather than under root, and its text takes the
			// fullpath parameter from the controller.
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		Element groupsElement = new Element("groups");
		
		// An empty vector still yields an empty groups element, because groupsElement is added to
		// root whatever the size.
		for(int i = 0; i < groups.size(); i++) {
			Group g = groups.get(i);
			
			Element groupElement = new Element("group");
			
			// The numeric id becomes text by string concatenation; reusing the element variable
			// here works because the code element is already attached to root.
			element = new Element("GroupId"); element.setText(""+ g.getId()); groupElement.addContent(element);
			element = new Element("GroupName"); element.setText(g.getName()); groupElement.addContent(element);
			element = new Element("GroupDescription"); element.setText(g.getDescription()); groupElement.addContent(element);
			
			groupsElement.addContent(groupElement);
		}
		
		root.addContent(groupsElement);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}

	/**
	 * Status 310; a key of "-1" means the response carries only the code block, with no value or
	 * usage.
	 */
	public Response authSuccess(String key, String value, long used) {
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("310"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("Group authorized for service use"); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		if(!key.equals("-1")) {
			// The key string itself becomes the element name, so it must be a legal XML name or
			// JDOM rejects it; the value and used elements sit directly under root, not in a
			// wrapper.
			element = new Element(key); element.addContent(value); root.addContent(element);
			element = new Element("used"); element.addContent(""+ used); root.addContent(element);
		}
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}
	
	public Response listservicesSuccess(int gid, Vector<Limit> limits, String url) {
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("320"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("List of authorized services for group retrieved successfully"); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		Element servicesElement = new Element("services");
		for(int i = 0; i < limits.size(); i++) {
			Limit limit = limits.get(i);
			
			limit.hasAccess();
			
			// Each limit's service id is looked up through the inherited model factory to get the
			// service name and key shown below.
			Service s = modelFactory.getServiceModel(limit.getServiceId());
			
			element = new Element("service");
			
			tmp = null;
			tmp = new Element("name"); tmp.setText(s.getName()); element.addContent(tmp);
			tmp = new Element("key"); tmp.setText(s.getServiceId()); element.addContent(tmp);
			// The link is built from the caller's base url, for example url "base", service id
			// "abc" and gid 7 give "base/sid/abc/gid/7".
			tmp = new Element("authUrl"); tmp.setText(url + "/sid/" + s.getServiceId() + "/gid/" + gid); element.addContent(tmp);
			tmp = new Element("limitType"); tmp.setText(limit.getLimitType()); element.addContent(tmp);
			tmp = new Element("limitBy"); tmp.setText(limit.getType()); element.addContent(tmp);
			// totalUsed is converted by concatenation, while totalAvailable takes the limit's
			// value as it is.
			tmp = new Element("totalUsed"); tmp.setText(""+ limit.getUsed()); element.addContent(tmp);
			tmp = new Element("totalAvailable"); tmp.setText(limit.getValue()); element.addContent(tmp);
			
			servicesElement.addContent(element);
		}
		root.addContent(servicesElement);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}


	/**
	 * Status 340; the only content is the code block, whose message names the group and the
	 * service.
	 */
	public Response removeServiceSuccess(Group g, Service s) {
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("340"); element.addContent(tmp);
		// Both arguments are dereferenced here, so a null group or service throws before any body
		// is set.
		tmp = new Element("message"); tmp.setText("Removed access for " + g.getName() + " from " + s.getName()); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}


	/**
	 * Status 330 with no payload, so the body is the same on every call apart from the optional
	 * notice.
	 */
	public Response deleteSuccess() {
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("330"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("Group deleted successfully"); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}


	/**
	 * Status 380; like deleteSuccess, the body holds only the code block and the optional notice.
	 */
	public Response registerlimitSuccess(Group g) {
		XMLOutputter outputter = new XMLOutputter();
		
		Element root = new Element("response", "mmms", "http://localhost/mmms/api/2.0");
		
		//code
		Element element = new Element("code");
		Element tmp = null;
		tmp = new Element("value"); tmp.setText("380"); element.addContent(tmp);
		tmp = new Element("message"); tmp.setText("Group limit added successfully"); element.addContent(tmp);
		
		//notice
		if(this.controller.isDepreciated()) {
			tmp = new Element("notice");
			tmp.setText("You are using a depreciated API endpoint: " + this.controller.getParam("fullpath") +".  Please consult docs to upgrade to newest API.");
			element.addContent(tmp);
		}
		
		root.addContent(element);
		
		this.setBody(outputter.outputString(root));
		return this.getResponse();
	}
}
