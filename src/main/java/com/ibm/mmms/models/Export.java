package com.ibm.mmms.models;

import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Vector;

/**
 * An export of an offering's records, kept in the cache and extended with newer records
 */
public interface Export {
	boolean exists();
	long getLastRecordID();
	void setLastRecordID(long id);
	boolean appendData(Object dataRows, String combine, String count);
	void setText(String data);
	String getTextString();
	void addToCache();
	Vector<String> getValues();
	Vector<CDRElementObj> getElements();
}
