package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Vector;

/**
 * The text of an export, kept in the cache with the last record it holds
 *    
 */
public class ExportObj implements ModelObj, Serializable {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	public String _sid;
	public String _fileData = "";
	public boolean _isASC = true;
	public Vector<String> _values = new Vector<String>();
	public Vector<CDRElementObj> _elements = new Vector<CDRElementObj>();
	private String _name;
	private long _recordId = 0;

	public void setName(String name) {
		_name = name;
	}

	public void setSID(String sid) {
		_sid = sid;
	}

	public void setIsASC(boolean asc) {
		_isASC = asc;
	}

	public long getRecordID() {
		return _recordId;
	}

	public void setRecordID(long id) {
		_recordId = id;
	}

	public String getIdentityKey() {
		return "export_" + _name;
	}
}
