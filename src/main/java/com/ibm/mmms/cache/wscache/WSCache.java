/*
 * Adapts a WebSphere distributed object cache to the Cache interface. Puts wrap each model object
 * in a HashMap envelope holding a format version, creation time and time to live, and both gets
 * unwrap it, so only entries written this way read back as model objects. Dependency entries are
 * keyed by the dependency string, a colon and the identity key. Errors are logged and reported as
 * false or null.
 */
package com.ibm.mmms.cache.wscache;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.models.objects.ModelObj;
import com.ibm.websphere.cache.DistributedObjectCache;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSCache implements Cache {
    static final String DMAP_CACHE_TYPE = "DMAP";

	static final String copyright(){
		return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme.\n\n";
	}

	private static final transient Log log = LogFactory.getLog(WSCache.class);
    /**
     * Read once when the class loads, so a log level changed later does not turn these debug
     * messages on or off.
     */
    private static transient boolean isDebug = log.isDebugEnabled();

    private static final String PROP_CACHE_VERSION       = "wscache.version";
    private static final String PROP_CACHE_CREATION_TIME = "wscache.creationTime";
    private static final String PROP_CACHE_TTL           = "wscache.ttl";
    private static final String PROP_CACHE_DATA          = "wscache.data";
    
    private static final String CACHE_VERSION            = "1.0";
    
    private String name;
    private DistributedObjectCache cache;

    public WSCache(String name, DistributedObjectCache cache) {
        this.name = name;
        this.cache = cache;
    }


    public boolean clear() {
    	boolean bSucc = false;
    	try{
    		cache.clear();
    		bSucc = true;
    	}catch(Exception ex){
    		log.error(ex);
    	}
    	return bSucc;
    }

    public ModelObj get(ModelObj obj) {
		ModelObj model = null;
	   	if (isDebug){
			log.debug("Checking cache for " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey());
		}
	   	
	   	HashMap<?, ?> map = null;
	   	try{
    		// A stored value that is not a HashMap makes this cast throw, and the catch turns that
    		// into a null result, the same as a miss.
    		map = (HashMap<?, ?>)cache.get(obj.getIdentityKey());
    		if (map != null){
    			model = (ModelObj)map.get(PROP_CACHE_DATA);
    		}
		} catch (Exception ex){
			log.error(ex);
		}
        return model;
    }

    public ModelObj getWithDependency(ModelObj obj, Object dependency) {
    	// Entries put with a dependency are keyed by dependency + ":" + identity key, as in JCSCache.
    	try{
    		HashMap<?, ?> map = (HashMap<?, ?>)cache.get(dependency.toString() + ":" + obj.getIdentityKey());
    		// A missing entry and an envelope without a data value both yield null.
    		return map == null ? null : (ModelObj)map.get(PROP_CACHE_DATA);
		} catch (Exception ex){
			log.error(ex);
			return null;
		}
    }

    public boolean put(ModelObj obj) {
    	boolean bSucc = false;
    	int priority = 1;
    	// The same value is stored in the envelope and passed to the cache as the entry's time to
    	// live, with priority 1.
    	int ttl = 64;
    	int timeOut = ttl;

    	HashMap<Object, Object> map = new HashMap<Object, Object>();
    	map.put(PROP_CACHE_VERSION, CACHE_VERSION);
    	map.put(PROP_CACHE_CREATION_TIME, System.currentTimeMillis()+"");
    	map.put(PROP_CACHE_TTL, ttl);
    	map.put(PROP_CACHE_DATA, obj);
    	
    	try{
    		// Stored under the bare identity key, which remove also uses; a later put with the
    		// same key replaces this entry.
    		cache.put(obj.getIdentityKey(), map, priority, timeOut, 2, null);
    		bSucc = true;
    	} catch(Exception ex){
			log.error(ex);
		} 	
    	return bSucc;
    }

    public boolean putWithDependency(ModelObj obj, Object dependency) {
    	boolean bSucc = false;
    	int priority = 1;
    	int ttl = 64;
    	int timeOut = ttl;

    	HashMap<Object, Object> map = new HashMap<Object, Object>();
    	map.put(PROP_CACHE_VERSION, CACHE_VERSION);
    	map.put(PROP_CACHE_CREATION_TIME, System.currentTimeMillis()+"");
    	map.put(PROP_CACHE_TTL, ttl);
    	map.put(PROP_CACHE_DATA, obj);
    	
    	Object[] dependencyArray = new Object[1];
    	// The dependency object itself, not its string, is registered as the dependency id, so
    	// removeAllWithDependency must receive that same dependency to invalidate these entries.
    	dependencyArray[0] = dependency;
    	
    	try{
    		// Stored under dependency + ":" + identity key, so objects of the same identity key but
    		// another dependency keep entries of their own.
    		cache.put(dependency.toString() + ":" + obj.getIdentityKey(), map, priority, timeOut, 4, dependencyArray);
    		bSucc = true;
    	} catch(Exception ex){
			log.error(ex);
		} 
    
    	return bSucc;
    }


	public String getCacheName() {		
		return name;
	}


	public String getCacheType() {
		return DMAP_CACHE_TYPE;
	}


	public boolean remove(ModelObj obj) {
	   	if (isDebug){
			log.debug("Removing " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey() + " from cache");
		}	    	

    	boolean bSucc = false;
    	try{
    		// Only the bare identity key is removed; entries written by putWithDependency sit
    		// under a prefixed key and stay in the cache.
    		cache.remove(obj.getIdentityKey());
    		bSucc = true;
    	} catch(Exception ex){
			log.error(ex);
		} 
    	return bSucc;
	}

    public boolean removeAllWithDependency(Object dependency) {
	   	if (isDebug){
			log.debug("Removing all objects from cache with dependency: " + dependency.toString());
		}	    	
	
	   	boolean bSucc = false;
    	try{
    		// Invalidates by the dependency id registered in putWithDependency, removing the
    		// entries that carry it in one call.
    		cache.invalidate(dependency);
    		bSucc = true;
    	} catch(Exception ex){
			log.error(ex);
		} 
    	return bSucc;
	}


	public void dispose() {
		// Disposal empties the underlying cache through clear and drops its result, so a failure
		// shows only in the log.
		clear();
	}   
}
