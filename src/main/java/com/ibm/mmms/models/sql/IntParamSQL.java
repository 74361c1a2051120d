package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * An SQL parameter whose type is integer.
 * @see VarcharParamSQL
 */
public class IntParamSQL implements Param {
	private int value;
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n" +
		"(C) Copyright Example Holdings 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
	}
	
	/** 
	 * Generate an SQL parameter corresponding to an integer type column.
	 * @param v - The value of the parameter in integer form.
	 */
	public IntParamSQL(int v) {
		this.value = v;
	}
	
	@Override
	public void prepare(PreparedStatement ps, int index) {
		// Any driver failure is printed and swallowed, so prepare never throws and the caller is
		// not told this slot was left unbound.
		try {
			ps.setInt(index, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String text() {
		// This is what SQL.toStringAndIntern puts in place of a '?', unquoted; 42 gives 42.
		return String.valueOf(value);
	}
	
	@Override
	public String toString() {
		return "" + value;
	}

}
