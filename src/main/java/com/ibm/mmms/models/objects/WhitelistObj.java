package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Whitelist settings for a particular service
 *    
 */
public class WhitelistObj implements Serializable {

	/**
	 * Returns the copyright string for this class.
	 *
	 * @return java.lang.String
	 */
	final static String copyright() {
		return "\n\n" + "Licensed Materials - Property of Northwind Labs" + 
		       "\nPackage: com.ibm.mmms" +
		       "\n(C) Copyright Northwind Labs 2009. All Rights Reserved." +
		       "\nUS Government Users Restricted Rights - Use, duplication or" +
		       "\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Labs." +
		       "\n\n";
	}

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private Hashtable<String, Vector<String>> _whitelist = new Hashtable<String, Vector<String>>();
	
	/**
	 * Adds a metric to the list, if not already present
	 */
	public void add(String metric, String value) {
		if(!isWhitelisted(metric, value)) {
			Vector<String> tmp = _whitelist.get(metric);
			if(tmp == null) {
				tmp = new Vector<String>();
				tmp.add(value);
				_whitelist.put(metric, tmp);					
			} else {
				tmp.add(value);
				_whitelist.put(metric, tmp);
			}
		}
	}
	
	/**
	 * Checks to see if a metric value is whitelisted or not
	 */
	public boolean isWhitelisted(String metric, String value) {
		Vector<String> tmp = _whitelist.get(metric);
		if(tmp == null) {
			return false;
		}
		for(int i = 0; i < tmp.size(); i++) {
			String s = tmp.get(i);
			if(s.equals(value))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks to see if the element is on the white list
	 */
	public boolean isOnWhiteList(String metric) {
		Vector<String> tmp = _whitelist.get(metric);
		return tmp != null && !tmp.isEmpty();
	}
	
	/**
	 * Removes an item from the whitelist
	 */
	public boolean remove(String metric, String value) {
		Vector<String> tmp = _whitelist.get(metric);
		if(tmp == null) 
			return false;
		
		return tmp.remove(value);
	}
	
	/**
	 * Gets the hashtable representing all the elements in the whitelist
	 */
	public Hashtable<String, Vector<String>> getWhitelist() {
		return _whitelist;
		
	}
	
}
