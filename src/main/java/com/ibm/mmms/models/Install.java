package com.ibm.mmms.models;

/**
 * Creates and updates the database tables
 */
public interface Install {
	boolean init(String username, String password, String keygen);
	boolean update();
}
