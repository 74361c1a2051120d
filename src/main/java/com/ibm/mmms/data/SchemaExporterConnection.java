/*
 * Lets install code run unchanged against a script file. createStatement and prepareStatement
 * return dynamic proxies whose execute calls end in record, which appends each statement to the
 * file opened by the constructor. Prepared statements keep bound values as SQL literals and put
 * them in place of the ? markers, and queries return an empty result set. Connection methods that
 * are not mimicked throw SQLFeatureNotSupportedException. The script is complete only after close.
 */
package com.ibm.mmms.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * A connection that runs nothing: it writes every statement the install runs, with its values
 * filled in, to META-INF/config/mmms_schema_[dbtype].sql under the config path, as a script.
 * Queries find no rows, and DROP statements fail, so that the script is the one of a new database.
 */
public class SchemaExporterConnection implements Connection {
	static final String copyright(){
		return "\n\nLicensed Materials - Property of IBM"
				+"\nPackage: com.ibm.mmms"
				+"\n(C) Copyright IBM Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
				+"\n\n";
	}
	/**
	 * Opened by the constructor and closed only by close. Record flushes after every statement, so
	 * a run that stops early still leaves the statements written so far.
	 */
	private Writer out;
	private String file;
	/**
	 * Makes a second close do nothing, so the writer is closed and the path printed only once.
	 */
	private boolean closed = false;

	public SchemaExporterConnection() throws IOException {
		// FileOutputStream creates or truncates the file, so each new exporter starts the script
		// afresh. Config._path and Config.dbtype must be set first; a null dbtype yields
		// mmms_schema_null.sql.
		file = Config._path + File.separator + "META-INF" + File.separator + "config" + File.separator + "mmms_schema_" + Config.dbtype + ".sql";
		out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException("Not supported by the schema exporter");
	}

