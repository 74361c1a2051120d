package com.ibm.mmms.plugins.loaders;

/**
 * A plug-in that loads entries from another source and returns them as registration XML
 */
public interface Loader {
	String execute();
}
