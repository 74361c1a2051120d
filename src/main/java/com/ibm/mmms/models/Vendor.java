/*
 * Declares a vendor's account operations: two setters, a key and a permission level, listings of
 * its Service, Consumer and Group objects, a password update, deletion and two boolean
 * authentication checks.
 */
package com.ibm.mmms.models;

import java.util.Vector;

/**
 * A vendor: the owner of offerings, consumers and groups
 */
public interface Vendor {
	boolean exists();
	void setEmail(String email);
	void setPass(String pass);
	String getKey();
	int getPermission();
	Vector<Service> getServices(boolean withCDRInfo);
	Vector<Consumer> getConsumers();
	Vector<Group> getGroups();
	boolean updatePassword(String newpw);
	void delete();
	boolean authenticatePassword(String pass);
	boolean authenticateVendorKey(String vpk);
}
