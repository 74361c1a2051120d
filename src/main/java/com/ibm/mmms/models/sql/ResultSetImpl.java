/*
 * Copies an entire JDBC result, column metadata and every row as plain objects, into memory when
 * constructed, so reads go on after the source is closed. The constructor fills the labels, names,
 * meta and rows fields, and after that only the cursor changes: next advances it, and value reads
 * the cell under it for the getString, getInt, getLong and getDouble getters. The numeric getters
 * go through number, which converts whatever object the driver returned. Movement is forward only
 * and the data is read-only; every other ResultSet method throws SQLFeatureNotSupportedException.
 */
package com.ibm.mmms.models.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * A result set copied into memory, so that it stays readable once its statement is closed.
 * Columns are looked up by label first, then by name, without regard to case.
 */
public class ResultSetImpl implements ResultSet {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n" +
		"(C) Copyright Example Holdings 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
	}

	/**
	 * Column labels as reported by the source metadata, at index column minus one; its length is
	 * the column count that value checks indexes against.
	 */
	private String[] labels;
	/**
	 * Column names at the same indexes as labels; findColumn searches them only after every label
	 * has missed.
	 */
	private String[] names;
	/**
	 * Handed out by getMetaData; it holds only the column count, labels, names and SQL types
	 * copied in the constructor, not the source's other metadata.
	 */
	private RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
	/**
	 * One Object array per source row, in source order, each as long as the column count.
	 */
	private Vector<Object[]> rows = new Vector<Object[]>();
	/**
	 * Index into rows of the current row: -1 before the first next, rows.size() once next has run
	 * past the end; only values in between name a readable row.
	 */
	private int cursor = -1;

	/**
	 * Copies the columns and all the rows of src, then closes it
	 */
	public ResultSetImpl(ResultSet src) throws SQLException {
		// Metadata is read before any row is fetched, and n sizes every array built below.
		ResultSetMetaData md = src.getMetaData();
		int n = md.getColumnCount();
		labels = new String[n];
		names = new String[n];
		// RowSetMetaDataImpl.setColumnCount rejects a count below one with an SQLException, so it
		// is skipped for a result without columns; the label, name and type setters check their
		// index against this count, which is why it is set before them.
		if (n > 0) meta.setColumnCount(n);
		for (int i = 1; i <= n; i++) {
			// Label and name are kept apart: for SELECT cid AS id a driver may report id as the
			// label and cid as the name, and findColumn then accepts either.
			labels[i-1] = md.getColumnLabel(i);
			names[i-1] = md.getColumnName(i);
			meta.setColumnLabel(i, labels[i-1]);
			meta.setColumnName(i, names[i-1]);
			meta.setColumnType(i, md.getColumnType(i));
		}
		// Every row is read eagerly with getObject, so cells keep the Java types the driver chose,
		// such as Integer, Long, BigDecimal or String, and memory grows with the row count; a
		// failure partway through propagates as the source's SQLException.
		while (src.next()) {
			Object[] row = new Object[n];
			for (int i = 1; i <= n; i++) row[i-1] = src.getObject(i);
			rows.add(row);
		}
		// Every later read uses only the copied arrays and rows, so the source is no longer
		// needed; an exception thrown earlier in the constructor propagates before this close
		// runs.
		src.close();
	}

	/**
	 * SQLFeatureNotSupportedException is a subclass of SQLException, so each stub's throws clause
	 * covers it, and a caller can catch it to tell an unsupported call from a data error.
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by an in-memory result set");
	}

	/**
	 * Shared check for every getter: it rejects reads before the first next, after next has
	 * returned false, and column indexes outside 1 to the column count. With 3 columns, index 0 or
	 * 4 throws, and 1 to 3 map to slots 0 to 2.
	 */
	private Object value(int column) throws SQLException {
		if (cursor < 0 || cursor >= rows.size()) throw new SQLException("No current row");
		if (column < 1 || column > labels.length) throw new SQLException("Invalid column index: " + column);
		return rows.get(cursor)[column-1];
	}

	private Number number(int column) throws SQLException {
		Object o = value(column);
		// A SQL NULL becomes 0, so getInt, getLong and getDouble return 0 for it; with wasNull
		// unsupported, a caller cannot tell that apart from a stored zero.
		if (o == null) return Integer.valueOf(0);
		if (o instanceof Number) return (Number) o;
		// Booleans map to 1 for true and 0 for false.
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		// Anything else, typically a String, is parsed after trimming: " 42 " gives 42, and "2.5"
		// gives 2.5, which getInt then truncates to 2; text such as "abc" becomes an SQLException
		// naming the value.
		try {
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException("Not a number: " + o);
		}
	}

	public int findColumn(String label) throws SQLException {
		String l = label.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < labels.length; i++)
			if (labels[i] != null && labels[i].toLowerCase(Locale.ENGLISH).equals(l)) return i+1;
		// A label match wins even over an earlier column whose name is the same text, and among
		// duplicates the lowest index wins.
		for (int i = 0; i < names.length; i++)
			if (names[i] != null && names[i].toLowerCase(Locale.ENGLISH).equals(l)) return i+1;
		// A miss in both arrays throws rather than returning 0 or -1.
		throw new SQLException("Unknown column: " + label);
	}

	public boolean next() {
		// The cursor stops at rows.size(), so calls past the end keep returning false without
		// moving further: with two rows, successive calls return true, true, false, false.
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}
	/**
	 * There is nothing to release, since the source was closed in the constructor, and the rows
	 * stay readable after this call.
	 */
	public void close() { }
	/**
	 * Returns the same RowSetMetaDataImpl every time, so a change one caller makes to it is seen
	 * by later callers.
	 */
	public ResultSetMetaData getMetaData() { return meta; }

	/**
	 * Unlike the numeric getters, a NULL cell gives null here.
	 */
	public String getString(int c) throws SQLException {
		Object o = value(c);
		// toPlainString avoids exponent notation: a BigDecimal that toString renders as 1E+3 comes
		// back as 1000.
		if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
		return o == null ? null : o.toString();
	}
	/**
	 * Narrowing follows Number: getInt on a Long above the int range keeps only its low 32 bits,
	 * and getInt or getLong on a Double or BigDecimal drops the fraction.
	 */
	public int getInt(int c) throws SQLException { return number(c).intValue(); }
	public long getLong(int c) throws SQLException { return number(c).longValue(); }
	public double getDouble(int c) throws SQLException { return number(c).doubleValue(); }

	/**
	 * The label getters resolve the column with findColumn on every call, scanning both arrays
	 * each time, then delegate to the index versions.
	 */
	public String getString(String l) throws SQLException { return getString(findColumn(l)); }
	public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
	public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
	public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }

	/**
	 * Every scrolling or positioning call throws, so the rows can be walked only once, forward
	 * from the first.
	 */
	public boolean previous() throws SQLException { throw unsupported(); }
	public boolean absolute(int a0) throws SQLException { throw unsupported(); }
	public boolean relative(int a0) throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	/**
	 * The row number, position tests and isClosed throw rather than answering from the cursor.
	 */
	public int getRow() throws SQLException { throw unsupported(); }
	public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
	public boolean isAfterLast() throws SQLException { throw unsupported(); }
	public boolean isFirst() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public boolean isClosed() throws SQLException { throw unsupported(); }
	/**
	 * wasNull throws, so a caller can detect a NULL only through getString, which returns null for
	 * it, while the numeric getters return 0.
	 */
	public boolean wasNull() throws SQLException { throw unsupported(); }
	/**
	 * No statement is stored, and type, concurrency, fetch settings and warnings are not kept
	 * either.
	 */
	public Statement getStatement() throws SQLException { throw unsupported(); }
	public int getType() throws SQLException { throw unsupported(); }
	public int getConcurrency() throws SQLException { throw unsupported(); }
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	public void setFetchDirection(int a0) throws SQLException { throw unsupported(); }
	public int getFetchSize() throws SQLException { throw unsupported(); }
	public void setFetchSize(int a0) throws SQLException { throw unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	public void clearWarnings() throws SQLException { throw unsupported(); }
	/**
	 * Unwrapping is not offered, and isWrapperFor throws instead of returning false.
	 */
	public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
	public boolean isWrapperFor(Class<?> a0) throws SQLException { throw unsupported(); }
	/**
	 * getObject throws even though the rows hold objects, so cells can be reached only through the
	 * string and numeric getters.
	 */
	public Object getObject(int a0) throws SQLException { throw unsupported(); }
	public Object getObject(String a0) throws SQLException { throw unsupported(); }
	/**
	 * Boolean, byte, short, float, BigDecimal, date, time and timestamp getters throw, by index
	 * and by label.
	 */
	public boolean getBoolean(int a0) throws SQLException { throw unsupported(); }
	public boolean getBoolean(String a0) throws SQLException { throw unsupported(); }
	public byte getByte(int a0) throws SQLException { throw unsupported(); }
	public byte getByte(String a0) throws SQLException { throw unsupported(); }
	public short getShort(int a0) throws SQLException { throw unsupported(); }
	public short getShort(String a0) throws SQLException { throw unsupported(); }
	public float getFloat(int a0) throws SQLException { throw unsupported(); }
	public float getFloat(String a0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int a0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String a0) throws SQLException { throw unsupported(); }
	public Date getDate(int a0) throws SQLException { throw unsupported(); }
	public Date getDate(String a0) throws SQLException { throw unsupported(); }
	public Time getTime(int a0) throws SQLException { throw unsupported(); }
	public Time getTime(String a0) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a0) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
	/**
	 * Byte arrays and stream readers are not available, by index or by label.
	 */
	public byte[] getBytes(int a0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int a0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int a0) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int a0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String a0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String a0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String a0) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String a0) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int a0) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String a0) throws SQLException { throw unsupported(); }
	/**
	 * Row state queries throw, and no method changes a row after the copy.
	 */
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	/**
	 * Every update method throws, by index or by label, so the copied rows are read-only.
	 */
	public void updateNull(int a0) throws SQLException { throw unsupported(); }
	public void updateBoolean(int a0, boolean a1) throws SQLException { throw unsupported(); }
	public void updateByte(int a0, byte a1) throws SQLException { throw unsupported(); }
	public void updateShort(int a0, short a1) throws SQLException { throw unsupported(); }
	public void updateInt(int a0, int a1) throws SQLException { throw unsupported(); }
	public void updateLong(int a0, long a1) throws SQLException { throw unsupported(); }
	public void updateFloat(int a0, float a1) throws SQLException { throw unsupported(); }
	public void updateDouble(int a0, double a1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	public void updateString(int a0, String a1) throws SQLException { throw unsupported(); }
	public void updateBytes(int a0, byte[] a1) throws SQLException { throw unsupported(); }
	public void updateDate(int a0, Date a1) throws SQLException { throw unsupported(); }
	public void updateTime(int a0, Time a1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int a0, Timestamp a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	public void updateObject(int a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	public void updateObject(int a0, Object a1) throws SQLException { throw unsupported(); }
	public void updateNull(String a0) throws SQLException { throw unsupported(); }
	public void updateBoolean(String a0, boolean a1) throws SQLException { throw unsupported(); }
	public void updateByte(String a0, byte a1) throws SQLException { throw unsupported(); }
	public void updateShort(String a0, short a1) throws SQLException { throw unsupported(); }
	public void updateInt(String a0, int a1) throws SQLException { throw unsupported(); }
	public void updateLong(String a0, long a1) throws SQLException { throw unsupported(); }
	public void updateFloat(String a0, float a1) throws SQLException { throw unsupported(); }
	public void updateDouble(String a0, double a1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { throw unsupported(); }
	public void updateString(String a0, String a1) throws SQLException { throw unsupported(); }
	public void updateBytes(String a0, byte[] a1) throws SQLException { throw unsupported(); }
	public void updateDate(String a0, Date a1) throws SQLException { throw unsupported(); }
	public void updateTime(String a0, Time a1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String a0, Timestamp a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { throw unsupported(); }
	public void updateObject(String a0, Object a1, int a2) throws SQLException { throw unsupported(); }
	public void updateObject(String a0, Object a1) throws SQLException { throw unsupported(); }
	/**
	 * Inserting, updating, deleting, refreshing and moving to or from the insert row all throw as
	 * well.
	 */
	public void insertRow() throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	/**
	 * getObject with a type map, and Ref, Blob, Clob and Array reads, throw like the plain
	 * getObject.
	 */
	public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
	public Ref getRef(int a0) throws SQLException { throw unsupported(); }
	public Blob getBlob(int a0) throws SQLException { throw unsupported(); }
	public Clob getClob(int a0) throws SQLException { throw unsupported(); }
	public Array getArray(int a0) throws SQLException { throw unsupported(); }
	public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { throw unsupported(); }
	public Ref getRef(String a0) throws SQLException { throw unsupported(); }
	public Blob getBlob(String a0) throws SQLException { throw unsupported(); }
	public Clob getClob(String a0) throws SQLException { throw unsupported(); }
	public Array getArray(String a0) throws SQLException { throw unsupported(); }
	/**
	 * Calendar-adjusted date, time and timestamp reads throw.
	 */
	public Date getDate(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Date getDate(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Time getTime(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Time getTime(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	/**
	 * URL reads throw, by index and by label.
	 */
	public URL getURL(int a0) throws SQLException { throw unsupported(); }
	public URL getURL(String a0) throws SQLException { throw unsupported(); }
	public void updateRef(int a0, Ref a1) throws SQLException { throw unsupported(); }
	public void updateRef(String a0, Ref a1) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, Blob a1) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, Blob a1) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Clob a1) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Clob a1) throws SQLException { throw unsupported(); }
	public void updateArray(int a0, Array a1) throws SQLException { throw unsupported(); }
	public void updateArray(String a0, Array a1) throws SQLException { throw unsupported(); }
	/**
	 * RowId reads and writes throw.
	 */
	public RowId getRowId(int a0) throws SQLException { throw unsupported(); }
	public RowId getRowId(String a0) throws SQLException { throw unsupported(); }
	public void updateRowId(int a0, RowId a1) throws SQLException { throw unsupported(); }
	public void updateRowId(String a0, RowId a1) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
	/**
	 * National-character getters and updaters throw, by index and by label.
	 */
	public void updateNString(int a0, String a1) throws SQLException { throw unsupported(); }
	public void updateNString(String a0, String a1) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, NClob a1) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, NClob a1) throws SQLException { throw unsupported(); }
	public NClob getNClob(int a0) throws SQLException { throw unsupported(); }
	public NClob getNClob(String a0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int a0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String a0) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int a0, SQLXML a1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String a0, SQLXML a1) throws SQLException { throw unsupported(); }
	public String getNString(int a0) throws SQLException { throw unsupported(); }
	public String getNString(String a0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int a0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String a0) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	/**
	 * The stream and large-object update overloads, with a long length or without one, throw like
	 * the int-length ones above.
	 */
	public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, Reader a1, long a2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateBlob(int a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateBlob(String a0, InputStream a1) throws SQLException { throw unsupported(); }
	public void updateClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNClob(int a0, Reader a1) throws SQLException { throw unsupported(); }
	public void updateNClob(String a0, Reader a1) throws SQLException { throw unsupported(); }
	/**
	 * Typed getObject throws too; read the value with getString or a numeric getter and convert
	 * it.
	 */
	public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
	public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
}
