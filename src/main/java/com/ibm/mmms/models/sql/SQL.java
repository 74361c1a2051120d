package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;
import java.util.regex.Matcher;

/**
 * 	Definition of a managed SQL statement.
 */
public class SQL {
	private String sql;
	private Param[] params;

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n" +
		"(C) Copyright Example Holdings 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
	}
	
	/**
	 * Build an SQL using standard PreparedStatement notation.
	 * @param sql The SQL statement.
	 * @param params The parameters to use when preparing the SQL.
	 */
	public SQL(String sql, Param... params) {
		this.sql = sql;
		this.params = params;
	}
	
	/**
	 * Add the query qualifier 'FETCH FIRST x ROWS ONLY' to a DB2 query
	 * @param limit - Integer value of the limit.
	 */
	public void setMaxRowsForDB2(int limit) {
		// Appends to the current text, so a second call adds the clause again; with limit 10 the
		// text ends in " FETCH FIRST 10 ROWS ONLY".
		this.sql = this.sql + " FETCH FIRST " + limit + " ROWS ONLY";
	}
	
	/**
	 * Prepare a PreparedStatement using the provided values.
	 * @param ps PreparedStatement to prepare.
	 */
	public void prepare(PreparedStatement ps) {
		// Params bind in array order to the placeholders, and JDBC indexes start at 1, hence i+1.
		int size = params.length;
		for (int i = 0; i < size; i++) {
			Param p = params[i];
			p.prepare(ps,i+1);
		}
	}
	
	/**
	 * Returns the text of the SQL in PreparedStatement notation as "SELECT * FROM x WHERE y = ?"
	 * @return SQL statement in PreparedStatement notation.
	 */
	public String text() {
		return this.sql;
	}
	
	/**
	 * Returns the SQL with the parameters interned into the sql text.
	 * @return SQL statement.
	 */
	public String toStringAndIntern() {
		int size = params.length;
		String ret = this.sql;
		// Each pass fills the leftmost remaining '?', so "a = ? AND b = ?" with "x" and 3 gives "a
		// = 'x' AND b = 3"; a param with no '?' left changes nothing.
		for (int i = 0; i < size; i++) {
			Param p = params[i];
		// quoteReplacement keeps '$' and '\' in a value from being read as group references.
		ret = ret.replaceFirst("\\?",Matcher.quoteReplacement(p.text()));
		}
		return ret;
	}
	
	@Override
	public String toString() {
		String ret = "Statement: " + this.sql + "\nParams: [";
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				ret += ", ";
			ret += params[i].toString();
		}
		return ret + "]";
	}
}
