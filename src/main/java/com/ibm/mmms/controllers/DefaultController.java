package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.objects.DepreciatedLogObj;
import com.ibm.mmms.view.Error;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The base of every controller: the request parameters and the shared actions. It answers
 * an unknown controller or action itself.
 */
public class DefaultController {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	public final String self = "Default";

	private static final Log log = LogFactory.getLog(DefaultController.class);

	protected ModelFactory modelFactory = new ModelFactory();

	private Hashtable<String,String> params;
	private boolean active = true;
	private boolean depreciated = false;

	public DefaultController(Hashtable<String,String> params) {
		this.params = params;
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public String getParam(String key, String def) {
		String value = params.get(key);
		return value == null || value.equals("") ? def : value;
	}

	/**
	 * Sets a parameter; a null value removes it
	 */
	public void putParam(String key, String value) {
		if (value == null) params.remove(key);
		else params.put(key, value);
	}

	public Hashtable<String,String> getParams() {
		return params;
	}

	public boolean active() {
		return active;
	}

	public void setInactive() {
		active = false;
	}

	public Response inactive() {
		return new Error(this).build(998);
	}

	public Response defaultAction() {
		return new Error(this).build(999);
	}

	public Response processerrorAction() {
		return new Error(this).build(997);
	}

	/**
	 * Marks this call as one of a depreciated endpoint, and logs it
	 */
	public void depreciate() {
		depreciated = true;
		ThreadManager.getInstance().pushLog(new DepreciatedLogObj(getParam("vpk"), getParam("fullpath")));
	}

	public boolean isDepreciated() {
		return depreciated;
	}

	/**
	 * Parses the XML of a parameter; null when it is not well formed
	 */
	protected Document loadXml(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			log.error("Error parsing xml", e);
			return null;
		}
	}

	/**
	 * The text of an attribute of the node; "" when it has none
	 */
	protected String getAttributeText(Node node, String attr) {
		return ((Element) node).getAttribute(attr);
	}

	/**
	 * The text of the first element named tag under the node; null when there is none
	 */
	protected String getElementText(Node node, String tag) {
		NodeList nl = ((Element) node).getElementsByTagName(tag);
		return nl.getLength() > 0 ? nl.item(0).getTextContent() : null;
	}

	public String identity() {
		return self;
	}
}
