package com.ibm.mmms.view.builders;

import com.ibm.mmms.models.objects.CDRElementObj;

import java.util.Vector;

/**
 * Builds a view of rows of data, one value of each element at a time
 */
public interface Builder {
	void prepareRow();
	void endRow();
	void resetRowAdder();
	void setHeaders(Vector<CDRElementObj> elements);
	void writeRowValue(CDRElementObj e);
	String getPrepared();
}
