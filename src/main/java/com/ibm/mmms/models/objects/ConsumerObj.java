/*
 * Holds a consumer's name, email, vendor key, group and consumer id, with a service id bound
 * separately. Identity comes from the consumer id and vendor key alone.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * ConsumerObj DAO
 * 
 * Consumer is a client bound to Vendors, who are subscribed
 * to Services.
 * 
 */

public class ConsumerObj implements ModelObj, Serializable{

	static final long serialVersionUID = 1L;	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private String _name, _vpk, _email, _cid, _sid;
	/**
	 * Stays 0 until setGroupId is called.
	 */
	private int _groupid;
	
	public void setName(String name){_name=name;}
	public void setVendorKey(String vpk){_vpk=vpk;}
	public void setEmail(String email){_email=email;}
	public void setGroupId(int groupid){_groupid=groupid;}
	public void setConsumerId(String cid){_cid = cid;}
	/**
	 * The bound service is left out of getIdentityKey, so the same consumer bound to two services
	 * has one identity.
	 */
	public void bindServiceId(String sid){_sid = sid;} // service bound to consumer
	public String getServiceId(){return _sid;}
	public String getConsumerId(){return _cid;}
	public String getName(){return _name;}
	public String getVendorKey(){return _vpk;}
	public String getEmail(){return _email;}
	public int getGroupId(){return _groupid;}
	/**
	 * Example: consumer c1 under vendor v1 gives "cid_c1_vpk_v1"; a null field shows as "null".
	 */
	public String getIdentityKey() {return "cid_" + _cid + "_vpk_" + _vpk;}
}
