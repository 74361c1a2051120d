/*
 * Locates a named WebSphere dynamic cache through JNDI and wraps it in a new WSCache on each call.
 * getCache first checks that the cache service is enabled, looks the cache up under
 * services/cache/ plus the name, turns on DRS bootstrap for plain distributed maps and, with debug
 * on, logs the map type through determineMapType. Any failure yields null; a naming failure also
 * switches caching off through Config.cache.
 */
package com.ibm.mmms.cache.wscache;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;
import com.ibm.mmms.data.Config;
import com.ibm.websphere.cache.DistributedObjectCache;
import com.ibm.websphere.cache.DynamicCacheAccessor;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSCacheFactory implements CacheFactory {
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme.\n\n";
	}

	private static final transient Log log = LogFactory.getLog(WSCacheFactory.class);
    private static transient boolean isDebug = log.isDebugEnabled();
	private static final String DMAP_FACTORY_NAME = "WAS Dynamic Cache Factory";

	public WSCacheFactory(){		
	}

	public String getName(){
		return DMAP_FACTORY_NAME;
	}

	/**
	 * Retrieves a usable cache by name
	 * 
	 * @param name
	 *            the name of the cache
	 * @return Cache the cache instance or null (if not locatable)
	 */
	public Cache getCache(String name){
		DistributedObjectCache objCache = null;
		InitialContext ic = null;
		if (isDebug){
			log.debug("getCache for "+name);
		}
	    try {
			// Returns before any lookup, leaving Config.cache untouched, when the service is
			// disabled.
			if (!DynamicCacheAccessor.isCachingEnabled()){
				log.error("Dynamic Cache Service is not enabled");
				return null;
			}
			ic = new InitialContext();
			objCache = (DistributedObjectCache) ic.lookup("services/cache/"+name);    
			if (objCache != null){
				// map type 1 is a plain distributed map
				if (objCache.getMapType() == 1){
					objCache.setDRSBootstrap(true);
				} 
				if (isDebug){
					determineMapType(name, objCache.getMapType());
				}
			}
	    }catch(NamingException e) {
	    	log.error("Cache not found, most likely not configured correctly.  Turning cache off to avoid"
	    			+ " errors.",e);
	    	// Clears a shared static flag, so this one failed lookup affects every reader of
	    	// Config.cache, not just this cache name.
	    	Config.cache = false;
	    }
	    catch(ClassCastException e){
	    	log.error(e);
	    }
	    catch(Throwable t){
	    	log.error(t);
	    } finally {
	    	// Closed on every path; a failure to close is ignored so it cannot replace the result.
	    	if (ic != null) {
	    		try {
	    			ic.close();
	    			ic = null;
	    		} catch (NamingException e) {
	    		}
	    	}
	    }
	    if (objCache != null){
	    	return new WSCache(name, objCache);
	    }
	    return null; 
	}

	/**
	 * Only logs, and only names types 1 and 3; any other value is reported as unknown.
	 */
	private void determineMapType(String name, int mapType) {
    	switch(mapType){
    	case 1:{
    		if (isDebug){
    			log.debug("Dynamic Cache is of type DMAP for "+name);
    		}
    		break;
    	}
    	case 3:{
    		if (isDebug){
    			log.debug("Dynamic Cache is of type DMAP NIO for "+name);
    		}
    		break;
    	}
    	default:{
    		if (isDebug){
    			log.debug("Dynamic Cache is of type UNKNOWN for "+name);
    		}
    		break;
    	}
    	}
	}
}
