/*
 * Reads and writes the per-vendor UI data rows of mmms_uidata, keyed by vpk and name and, in some
 * calls, a dependency. Each public method builds a parameterised SQL from VarcharParamSQL values
 * and hands it to one of two private helpers: select maps the result rows to UiDataObj, and change
 * returns the affected-row count. Database errors are logged and turned into null or -1 instead of
 * being thrown, so callers must check for those values.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.UiData;
import com.ibm.mmms.models.objects.UiDataObj;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.sql.ResultSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The UI data of vendors, kept in mmms_uidata
 */
public class Std_UiDataImpl implements UiData {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(Std_UiDataImpl.class);

	/**
	 * Only the first row is returned, and with no ORDER BY the database decides which row that is;
	 * null means either no match or a database error.
	 */
	public UiDataObj retrieve(String vpk, String name) {
		Vector<UiDataObj> v = select(new SQL("SELECT * FROM mmms_uidata WHERE vpk = ? AND name = ?", new VarcharParamSQL(vpk), new VarcharParamSQL(name)));
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	public UiDataObj retrieve(String vpk, String name, String dependency) {
		Vector<UiDataObj> v = select(new SQL("SELECT * FROM mmms_uidata WHERE vpk = ? AND name = ? AND dependency = ?",
				new VarcharParamSQL(vpk), new VarcharParamSQL(name), new VarcharParamSQL(dependency)));
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/**
	 * Null on a database error, and an empty Vector when the vendor has no row with that
	 * dependency.
	 */
	public Vector<UiDataObj> retrieveAllWithDependency(String vpk, String dependency) {
		return select(new SQL("SELECT * FROM mmms_uidata WHERE vpk = ? AND dependency = ?", new VarcharParamSQL(vpk), new VarcharParamSQL(dependency)));
	}

	/**
	 * The values are bound in column order, so data goes last although it is the third argument; a
	 * database error gives -1 and so false.
	 */
	public boolean add(String vpk, String name, String data, String dependency) {
		return change(new SQL("INSERT INTO mmms_uidata (vpk, name, dependency, data) VALUES (?,?,?,?)",
				new VarcharParamSQL(vpk), new VarcharParamSQL(name), new VarcharParamSQL(dependency), new VarcharParamSQL(data))) == 1;
	}

	/**
	 * Matches on vpk and name only, so the rows of that name under every dependency are
	 * overwritten; 0 when none match.
	 */
	public int update(String vpk, String name, String data) {
		return change(new SQL("UPDATE mmms_uidata SET data = ? WHERE vpk = ? AND name = ?",
				new VarcharParamSQL(data), new VarcharParamSQL(vpk), new VarcharParamSQL(name)));
	}

	public int update(String vpk, String name, String data, String dependency) {
		return change(new SQL("UPDATE mmms_uidata SET data = ? WHERE vpk = ? AND name = ? AND dependency = ?",
				new VarcharParamSQL(data), new VarcharParamSQL(vpk), new VarcharParamSQL(name), new VarcharParamSQL(dependency)));
	}

	/**
	 * Deletes the name under every dependency, since the dependency column is not part of the
	 * WHERE clause.
	 */
	public int remove(String vpk, String name) {
		return change(new SQL("DELETE FROM mmms_uidata WHERE vpk = ? AND name = ?", new VarcharParamSQL(vpk), new VarcharParamSQL(name)));
	}

	public int removeAllWithDependency(String vpk, String dependency) {
		return change(new SQL("DELETE FROM mmms_uidata WHERE vpk = ? AND dependency = ?", new VarcharParamSQL(vpk), new VarcharParamSQL(dependency)));
	}

	/**
	 * The rows the query finds; null on a database error
	 */
	private Vector<UiDataObj> select(SQL sql) {
		try {
			ResultSet rs = Database.query(sql, true);
			Vector<UiDataObj> v = new Vector<UiDataObj>();
			while (rs.next()) {
				// The constructor takes udid, vpk, name, dependency and data in that order; each
				// value is read by column name, so the table's column order does not matter.
				v.add(new UiDataObj(rs.getInt("udid"), rs.getString("vpk"), rs.getString("name"), rs.getString("dependency"), rs.getString("data")));
			}
			return v;
		} catch (Exception e) {
			log.error("Error reading UI data", e);
			return null;
		}
	}

	/**
	 * The number of rows changed; -1 on a database error
	 */
	private int change(SQL sql) {
		try {
			return Database.update(sql);
		} catch (Exception e) {
			log.error("Error changing UI data", e);
			return -1;
		}
	}
}
