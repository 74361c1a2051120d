/*
 * Defines a named, typed store of model objects that can be read, written and removed one at a
 * time, or grouped under a dependency object and purged by it.
 */
package com.ibm.mmms.cache;

import com.ibm.mmms.models.objects.ModelObj;

/**
 * A cache of model objects, keyed by their identity
 */
public interface Cache {
	String getCacheName();
	String getCacheType();
	boolean clear();
	void dispose();
	ModelObj get(ModelObj obj);
	ModelObj getWithDependency(ModelObj obj, Object dependency);
	boolean put(ModelObj obj);
	boolean putWithDependency(ModelObj obj, Object dependency);
	boolean remove(ModelObj obj);
	boolean removeAllWithDependency(Object dependency);
}
