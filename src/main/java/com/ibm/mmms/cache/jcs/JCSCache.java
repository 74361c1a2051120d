package com.ibm.mmms.cache.jcs;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.models.objects.ModelObj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

/**
 * A cache class designed to talk to JCS
 * 
 */
public final class JCSCache implements Cache {
    static final String JCS_CACHE_TYPE = "JCS";

	static final String copyright(){
		return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mmms\n(C) Copyright Acme 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme.\n\n";
	}
    
	private static final transient Log log = LogFactory.getLog(JCSCache.class);
    /**
     * Read once when the class loads, so changing the log level at runtime does not switch these
     * debug messages on or off.
     */
    private static transient boolean isDebug = log.isDebugEnabled();
		
	private String name;
    private JCS cache;
	
	/**
	 * Constructor 
	 * @param name the name of this cache
	 */
	public JCSCache(String name, JCS cache) {
		// The JCS region is supplied by the caller, and dispose() releases it.
		this.name = name;
        this.cache = cache;
	}
	
	/**
	 * Getter used to retrieve the name of this cache
	 * @return String
	 */
	public String getCacheName(){
		return name;
	}
	
	/**
	 * Getter used to retrieve the type of this cache
	 * 
	 * @return String the cache type
	 */
	public String getCacheType(){
		return JCS_CACHE_TYPE;
	}
	
	/**
	 * Completely empties the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
    public boolean clear(){
	    // Every failure, even an Error, is logged and turned into false, so no exception reaches
	    // the caller.
	    try {
            cache.clear();
            cleanUp();
	    	return true;
		} catch (CacheException e) {
            cleanUp();
			log.error("cleanCache exception :" + e.getMessage());
            return false;
		} catch (Throwable t) {
            cleanUp();
            log.error("cleanCache exception :" + t.getMessage());
			return false;
		}
    }

    /**
	 * Removes the given object from the cache
	 * 
     * @param obj The object to remove from the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
    public boolean remove(ModelObj obj) {
	   	// obj must be non-null. With debug on, this line dereferences it outside the try.
	   	if (isDebug){
			log.debug("Removing " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey() + " from cache");
		}	    	
		try {
            // Only the plain identity key is removed. Entries stored with a dependency have their
            // own keys and stay in the cache.
            cache.remove(obj.getIdentityKey());
			cleanUp();
	    	return true;
		} catch (CacheException ce) {
            cleanUp();
	    	log.error("remove exception" , ce);
			return false;
		}
	    catch (Exception e) {
            cleanUp();
			log.error("remove exception" , e);
			return false;
		}
    	catch (Throwable t) {
			cleanUp();
			log.error("remove exception" , t);
			return false;
		}
   	}    
    
	/**
	 * Removes the given object from the cache. This function supports two items of key information.  
	 * The "dependency" allows a specific ModelObj instance to be correlated with a related object.  
	 * When this dependency information is used, the dependent relationship may be invalidated 
	 * using {@link #removeAllWithDependency(Object)}. For example, you may choose to have different 
	 * cached representations of the same object depending on the requesting user.
	 * 
     * @param obj The object to remove from the cache
     * @param dependency an additional element of "key information" about the object to remove from the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
    public boolean removeWithDependency(ModelObj obj, Object dependency) {
	   	if (isDebug){
			log.debug("Removing " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey() + " from cache (with dependency: " + dependency.toString() + ")");
		}	    	
		try {
            // Keys take the form dependency + ":" + identity key, so dependency "user7" and key
            // "42" give "user7:42". The get, put and remove methods must all build the key the
            // same way.
            cache.remove(dependency.toString() + ":" + obj.getIdentityKey());
			cleanUp();
	    	return true;
		} catch (CacheException ce) {
            cleanUp();
	    	log.error("remove exception" , ce);
			return false;
		}
	    catch (Exception e) {
            cleanUp();
			log.error("remove exception" , e);
			return false;
		}
    	catch (Throwable t) {
			cleanUp();
			log.error("remove exception" , t);
			return false;
		}
   	}    
    
	/**
	 * Removes all objects from the cache that have the given dependency.
	 * 
     * @param dependency an additional element of "key information" that identifies objects to remove from the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
    public boolean removeAllWithDependency(Object dependency) {
	   	if (isDebug){
			log.debug("Removing all objects from cache (with dependency: " + dependency.toString() + ")");
		}	    	
		// The prefix "user7:" covers every entry stored for that dependency. A dependency whose
		// text starts with another dependency and a colon, such as "user7:a", also falls under
		// that prefix.
		try {
            // a key ending in ":" removes every entry under that prefix
            cache.remove(dependency.toString() + ":");
			cleanUp();
	    	return true;
		} catch (CacheException ce) {
            cleanUp();
	    	log.error("remove exception" , ce);
			return false;
		}
	    catch (Exception e) {
            cleanUp();
			log.error("remove exception" , e);
			return false;
		}
    	catch (Throwable t) {
			cleanUp();
			log.error("remove exception" , t);
			return false;
		}
   	}    
    
	/**
	 * Gets the given object from the cache
	 * 
     * @param obj The object to get from the cache
	 * @return the retrieved object on success else null
	 */
    public ModelObj get(ModelObj obj) {
		ModelObj model = null;
	   	if (isDebug){
			log.debug("Checking cache for " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey());
		}
    	
		try {
            // A cache miss and a failure both yield null, so callers cannot tell them apart. A
            // stored value that is not a ModelObj fails the cast and also ends as null.
            model = (ModelObj)cache.get(obj.getIdentityKey());
			cleanUp();
        	if (model == null) 
        	{	    	    
    			if (isDebug)
    				log.debug("Object not found in cache");
    	    	
        	}
        	else {
    	   		if (isDebug)
    	   			log.debug("Found " + obj.getIdentityKey());
    		}
            return model;
	    }
	    catch (Exception e){
			cleanUp();
	    	log.error("get exception" , e);
            return null;
	    }
    	catch (Throwable t) {
			cleanUp();
			log.error("get exception" , t);
            return null;
		}
    }
    
