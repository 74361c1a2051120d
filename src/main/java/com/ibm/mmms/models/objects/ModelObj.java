package com.ibm.mmms.models.objects;

/**
 * An object that can be kept in the cache under its identity key
 */
public interface ModelObj {
	String getIdentityKey();
}
