package com.ibm.mmms.models.objects;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Blacklist settings for a particular service: a list of metric values, kept like the whitelist
 *    
 */
public class BlacklistObj extends WhitelistObj {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * Checks to see if a metric value is blacklisted or not
	 */
	public boolean isBlacklisted(String metric, String value) {
		return isWhitelisted(metric, value);
	}
	
	/**
	 * Gets the hashtable representing all the elements in the blacklist
	 */
	public Hashtable<String, Vector<String>> getBlacklist() {
		return getWhitelist();
	}
}
