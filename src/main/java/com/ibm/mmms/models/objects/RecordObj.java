package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * Holds a raw record from the field
 *    
 */
public class RecordObj implements ModelObj, Serializable {

	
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
	
	private CDRElementObj[] _data;
	private String _sid;
	private String _cid;
	
	/**
	 * Sets the new data
	 */
	public void setData(CDRElementObj[] data) {
		_data = data;
	}

	/**
	 * Sets the sid
	 */
	public void setServiceId(String sid) {
		_sid = sid;
	}
	
	/**
	 * Sets the cid
	 */
	public void setCid(String cid) {
		_cid = cid;
	}

	/**
	 * Getter for the data
	 */
	public CDRElementObj[] getData() {
		return _data;
	}
	
	/**
	 * Getter for the sid
	 */
	public String getServiceId() {
		return _sid;
	}

	/**
	 * Getter for the cid
	 */
	public String getCid() {
		return _cid;
	}
	
	/**
	 * Convenience function; 
	 *    creates a string representation of the object
	 */
	public String toString() {
		String ret = "SID: " + _sid + " / CID: " + _cid;
		final int size = _data.length;
		for(int i = 0; i < size; i++) {
			final CDRElementObj e = _data[i];
			ret = ret + " / " + e.getName() + " : " + e.getValue() + " : " + e.getType();
		}		
		return ret;
	}
	
	/**
	 * Returns the key for this record; always empty for records
	 * 
	 * @return java.lang.String
	 */
	public String getIdentityKey() {
		return "";
	}
	
}
