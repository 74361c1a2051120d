/*
 * Links a consumer and a service to one limit, given either as a separate key and value or as a
 * single "key=value" string. isLimited reports whether a limit has been set on this object.
 */
package com.ibm.mmms.models.objects;

import com.ibm.mmms.utils.Helper;

import java.io.Serializable;

/**
 * ConsumerLimitObj DAO
 * 
 * Service Limit mapping to Consumers.
 * 
 */

public class ConsumerLimitObj implements ModelObj, Serializable {
	
	static final long serialVersionUID = 1L;
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
	    + "Package: com.ibm.mmms\n"
		+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
		+ "US Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}

	private String _cid, _sid, _key, _value;
	private boolean _limited = false;
	
	public void setConsumerId(String cid){_cid = cid;}
	public void setServiceId(String sid){_sid = sid;}
	public void setKey(String key){_key=key;}
	/**
	 * Setting a value alone marks the object as limited, even with no key.
	 */
	public void setValue(String value){_value=value; _limited = true;}
	public void setLimit(String limit){ // limits are defined by [key]=[value]
		if(!Helper.validate(limit)){return;}
		// "hits=100" gives key hits and value 100. "hits" sets only the key, and "a=b=c" (three
		// parts) also keeps the old value.
		String[] args = limit.split("=");
		if(args.length > 0){
			_key = args[0];
			if (args.length == 2){
				_value = args[1];
			}
		}
		// Reached for any string Helper.validate accepts, even if no value was parsed.
		_limited = true;
	}
	public String getConsumerId(){return _cid;}
	public String getServiceId(){return _sid;}
	public String getKey(){return _key;}
	public String getValue(){return _value;}
	public boolean isLimited(){
		if(_limited){return true;}
		// An object filled only through setKey counts as limited once both key and value pass
		// Helper.validate.
		if(Helper.validate(_key) && Helper.validate(_value)){return true;}
		return false;
	}
	/**
	 * Identity is the consumer and service pair, e.g. "cid_c1_sid_s1"; the key and value play no
	 * part in it.
	 */
	public String getIdentityKey() {return "cid_" + _cid + "_sid_" + _sid;}
}
