package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * A piece of UI data a vendor stored: a row of mmms_uidata
 *    
 */
public class UiDataObj implements ModelObj, Serializable {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private int _udid;
	private String _vpk;
	private String _name;
	private String _dependency;
	private String _data;
	
	public UiDataObj(int udid, String vpk, String name, String dependency, String data) {
		_udid = udid;
		_vpk = vpk;
		_name = name;
		_dependency = dependency;
		_data = data;
	}

	public String getData() {
		return _data;
	}

	public String getIdentityKey() {
		return "uidata_vpk_" + _vpk + "_name_" + _name;
	}
}
