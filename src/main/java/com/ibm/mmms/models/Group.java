/*
 * A group record checked against a vendor, holding per-offering limits, that can drop one
 * offering's access or be removed.
 */
package com.ibm.mmms.models;

import java.util.Vector;

/**
 * A group of consumers that shares limits
 */
public interface Group {
	boolean isNew();
	boolean exists();
	int getId();
	String getName();
	String getDescription();
	boolean vendorAccess(Vendor v);
	Vector<Limit> getLimits();
	boolean addLimit(String sid, String limitType, String limitValue);
	boolean removeServiceAccess(String sid);
	boolean remove();
}
