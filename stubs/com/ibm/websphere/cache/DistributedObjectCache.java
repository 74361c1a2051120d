/*
 * Stand-in for WebSphere's distributed object cache (not served by any registry): an in-memory
 * map in this JVM whose entries can carry dependency ids; invalidating an id removes the entries
 * that carry it, and invalidating a key removes that entry.
 */
package com.ibm.websphere.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DistributedObjectCache {
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private final Map<Object, Set<Object>> dependencies = new HashMap<Object, Set<Object>>();

	public int getMapType() {
		return 1;
	}

	public void setDRSBootstrap(boolean b) {
	}

	public synchronized void clear() {
		values.clear();
		dependencies.clear();
	}

	public synchronized Object get(Object key) {
		return values.get(key);
	}

	public synchronized Object put(Object key, Object value, int priority, int timeToLive, int sharingPolicy, Object[] dependencyIds) {
		Set<Object> deps = new HashSet<Object>();
		if (dependencyIds != null) {
			for (Object d : dependencyIds) deps.add(d);
		}
		dependencies.put(key, deps);
		return values.put(key, value);
	}

	public synchronized Object remove(Object key) {
		dependencies.remove(key);
		return values.remove(key);
	}

	public synchronized void invalidate(Object id) {
		remove(id);
		Iterator<Map.Entry<Object, Set<Object>>> it = dependencies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Set<Object>> e = it.next();
			if (e.getValue().contains(id)) {
				values.remove(e.getKey());
				it.remove();
			}
		}
	}
}