	/**
	 * Writes one statement, trimmed and ended with a semicolon and a newline, then flushes. A
	 * write failure is rethrown as SQLException, the type JDBC callers already handle.
	 */
	private void record(String sql) throws SQLException {
		// The check ignores case and leading blanks, so ' drop table t' fails too. The caller sees
		// a failed drop, as on a database without the object, and no DROP reaches the script.
		if (sql.trim().toUpperCase().startsWith("DROP")) throw new SQLException("Nothing to drop in a new database");
		try {
			out.write(sql.trim() + ";\n");
			// An oracle CREATE TRIGGER also gets a line holding a single slash, the SQL*Plus
			// terminator for a PL/SQL block, whose body holds semicolons of its own.
			if ("oracle".equals(Config.dbtype) && sql.trim().toUpperCase().startsWith("CREATE TRIGGER")) out.write("/\n");
			out.flush();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * A statement that records what it executes; a prepared one fills its values in as literals
	 */
	private Object statement(final Class<?> type, final String prepared) {
		final Map<Integer,String> values = new TreeMap<Integer,String>();
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				// Any setter with two arguments and an integer first, such as setInt(2, 5), counts
				// as a binding. setNull or a null value gives NULL, a string is quoted with inner
				// quotes doubled so O'Hara becomes 'O''Hara', and anything else uses toString.
				if (n.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
					Object v = args[1];
					values.put((Integer) args[0], v == null || n.equals("setNull") ? "NULL"
							: v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : v.toString());
					return null;
				}
				// Every query sees no rows, so a lookup made before an insert finds nothing.
				if (n.equals("executeQuery")) return emptyResultSet();
				if (n.equals("execute") || n.equals("executeUpdate")) {
					String sql = args != null && args.length > 0 ? (String) args[0] : prepared;
					// A no-argument execute is the prepared form, and each ? takes the next index.
					// So 'INSERT INTO t VALUES (?, ?)' after setInt(1, 5) and setString(2, "a") is
					// recorded as INSERT INTO t VALUES (5, 'a'), and an index never set is written
					// as null.
					if (args == null || args.length == 0) {
						StringBuilder b = new StringBuilder();
						int i = 0;
						for (char c : sql.toCharArray()) {
							if (c == '?') b.append(values.get(++i));
							else b.append(c);
						}
						sql = b.toString();
					}
					record(sql);
					return n.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
				}
				// Any other call is accepted and answered by return type with false, zero or null,
				// so close, setMaxRows and similar calls do nothing.
				if (m.getReturnType() == boolean.class) return Boolean.FALSE;
				if (m.getReturnType() == int.class) return Integer.valueOf(0);
				if (m.getReturnType() == long.class) return Long.valueOf(0);
				return null;
			}
		});
	}

	/**
	 * An empty result set: next is false, getMetaData gives a blank RowSetMetaDataImpl and close
	 * does nothing. Any other call, getString for one, throws, because there is never a current
	 * row.
	 */
	private static ResultSet emptyResultSet() {
		return (ResultSet) Proxy.newProxyInstance(SchemaExporterConnection.class.getClassLoader(), new Class<?>[]{ResultSet.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				if (n.equals("getMetaData")) return new RowSetMetaDataImpl();
				if (n.equals("next")) return Boolean.FALSE;
				if (n.equals("close")) return null;
				throw new SQLException("No current row");
			}
		});
	}

	/**
	 * Only these two factories are mimicked; the overloads with result set type, concurrency,
	 * holdability or key flags throw.
	 */
	public Statement createStatement() { return (Statement) statement(Statement.class, null); }
	public PreparedStatement prepareStatement(String sql) { return (PreparedStatement) statement(PreparedStatement.class, sql); }
	/**
	 * Transactions are not modeled: auto-commit reads as true, and commit and rollback do nothing.
	 */
	public boolean getAutoCommit() { return true; }
	public void setAutoCommit(boolean b) { }
	public void commit() { }
	public void rollback() { }
	public boolean isClosed() { return closed; }
	public void close() throws SQLException {
		if (closed) return;
		closed = true;
		try {
			out.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
		System.out.println("Schema written to " + file);
	}
	/**
	 * Gives this object for any type it implements, such as Connection, and throws for every other
	 * type.
	 */
	public <T> T unwrap(Class<T> c) throws SQLException {
		if (c.isInstance(this)) return c.cast(this);
		throw unsupported();
	}
	public boolean isWrapperFor(Class<?> c) { return c.isInstance(this); }

	public CallableStatement prepareCall(String a0) throws SQLException { throw unsupported(); }
	public String nativeSQL(String a0) throws SQLException { throw unsupported(); }
	public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
	public void setReadOnly(boolean a0) throws SQLException { throw unsupported(); }
	public boolean isReadOnly() throws SQLException { throw unsupported(); }
	public void setCatalog(String a0) throws SQLException { throw unsupported(); }
	public String getCatalog() throws SQLException { throw unsupported(); }
	public void setTransactionIsolation(int a0) throws SQLException { throw unsupported(); }
	public int getTransactionIsolation() throws SQLException { throw unsupported(); }
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	public void clearWarnings() throws SQLException { throw unsupported(); }
	public Statement createStatement(int a0, int a1) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw unsupported(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { throw unsupported(); }
	public void setHoldability(int a0) throws SQLException { throw unsupported(); }
	public int getHoldability() throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
	public Savepoint setSavepoint(String a0) throws SQLException { throw unsupported(); }
	public void rollback(Savepoint a0) throws SQLException { throw unsupported(); }
	public void releaseSavepoint(Savepoint a0) throws SQLException { throw unsupported(); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw unsupported(); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw unsupported(); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw unsupported(); }
	public Clob createClob() throws SQLException { throw unsupported(); }
	public Blob createBlob() throws SQLException { throw unsupported(); }
	public NClob createNClob() throws SQLException { throw unsupported(); }
	public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
	public boolean isValid(int a0) throws SQLException { throw unsupported(); }
	/**
	 * The client-info setters throw SQLClientInfoException because their signatures allow no other
	 * checked exception.
	 */
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public void setClientInfo(Properties a0) throws SQLClientInfoException { throw new SQLClientInfoException(); }
	public String getClientInfo(String a0) throws SQLException { throw unsupported(); }
	public Properties getClientInfo() throws SQLException { throw unsupported(); }
	public Array createArrayOf(String a0, Object[] a1) throws SQLException { throw unsupported(); }
	public Struct createStruct(String a0, Object[] a1) throws SQLException { throw unsupported(); }
	public void setSchema(String a0) throws SQLException { throw unsupported(); }
	public String getSchema() throws SQLException { throw unsupported(); }
	public void abort(java.util.concurrent.Executor a0) throws SQLException { throw unsupported(); }
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException { throw unsupported(); }
	public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
