package com.ibm.mmms.models.sql;

import java.sql.PreparedStatement;

/**
 * A parameter of an SQL statement
 */
public interface Param {
	/** Binds the value at the 1-based index */
	void prepare(PreparedStatement ps, int index);
	/** The value as a literal in the SQL text */
	String text();
}
