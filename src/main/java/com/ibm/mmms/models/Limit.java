package com.ibm.mmms.models;

/**
 * A limit of a consumer or a group on an offering
 */
public interface Limit {
	boolean exists();
	void setKey(String key);
	void setValue(String value);
	String getKey();
	String getValue();
	String getType();
	long getUsed();
	boolean hasAccess();
	boolean remove();
	String getServiceId();
	String getId();
	String getLimitType();
}
