/*
 * Stand-in for WebSphere's dynamic cache service switch (not served by any registry): the
 * in-memory DistributedObjectCache stand-in is always available.
 */
package com.ibm.websphere.cache;

public class DynamicCacheAccessor {
	public static boolean isCachingEnabled() {
		return true;
	}
}
