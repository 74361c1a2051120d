/*
 * Holds a consumer group's name, description, key, numeric id and vendor, with an identity built
 * from the name and vendor.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * GroupObj DAO
 * 
 * A group is a collection of Consumers.
 * 
 */

public class GroupObj implements ModelObj, Serializable {
	static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	private String name, desc, key, vpk;
	/**
	 * Stays 0 until setId is called.
	 */
	private int id;
	
	public void setName(String s){name = s;}
	public void setDescription(String s){desc = s;}
	public void setKey(String s){key = s;}
	public void setVendorId(String s){vpk = s;}
	public void setId(int s){id = s;}
	public int getId(){return id;}
	public String getName(){return name;}
	public String getDescription(){return desc;}
	public String getKey(){return key;}
	public String getVendorId(){return vpk;}
	/**
	 * The numeric id is not used: two groups with the same name under one vendor share an
	 * identity, e.g. "name_gold_vpk_v1".
	 */
	public String getIdentityKey(){return "name_" + name + "_vpk_" + vpk;}

}
