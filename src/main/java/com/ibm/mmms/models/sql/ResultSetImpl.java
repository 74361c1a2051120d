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

	private String[] labels;
	private String[] names;
	private RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
	private Vector<Object[]> rows = new Vector<Object[]>();
	private int cursor = -1;
	private boolean lastNull = false;
	private boolean closed = false;

	/**
	 * Copies the columns and all the rows of src, then closes it
	 */
	public ResultSetImpl(ResultSet src) throws SQLException {
		ResultSetMetaData md = src.getMetaData();
		int n = md.getColumnCount();
		labels = new String[n];
		names = new String[n];
		if (n > 0) meta.setColumnCount(n);
		for (int i = 1; i <= n; i++) {
			labels[i-1] = md.getColumnLabel(i);
			names[i-1] = md.getColumnName(i);
			meta.setColumnLabel(i, labels[i-1]);
			meta.setColumnName(i, names[i-1]);
			meta.setColumnType(i, md.getColumnType(i));
		}
		while (src.next()) {
			Object[] row = new Object[n];
			for (int i = 1; i <= n; i++) row[i-1] = src.getObject(i);
			rows.add(row);
		}
		src.close();
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by an in-memory result set");
	}

	private Object value(int column) throws SQLException {
		if (cursor < 0 || cursor >= rows.size()) throw new SQLException("No current row");
		if (column < 1 || column > labels.length) throw new SQLException("Invalid column index: " + column);
		Object o = rows.get(cursor)[column-1];
		lastNull = (o == null);
		return o;
	}

	private Number number(int column) throws SQLException {
		Object o = value(column);
		if (o == null) return Integer.valueOf(0);
		if (o instanceof Number) return (Number) o;
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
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
		for (int i = 0; i < names.length; i++)
			if (names[i] != null && names[i].toLowerCase(Locale.ENGLISH).equals(l)) return i+1;
		throw new SQLException("Unknown column: " + label);
	}

	public boolean next() {
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}
	public boolean previous() {
		if (cursor >= 0) cursor--;
		return cursor >= 0;
	}
	public boolean absolute(int row) {
		cursor = row > 0 ? row - 1 : rows.size() + row;
		return cursor >= 0 && cursor < rows.size();
	}
	public boolean relative(int n) { return absolute(cursor + 1 + n); }
	public void beforeFirst() { cursor = -1; }
	public void afterLast() { cursor = rows.size(); }
	public boolean first() { return absolute(1); }
	public boolean last() { return absolute(-1); }
	public int getRow() { return cursor >= 0 && cursor < rows.size() ? cursor + 1 : 0; }
	public boolean isBeforeFirst() { return cursor < 0 && rows.size() > 0; }
	public boolean isAfterLast() { return cursor >= rows.size() && rows.size() > 0; }
	public boolean isFirst() { return cursor == 0 && rows.size() > 0; }
	public boolean isLast() { return cursor == rows.size() - 1 && rows.size() > 0; }
	public void close() { closed = true; }
	public boolean isClosed() { return closed; }
	public boolean wasNull() { return lastNull; }
	public ResultSetMetaData getMetaData() { return meta; }
	public Statement getStatement() { return null; }
	public int getType() { return TYPE_SCROLL_INSENSITIVE; }
	public int getConcurrency() { return CONCUR_READ_ONLY; }
	public int getFetchDirection() { return FETCH_FORWARD; }
	public void setFetchDirection(int d) { }
	public int getFetchSize() { return 0; }
	public void setFetchSize(int s) { }
	public SQLWarning getWarnings() { return null; }
	public void clearWarnings() { }
	public <T> T unwrap(Class<T> c) throws SQLException {
		if (c.isInstance(this)) return c.cast(this);
		throw unsupported();
	}
	public boolean isWrapperFor(Class<?> c) { return c.isInstance(this); }

	public Object getObject(int c) throws SQLException { return value(c); }
	public String getString(int c) throws SQLException {
		Object o = value(c);
		if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
		return o == null ? null : o.toString();
	}
	public boolean getBoolean(int c) throws SQLException {
		Object o = value(c);
		if (o instanceof Boolean) return (Boolean) o;
		if (o instanceof Number) return ((Number) o).intValue() != 0;
		return o != null && ("true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString()));
	}
	public byte getByte(int c) throws SQLException { return number(c).byteValue(); }
	public short getShort(int c) throws SQLException { return number(c).shortValue(); }
	public int getInt(int c) throws SQLException { return number(c).intValue(); }
	public long getLong(int c) throws SQLException { return number(c).longValue(); }
	public float getFloat(int c) throws SQLException { return number(c).floatValue(); }
	public double getDouble(int c) throws SQLException { return number(c).doubleValue(); }
	public BigDecimal getBigDecimal(int c) throws SQLException {
		Object o = value(c);
		return o == null ? null : new BigDecimal(number(c).toString());
	}
	public Date getDate(int c) throws SQLException {
		Object o = value(c);
		if (o == null || o instanceof Date) return (Date) o;
		if (o instanceof java.util.Date) return new Date(((java.util.Date) o).getTime());
		return Date.valueOf(o.toString());
	}
	public Time getTime(int c) throws SQLException {
		Object o = value(c);
		if (o == null || o instanceof Time) return (Time) o;
		if (o instanceof java.util.Date) return new Time(((java.util.Date) o).getTime());
		return Time.valueOf(o.toString());
	}
	public Timestamp getTimestamp(int c) throws SQLException {
		Object o = value(c);
		if (o == null || o instanceof Timestamp) return (Timestamp) o;
		if (o instanceof java.util.Date) return new Timestamp(((java.util.Date) o).getTime());
		return Timestamp.valueOf(o.toString());
	}

	public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
	public String getString(String l) throws SQLException { return getString(findColumn(l)); }
	public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
	public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
	public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
	public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
	public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
	public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
	public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
	public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
	public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
	public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
	public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }

	public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw unsupported(); }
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
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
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
	public void insertRow() throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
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
	public Date getDate(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Date getDate(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Time getTime(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Time getTime(String a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { throw unsupported(); }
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
	public RowId getRowId(int a0) throws SQLException { throw unsupported(); }
	public RowId getRowId(String a0) throws SQLException { throw unsupported(); }
	public void updateRowId(int a0, RowId a1) throws SQLException { throw unsupported(); }
	public void updateRowId(String a0, RowId a1) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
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
	public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw unsupported(); }
	public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw unsupported(); }
}
