package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * An SQL parameter whose type is varchar of arbitrary length. The argument provided is
 * interned into the SQL.
 * @see LongParamSQL
 * @see IntParamSQL
 * @see DecimalParamSQL
 */
public class VarcharParamSQL implements Param {
	private String value;
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n" +
		"(C) Copyright Example Holdings 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
	}
	
	/** 
	 * Generate an SQL parameter corresponding to a varchar type column.
	 * @param s The string value of the parameter.
	 */
	public VarcharParamSQL(String s) {
		this.value = s;
	}
	
	@Override
	public void prepare(PreparedStatement ps, int index) {
		try {
			// Any driver failure is printed and swallowed, so prepare never throws and the caller
			// is not told this slot was left unbound.
			ps.setString(index, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String text() {
		// Wraps the value in single quotes for the interned text: abc gives 'abc', and null gives
		// 'null'.
		return "'" + value + "'";
	}
	
	@Override
	public String toString() {
		// Returns the raw value without quotes, which may be null.
		return value;
	}

}
