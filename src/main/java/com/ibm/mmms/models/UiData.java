package com.ibm.mmms.models;

import com.ibm.mmms.models.objects.UiDataObj;

import java.util.Vector;

/**
 * Named pieces of UI data that a vendor stores, optionally under a dependency
 */
public interface UiData {
	UiDataObj retrieve(String vpk, String name);
	UiDataObj retrieve(String vpk, String name, String dependency);
	Vector<UiDataObj> retrieveAllWithDependency(String vpk, String dependency);
	boolean add(String vpk, String name, String data, String dependency);
	int update(String vpk, String name, String data);
	int update(String vpk, String name, String data, String dependency);
	int remove(String vpk, String name);
	int removeAllWithDependency(String vpk, String dependency);
}
