package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a Service within the system; contains
 *    service level setting
 *    
 */
public class ServiceObj implements ModelObj, Serializable {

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

	private String _name;
	private String _vid;
	private String _sid;
	private String _desc;
	
	private Vector<CDRElementObj> _elements = new Vector<CDRElementObj>();
	private Vector<CDRElementObj> _full = new Vector<CDRElementObj>();
	private Hashtable<String, CDRElementObj> _elements2 = new Hashtable<String, CDRElementObj>();
	private BlacklistObj _blacklist = new BlacklistObj();
	private WhitelistObj _whitelist = new WhitelistObj();
	
	/**
	 * Sets the name
	 */
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * Sets the vendor id
	 */
	public void setVendorId(String vid) {
		_vid = vid;
	}
	
	/**
	 * Sets the service id
	 */
	public void setServiceId(String sid) {
		_sid = sid;
	}
	
	/**
	 * Sets the elements for this service
	 */
	public void setElements(Vector<CDRElementObj> elements) {
		_elements = elements;
		for(int i = 0; i < _elements.size(); i++) {
			CDRElementObj e = _elements.get(i);
			_elements2.put(e.getName(), e);
		}
		_full.add(new CDRElementObj("recordId:int"));
		_full.add(new CDRElementObj("cid:text"));
		for(int i = 0; i < _elements.size(); i++) {
			_full.add(_elements.get(i));
		}
		
	}
	
	/**
	 * Sets an element to be blacklisted/ignored
	 */
	public void addToBlacklist(String metric, String value) {
		_blacklist.add(metric, value);
	}
	
	/**
	 * Checks to see if a value is blacklisted
	 */
	public boolean isBlackListed(String metric, String value) {
		return _blacklist.isBlacklisted(metric, value);
	}
	
	/**
	 * Gets all the blacklisted items
	 */
	public Hashtable<String, Vector<String>> getBlacklistList() {
		return _blacklist.getBlacklist();
	}
	
	/**
	 * Removes item from blacklist
	 */
	public boolean removeFromBlacklist(String metric, String value) {
		return _blacklist.remove(metric, value);
	}
	
	/**
	 * Sets an element to be WhiteListed
	 */
	public void addToWhitelist(String metric, String value) {
		_whitelist.add(metric, value);
	}
	
	/**
	 * Checks to see if a value is WhiteListed
	 */
	public boolean isWhiteListed(String metric, String value) {
		return _whitelist.isWhitelisted(metric, value);
	}
	
	/**
	 * Check to see if the entire metric is white listed
	 */
	public boolean isOnWhiteList(String metric) {
		return _whitelist.isOnWhiteList(metric);
	}
	
	/**
	 * Gets all the WhiteListed items
	 */
	public Hashtable<String, Vector<String>> getWhitelistList() {
		return _whitelist.getWhitelist();
	}
	
	/**
	 * Removes item from WhiteList
	 */
	public boolean removeFromWhitelist(String metric, String value) {
		return _whitelist.remove(metric, value);
	}
	
	/**
	 * Removes an element from this service
	 */
	public void removeElement(CDRElementObj e) {
		for(int i = 0; i < _elements.size(); i++) {
			if(_elements.get(i).getName().equals(e.getName())) {
				_elements.remove(i);
			}
		}
		for(int i = 0; i < _full.size(); i++) {
			if(_full.get(i).getName().equals(e.getName())) {
				_full.remove(i);
			}
		}
		_elements2.remove(e.getName());
	}
	
	public void updateElement(CDRElementObj e) {
		for(int i = 0; i < _elements.size(); i++) {
			if(_elements.get(i).getName().equals(e.getName())) {
				_elements.remove(i);
				_elements.add(e);				
			}
		}
		for(int i = 0; i < _full.size(); i++) {
			if(_full.get(i).getName().equals(e.getName())) {
				_full.remove(i);
				_full.add(e);				
			}
		}
		_elements2.put(e.getName(), e);
	}
	
	/**
	 * Adds an element to this service
	 */
	public void addElement(CDRElementObj e) {
		_elements.add(e);
		_full.add(e);
		_elements2.put(e.getName(), e);
	}
	
	/**
	 * Sets the description
	 */
	public void setDescription(String desc) {
		_desc = desc;
	}
	
	/**
	 * Getter for the name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * Getter for the vendor id
	 */
	public String getVendorId() {
		return _vid;
	}
	
	/**
	 * Getter for the service id
	 */
	public String getServiceId() {
		return _sid;
	}
	
	/**
	 * Getter for the list of elements for this service
	 */
	public Vector<CDRElementObj> getElements() {
		return _elements;
	}
	
	/**
	 * Getter for the full list of elements for export
	 */
	public Vector<CDRElementObj> getElementsForExport() {
		return _full;
	}
	
	/**
	 * Getter for a specific element from this service
	 */
	public CDRElementObj getElement(String key) {
		return (key.equals("recordId")) ? new CDRElementObj("recordId:int") :
			   (key.equals("cid")) ? new CDRElementObj("cid:text") :
			   (key.equals("HOST")) ? new CDRElementObj("HOST:text") :
			   (key.equals("HOST_IP")) ? new CDRElementObj("HOST_IP:text") :			   	   
		       _elements2.get(key);
	}

	/**
	 * Getter for the description
	 */
	public String getDescription() {
		return _desc;
	}
	
	public String getElementsString() {
		String ret = "";
		for(int i = 0; i < _elements.size(); i++) {
			ret = ret + _elements.get(i).toString()+",";
		}
		if(ret.length() > 1)
			return ret.substring(0, ret.length() - 1);
		return ret;
	}
	
	/**
	 * Returns the key for this service
	 * 
	 * @return java.lang.String
	 */
	public String getIdentityKey() {
		return "sid_"+_sid;
	}

}