	/**
	 * Gets the given object from the cache. This function supports two items of key information.  
	 * The "dependency" allows a specific ModelObj instance to be correlated with a related object.  
	 * When this dependency information is used, the dependent relationship may be invalidated 
	 * using {@link #removeAllWithDependency(Object)}. For example, you may choose to have different 
	 * cached representations of the same object depending on the requesting user.
	 * 
     * @param obj The object to get from the cache
	 * @return the retrieved object on success else null
	 */
    public ModelObj getWithDependency(ModelObj obj, Object dependency) {
		ModelObj model = null;
	   	if (isDebug){
			log.debug("Checking cache for " + obj.getClass().getSimpleName() + " : " + obj.getIdentityKey()  + " (with dependency: " + dependency.toString() + ")");
		}
    	
		try {
            // The key must match the form used by putWithDependency, or this lookup always misses.
            model = (ModelObj)cache.get(dependency.toString() + ":" + obj.getIdentityKey());
			cleanUp();
        	if (model == null) 
        	{	    	    
    			if (isDebug)
    				log.debug("Object not found in cache");
    	    	
        	}
        	else {
    	   		if (isDebug)
    	   			log.debug("Found " + obj.getIdentityKey()  + " (with dependency: " + dependency.toString() + ")");
    		}
            return model;
	    }
	    catch (Exception e){
			cleanUp();
	    	log.error("get exception" , e);
            return null;
	    }
    	catch (Throwable t) {
			cleanUp();
			log.error("get exception" , t);
            return null;
		}
    }

	/**
	 * Places the given object into the cache
	 * 
     * @param obj The object to put into the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
	public boolean put(ModelObj obj) {
		//Remove old version of the object before putting a newer version.
		remove(obj);		
		
		if (isDebug)
			log.debug("Attmpeting to cache " + obj.getClass().getSimpleName() + " for later");
		
		// remove(obj) above only logs its own failure. Its result is ignored, so the return value
		// here reflects only this write.
		try {
			cache.put(obj.getIdentityKey(), obj);
			cleanUp();
			return true;
		} catch (CacheException e){
			cleanUp();
			log.error("set exception" , e);
			return false;
		}
		catch (Throwable t) {
			cleanUp();
			log.error("set exception" , t);
			return false;
		}
	}

    /**
	 * Places the given object into the cache. This function supports two items of key information.  
	 * The "dependency" allows a specific ModelObj instance to be correlated with a related object.  
	 * When this dependency information is used, the dependent relationship may be invalidated 
	 * using {@link #removeAllWithDependency(Object)}. For example, you may choose to have different 
	 * cached representations of the same object depending on the requesting user.
	 * 
     * @param obj The object to put into the cache
     * @param dependency an additional element of "key information" about the object to put into the cache
	 * @return boolean An indicator as to whether the operation succeeded
	 */
	public boolean putWithDependency(ModelObj obj, Object dependency) {
		//Remove old version of the object before putting a newer version.
		removeWithDependency(obj, dependency);		
		
		if (isDebug)
			log.debug("Attmpeting to cache " + obj.getClass().getSimpleName() + " for later (with dependency: " + dependency.toString() + ")");
		
		// The return value reflects only this write. A failed removeWithDependency above is only
		// logged.
		try {
			cache.put(dependency.toString() + ":" + obj.getIdentityKey(), obj);
			cleanUp();
			return true;
		} catch (CacheException e){
			cleanUp();
			log.error("set exception" , e);
			return false;
		}
		catch (Throwable t) {
			cleanUp();
			log.error("set exception" , t);
			return false;
		}
	}

	/**
	 * Called on every exit path, success or failure, so any release step added here runs either
	 * way.
	 */
	private void cleanUp() {
    	//Nothing to do.
    }

    /**
	 * Called prior to destruction.  It enables the Cache to perform any 
	 * internal cleanup.
	 */
	public void dispose() {
        // No other state is held, so releasing the region is the whole teardown.
        cache.dispose();
	}
	


}
