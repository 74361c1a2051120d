package com.ibm.mmms.managers;

/**
 * A manager of a shared application resource
 */
public interface Manager {
	void startup();
}
