package com.ibm.mmms.models.objects;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.utils.MD5;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a Vendor within the system
 *    
 */
public class VendorObj implements ModelObj, Serializable {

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

	public String _name;
	public String _email;
	public String _pass;
	public String _key;
	public int _id;
	public int _perm;
	
	/* log holder */
	private static final Log log = LogFactory.getLog(VendorObj.class);

	
	/**
	 * Sets the vendor name
	 */
	public void setName(final String name) {
		_name = name;
		_key = generateKey(name);
	}

	/**
	 * Sets the vendor email
	 */
	public void setEmail(final String email) {
		_email = email;
	}
	
	/**
	 * Sets the vendor password
	 */
	public void setPass(final String pass) {
		_pass = pass;
	}
	
	/**
	 * Sets the vendor identifier
	 */
	public void setId(final int id) {
		_id = id;
	}
	
	/**
	 * Sets the key
	 */
	public void setKey(final String key) {
		_key = key;
	}
	
	/**
	 * Sets the permission for the vendor
	 */
	public void setPermission(final int perm) {
		_perm = perm;
	}
	
	/**
	 * Access the vendor name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Access the vendor email
	 */
	public String getEmail() {
		return _email;
	}
	
	/**
	 * Gets the vendor identifier
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 * Gets the key
	 */
	public String getKey() {
		return _key;
	}
	
	/**
	 * Gets the permission for the vendor
	 */
	public int getPermission() {
		return _perm;
	}
	
	/**
	 * Gets the password for this vendor
	 */
	public String getPassword() {
		return _pass;
	}
	
	/**
	 * Hashes the given name together with the master key from Config
	 *    - no master key: the name alone is hashed
	 *    - key version below 2: name and master key are interleaved up to the shorter of the two
	 *    - key version 2: the master key is repeated across the whole name
	 */
	private String generateKey(final String key) {
		final String hashkey = Config.key;
		if(hashkey == null || hashkey.length() == 0)
			return MD5.hash(key);
		String prep = "";
		
		if(Config.keyVersion < 2) {
			try {
				final int l = hashkey.length();
				final int l2 = key.length();
				for(int i = 0; i < l2; i++) {
					if(i < l) {
						prep = prep + "" + key.charAt(i)+hashkey.charAt(i);
					}
				}
			} catch(final Exception e) {
				log.error("Problem with generateKey() function, reverting to secondary method", e);
				prep = key + hashkey;
			}
		} else if(Config.keyVersion == 2) {
			try {
				/* very simple algo */
				final int hashLength = hashkey.length();
				final int keyLength = key.length();
				for(int i = 0; i < keyLength; i++) {
					prep = prep + "" + key.charAt(i) + hashkey.charAt(i % hashLength);
				}
			} catch(final Exception e) {
				prep = key + hashkey;
			}
		}
		return MD5.hash(prep);
	}
	
	/**
	 * Returns the key for this vendor
	 * 
	 * @return java.lang.String
	 */
	public String getIdentityKey() {
		return "vpk_" + _key;
	}
	
}
