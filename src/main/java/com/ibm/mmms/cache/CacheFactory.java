package com.ibm.mmms.cache;

/**
 * Builds the cache of one kind
 */
public interface CacheFactory {
	Cache getCache(String name);
	String getName();
}
