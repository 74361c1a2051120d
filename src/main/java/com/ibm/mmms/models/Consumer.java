/*
 * A consumer record that can be loaded or created, placed in a group, checked against a vendor and
 * an offering, given limits, and removed.
 */
package com.ibm.mmms.models;

import java.util.Vector;

/**
 * A consumer of a vendor's offerings
 */
public interface Consumer {
	boolean isNew();
	boolean exists();
	String getConsumerId();
	String getName();
	String getEmail();
	int getGroupId();
	boolean setGroupId(int groupid);
	boolean vendorAccess(Vendor v);
	Limit authenticateToService(String sid);
	Vector<Limit> getLimits();
	boolean addLimit(String sid, String limitType, String limitValue);
	boolean remove();
	boolean removeServiceAccess();
	boolean removeGroupAccess();
}
