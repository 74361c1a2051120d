package com.ibm.mmms.managers;

import com.ibm.mmms.cache.Cache;
import com.ibm.mmms.cache.CacheFactory;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.exception.ServiceException;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the implementation of CacheManager.
 */
public class CacheManager implements Manager {
	
	/**
	 * The copyright notice which must appear in the generated class file
	 * 
	 * @return The copyright notice
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}	
	
	
	/**
	 * Logger for the application
	 */
	private static final transient Log log = LogFactory.getLog(CacheManager.class);

	/**
	 * Whether debug logging is enabled
	 */
	private static transient boolean isDebug = log.isDebugEnabled();
		
	private Hashtable<String, Long> _offeringRecordIdCount = null;
	private static CacheManager instance = null;
	private Cache cache = null;
	
	public synchronized void startup(){}
	
	/**
	 * Returns an instance of CacheManager
	 * 
	 * @return an instance of CacheManager
	 */
	public synchronized static CacheManager getInstance() {
		
		// On failure the error is only logged and null is returned. instance stays null, so the
		// next call retries construction.
		if (instance == null)
		{
			try {
				instance = new CacheManager();
			} catch (InstantiationException e) {
				log.error("Failed to create an instance of CacheManager.", e);
			} catch (IllegalAccessException e) {
				log.error("Failed to create an instance of CacheManager.", e);
			} catch (ClassNotFoundException e) { 
				log.error("Failed to create an instance of CacheManager.", e);
			}
			catch(Exception e) {
				log.error("Failed to create an instance of CacheManager.", e);
			}				
		}
		
		return instance;
	}
	
	public synchronized Cache getCache() throws ServiceException {
		
		// This is checked on every call, so disabling caching later makes this throw even when a
		// cache was already built.
		if(!Config.cache) {
			throw new ServiceException("Caching is not enabled for MMMS");
		}
		
		if(cache == null) {
			// Lazily rebuilds a cache that was never loaded or was dropped by shutdown. Any load
			// error becomes NullCacheException.
			try {
				loadCache();
			} catch(Exception e) {
				throw new NullCacheException("Trying to execute on null cache");
			}
			if(cache == null) {
				throw new NullCacheException("Trying to execute on null cache");				
			}
		}
		
		return cache;		
	}
	
	public synchronized void clear() throws ServiceException
	{
		try
		{
			if(_offeringRecordIdCount != null) {
				_offeringRecordIdCount.clear();
			}
			if(cache != null) {
				cache.clear();
			}
		}
		catch (Exception e) {
			throw new ServiceException("Error clearing cache");
		}
		
	}
	
	/**
	 * Private constructor for the CacheManager
	 * 
	 * @throws ClassNotFoundException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	private CacheManager() throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		// Loading runs first: if it throws, the record-id table is never created and no instance
		// is stored.
		loadCache();
		_offeringRecordIdCount = new Hashtable<String, Long>();
	}
	
	private void loadCache() throws IllegalAccessException, InstantiationException, ClassNotFoundException {
		
		if (Config.cache) {
			String factoryImpl = "com.ibm.mmms.cache.jcs.JCSCacheFactory";
			// The mashuphub helper is looked up by name, and only the first public method named
			// isWAS is called, with no arguments. Any failure is logged and the JCS factory is
			// kept.
			if (!Config.env.equals("was") && Config.env.equals("mashuphub")) {
				try {
					String mhubConfigHelper = "com.ibm.mashuphub.helper.ConfigFileHelper";
					Class<?> hubObj = Class.forName(mhubConfigHelper);
					Method[] methods = hubObj.getMethods();
					for (Method m : methods) {
						if ("isWAS".equals(m.getName())) {
							boolean isWas = ((Boolean) m.invoke(hubObj,
									(Object[]) null));
							if (isWas) {
								factoryImpl = "com.ibm.mmms.cache.wscache.WSCacheFactory";
								// This changes the shared region name for every later loadCache
								// call.
								Config.memregion = "mmmsRegion";
							}
							break;
						}
					}
				} catch (Exception e) {
					log.error("Couldn't check mhub for cache type", e);
				}
			}
			cache = ((CacheFactory)Class.forName(factoryImpl).newInstance()).getCache(Config.memregion);
		}		
	}
	
	/**
	 * Retrieves the next record id for an offering
	 * 
	 * @return the next free record id, or -1 if none is stored
	 */
	public synchronized Long getNextRecordId(String sid) {
		Long count = -1L;
		
		// Hashtable rejects a null key, so sid must not be null here or in putNextRecordId.
		if (_offeringRecordIdCount.containsKey(sid))
			count = _offeringRecordIdCount.get(sid);
		
		return count;
	}
	
	/**
	 * Stores the next record id available for this offering in the offering
	 * count
	 * 
	 * @param sid
	 *            Unique Id of the offering
	 * @param id
	 *            Most recent count value to assign to the offeringRecordIdCount
	 *            variable
	 */
	public synchronized void putNextRecordId(String sid, long id) {
		_offeringRecordIdCount.put(sid,id);
	}
	
	/**
	 * Handles the shutdown duties for the cache and the record id counts.
	 */
	public synchronized static void shutdown() {
		if (isDebug)
			log.debug("MMMS Cache Manager Shutdown");
		
		// instance is kept after destroy. getCache can rebuild the cache, but the record-id table
		// stays null.
		if (instance != null)
			instance.destroy();
	}
	
	private synchronized void destroy() {
		try {
			// Close the cache
			if (cache != null) {
				// The cache is cleared before disposal. An exception here is logged and skips the
				// record-id cleanup.
				cache.clear();
				cache.dispose();
				cache = null;
			}

			// Clear the record id counts
			if (_offeringRecordIdCount != null) {
				_offeringRecordIdCount.clear();
				_offeringRecordIdCount = null;
			}
		} catch (Exception e) {
			log.error("Problem shutting down", e);
		}

	}
}
