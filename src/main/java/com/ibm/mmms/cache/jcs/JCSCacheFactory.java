/*
 * Wraps the JCS region of the given name in a JCSCache. A null name falls back to the mmmsRegion
 * region, and a lookup that throws is logged and yields null rather than a cache.
 */
package com.ibm.mmms.cache.jcs;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;

/**
 * Builds a JCS cache region, configured by cache.ccf on the class path
 */
public class JCSCacheFactory implements CacheFactory {
	private static final Log log = LogFactory.getLog(JCSCacheFactory.class);

	public String getName() {
		return "JCS";
	}

	public Cache getCache(String name) {
		if (name == null) name = "mmmsRegion";
		try {
			return new JCSCache(name, JCS.getInstance(name));
		} catch (Exception e) {
			log.error("Could not get the JCS region " + name, e);
			return null;
		}
	}
}
