/*
 * Holds a named formula's text, its id and the service it belongs to, and builds an identity key
 * from the service and formula id.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * FormulaObj DAO
 * 
 * A named formula bound to a service.
 * 
 */

public class FormulaObj implements ModelObj, Serializable {
	static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}
	
	private String _f, _name, _sid;
	/**
	 * -1 means no id has been assigned yet.
	 */
	private int _fid = -1;
	
	public void setFormula(String f) {_f = f;}
	public void setName(String name) {_name = name;}
	public void setServiceId(String sid) {_sid = sid;}
	public void setFormulaId(int fid) {_fid = fid;}
	public String getFormula(){return _f;}
	public String getName(){return _name;}
	public String getServiceId(){return _sid;}
	public int getFormulaId(){return _fid;}
	

	public String getIdentityKey() {
		// Before setFormulaId, service s1 gives "sid_s1_fid_-1", so all unsaved formulas of one
		// service share one key.
		return "sid_" + _sid + "_fid_" + _fid;
	}

}
