package com.ibm.mmms.models;

import java.util.Hashtable;

/**
 * A formula computed over the records of an offering
 */
public interface Formula {
	boolean exists();
	int getFormulaId();
	String getFormula();
	String getFormulaName();
	String getServiceId();
	Hashtable<String,String> value(String groupBy, String value);
	boolean remove();
}
