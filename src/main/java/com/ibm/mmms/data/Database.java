/*
 * Gives the rest of the code static access to one JDBC connection per thread, kept in a
 * ThreadLocal and opened lazily by getConnection from a source chosen by Config.env. The query,
 * update, execute and record-insert methods all borrow that connection, while commit,
 * setAutoCommit, closeConnection and resetConnection manage it. Every public operation is static
 * synchronized, so callers in all threads take turns on the class lock even though each uses its
 * own connection. The file also maps the MashupHub database type onto Config.dbtype and builds
 * per-dialect SQL fragments for table names, column types and keys.
 */
package com.ibm.mmms.data;

import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Install;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.exception.DatabaseException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.models.sql.ResultSetImpl;
import com.ibm.mmms.models.sql.SQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Database {
	static final String copyright(){
		return "\n\nLicensed Materials - Property of IBM"
				+"\nPackage: com.ibm.mmms"
				+"\n(C) Copyright IBM Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp."
				+"\n\n";
	}
	/**
	 * Each thread sees only the connection it opened; closeConnection and resetConnection must
	 * remove it, or the closed object stays and getConnection has to detect it with isClosed.
	 */
	private static ThreadLocal<Connection> connTLObject = new ThreadLocal<Connection>();
    /**
     * Set by init from the install result and by onLoad from Config.installed; read by
     * isInstalledSuccessfully.
     */
    public static boolean _installStatus;
    
    private static final Log log = LogFactory.getLog(Database.class);
    
    /**
     * Read once when the class loads, so a later change of log level does not switch debug output
     * on or off here.
     */
    private static boolean isDebug = log.isDebugEnabled();
    
    private static ModelFactory modelFactory = new ModelFactory();
    
    /**
     * Clears the cache, brings Config.dbtype in line with MashupHub when running inside it, runs
     * the install and then closes this thread's connection. A failed cache clear is logged only
     * when Config.cache is set and never stops the install.
     */
    public static synchronized void init(String username, String password, String keygen) {
    	try{
    		CacheManager.getInstance().clear();
    	} catch(Exception e){
    		if (Config.cache)
    			log.warn("Error clearing the cache",e);
    	}
        Install install = modelFactory.getInstallModel();
        if(Config.env.equals("mashuphub")) updateDBFromMH();
        _installStatus = install.init(username, password, keygen);
        closeConnection();
    }
    
    /**
     * Same order of steps as init, but runs the install model's update and returns its result
     * after closing the connection.
     */
    public static synchronized boolean updateDatabase() {
    	try{
    		CacheManager.getInstance().clear();
    	} catch(Exception e){
    		if (Config.cache)
    			log.warn("Error clearing the cache",e);
    	}
    	Install install = modelFactory.getInstallModel();
    	if(Config.env.equals("mashuphub")) updateDBFromMH();
    	boolean ret = install.update();
        closeConnection();
        return ret;
    }
    
    private synchronized static Connection getConnection() {
	Connection conn = connTLObject.get();
	 
	try {
	    if(conn == null|| conn.isClosed()) {
		
		if (isDebug) log.debug("Attempting to establish db connection");
		
		if(Config.env.equals("mashuphub")) {
		    updateDBFromMH();
		    long start = System.currentTimeMillis();
		    conn = MashuphubHelper.getCurrentConnection();
		    if (isDebug) log.debug("DBHelper.getCurrentConnection() took: " + (System.currentTimeMillis() - start) );
		    connTLObject.set(conn);
		} else if(Config.env.equals("test")) {
			if (isDebug) log.debug("Using temp connection driver");
			conn = new TempConnectionDriver(Config._path).getConnection();
			connTLObject.set(conn);
		} else if(Config.env.equals("schemaExport")) {
			conn = new SchemaExporterConnection();
			connTLObject.set(conn);
		} else {		
		    DataSource ds = null;
		    
		    if(Config.env.equals("tomcat")) {
		    	Context initContext = new InitialContext();
		        Context envContext  = (Context)initContext.lookup("java:comp/env/");
		        ds = (DataSource)envContext.lookup(Config.dbname);
		    }
		    else if (Config.env.equals("wasce") || Config.env.equals("was")) {
		    	InitialContext ctx = new InitialContext();
			    ds = (DataSource) ctx.lookup(Config.dbname);
		    }
		    
		    conn = ds.getConnection();
		    connTLObject.set(conn);
		}
		
	    	// Creating and closing a Statement checks that the new connection works before it is
	    	// used; a failure here is only logged.
	    	try {
		    	Statement statement = conn.createStatement();
		    	statement.close();
		    	if (isDebug) log.debug("Database connection successful");
		    	if(Config.env.equals("mashuphub")) {
		    		try {
			    		// SET SCHEMA is issued only for DB2 when MashupHub is not on its default
			    		// Derby database and a schema is configured; a failure leaves the
			    		// connection on its default schema.
			    		if(Config.dbtype.equals("db2")
			    				&& !"DERBY_EMBEDDED".equals(MashuphubHelper.getHubDbType())	//if default db for mashuphub do not set schema
			    				&& !"DERBY".equals(MashuphubHelper.getHubDbType())	//if default db for mashuphub do not set schema
									&& !"".equals(MashuphubHelper.getHubDbSchema())) {
			    			
			    			log.debug("Setting db schema for tracking system connections: " + MashuphubHelper.getHubDbSchema());
			    			Statement s = conn.createStatement();
				    		s.execute("SET SCHEMA " + MashuphubHelper.getHubDbSchema());
				    		s.close();
			    		}
		    		} catch (SQLException e) {
	    				log.warn("Failed to set db schema for MashupHub");
		    		}
		    	}
	    	} catch(Exception e) {
	    		log.error("Connection error: "+e);
	    	}
	    }
	} catch(Exception e) {
	    log.fatal("Failed to create connection"+e);
	}
	
	if (isDebug) log.debug("conn="+conn+"; tname=["+Thread.currentThread().getName()+"]");
	
	return conn;
    }
    
    public synchronized static void resetConnection() {
	Connection conn = connTLObject.get();
	try {
	    if (conn != null) {
		conn.close();
	    }
	} catch (Exception e) {
	}
	// Removes the entry even when closing failed, so the next getConnection always opens a fresh
	// connection.
	connTLObject.remove();
    }
    
    private synchronized static boolean isConnected() {
	Connection conn = connTLObject.get();
	try {
	    if(conn == null || conn.isClosed()) {
		return false;
	    }
	} catch (Exception e) {
	    return false;
	}
	return true;
    }
    
    private synchronized static void disconnect() {
	connTLObject.remove();
    }

    @Deprecated
    public synchronized static ResultSet query(String query)  throws DatabaseException {
    	return query(query,-1,false);
    }
    
    @Deprecated
    public synchronized static ResultSet query(String query, int limit)  throws DatabaseException {
    	return query(query,limit,false);
    }
    
    @Deprecated
    public synchronized static ResultSet query(String query, boolean internal)  throws DatabaseException {
    	return query(query,-1,internal);
    }

    /**
     * Row limiting depends on the hub database type: on DB2 a FETCH FIRST clause is appended, e.g.
     * limit 10 adds " FETCH FIRST 10 ROWS ONLY"; otherwise setMaxRows is used. A limit of zero or
     * below means no limit.
     */
    @Deprecated
    public synchronized static ResultSet query(String query, int limit, boolean internal)  throws DatabaseException {
    	
    	long start = System.currentTimeMillis();
    	
	ResultSet rs = null;
	Statement s = null;
	try {
	    s = getConnection().createStatement();
	    if(limit > 0) {
	        if("DB2".equals(MashuphubHelper.getHubDbType())) {
	            query = query + " FETCH FIRST " + limit + " ROWS ONLY";
	        } else {
	            s.setMaxRows(limit);
	        }
	    }
	    
		if (isDebug) log.debug("Execute query: " + query);
	    
		if(internal) {
			rs = new ResultSetImpl(s.executeQuery(query));
		} else {
			rs = s.executeQuery(query);
		}
	} catch (Exception e) {
		throw new DatabaseException(e);
	} finally {
		// The statement is closed only in internal mode; otherwise the caller receives a live
		// ResultSet, and closing its JDBC statement would also close that result set.
		try {
			if(internal) s.close();
		} catch(Exception ex) {}
	}
	
	if (isDebug) log.debug("Query took: " + (System.currentTimeMillis() - start) + " ms");
	
	return rs;
    }
    
    public synchronized static ResultSet query(SQL sql)  throws DatabaseException {
    	return query(sql, -1, false);
    }
    
    public synchronized static ResultSet query(SQL sql, int limit)  throws DatabaseException {
    	return query(sql, limit, false);
    }
    
    public synchronized static ResultSet query(SQL sql, boolean internal)  throws DatabaseException {
    	return query(sql, -1, internal);
    }
    
    /**
     * Binds parameters through the SQL object and runs the query on this thread's connection. When
     * the hub is DB2 the SQL object is asked to limit rows itself before its text is taken, which
     * is why that call must come before prepareStatement.
     */
    public synchronized static ResultSet query(SQL sql, int limit, boolean internal)  throws DatabaseException {
    	if (isDebug) log.debug("Database.query: limit: " + limit + " internal: " + internal);
    	
    	long start = System.currentTimeMillis();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if(limit > 0 && "DB2".equals(MashuphubHelper.getHubDbType())) {
				sql.setMaxRowsForDB2(limit);
			}
			ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			
			if (isDebug) log.debug("Execute prepared query: " + sql.toStringAndIntern());
			
			// max rows, unless the FETCH FIRST clause above limits the rows already
			if(limit > 0 && !(Config.dbtype.equals("db2") && "DB2".equals(MashuphubHelper.getHubDbType()))) {
            	ps.setMaxRows(limit);
            }
			
			if(internal) {
				rs = new ResultSetImpl(ps.executeQuery());
			} else {
				rs = ps.executeQuery();
			}
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				// As in the string variant, only internal mode closes the statement, because the
				// returned ResultSet of a non-internal call still depends on it.
				if(internal) ps.close();
			} catch(Exception ex) {}
		}
		
		if (isDebug) log.debug("Query took: " + (System.currentTimeMillis() - start) + " ms");
		
		return rs;
    }
    
    /**
     * Inserts one record as a single row into the per-service table, with cid first and one column
     * per element. Element names are checked against the table's real columns, case-insensitively,
     * before they are joined into the SQL text, and an unknown or null name raises a
     * DatabaseException.
     */
    public static synchronized int prepareRecordStandalone(RecordObj query) throws DatabaseException {
    	//NOTE: this only works for standalone tables - not for Consolidated table for standalone mode!!!
		PreparedStatement ps = null;
		try {
			CDRElementObj[] elements = query.getData();
			int size = elements.length;
			String table = buildServiceTableName(query.getServiceId());
			Set<String> columns = getColumnNames(table);
			String q = "INSERT INTO " + table + " (cid, ";
			String q2 = " VALUES(?,";
			CDRElementObj el = null;
			for (int i = 0; i < size; i++) {
				el = elements[i];
				String name = el.getName();
				if (name == null || !columns.contains(name.toLowerCase(Locale.ENGLISH))) {
					throw new SQLException("Unknown column: " + name);
				}
				q += name + ", ";
				q2 += "?, ";
			}
			// Strips the trailing ", " from both parts; for elements a and b on table t the text
			// becomes "INSERT INTO t (cid, a, b) VALUES(?,?, ?)".
			q = q.substring(0, q.length()-2) + ")";
			q2 = q2.substring(0, q2.length()-2) + ")";
			q += q2;
			
			ps = getConnection().prepareStatement(q, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1,query.getCid());
			
			// Parameter index is i+2 because index 1 holds cid. Values of type date or int that do
			// not parse as long, and values of any other non-string type that do not parse as
			// double, are stored as -1.
			for (int i = 0; i < size; i++) {
				el = elements[i];
				if(el.getType().equals("string") || el.getType().equals("text")) ps.setString(i+2,el.getValue());
				else if(el.getType().equals("date") || el.getType().equals("int")) {
					
					try {
						ps.setLong(i+2,Long.parseLong(el.getValue()));
					} catch (Exception e) {
						ps.setLong(i+2,-1);
					}
					
				} else {
					
					try {
						ps.setDouble(i+2,Double.parseDouble(el.getValue()));
					} catch(Exception e) {
						ps.setDouble(i+2,-1);
					}
					
				}
			}
			
			if (isDebug) log.debug(q+" :: "+ps.toString());
			
			ps.execute();
			// Keeps the next record id, by which a cached export sees that it misses records
			ResultSet keys = ps.getGeneratedKeys();
			// A generated key of 41, for example, stores 42 as the service's next record id.
			if (keys.next()) CacheManager.getInstance().putNextRecordId(query.getServiceId(), keys.getLong(1) + 1);
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException(e);
	    } catch (Exception e) {
			log.fatal("Problems with prepareStatement",e);
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch(Exception ex) {}
		}
		
		return 1;
    }
    
    /**
     * Reads column names from the metadata of a query that matches no rows, so no data is fetched;
     * names are lower-cased in English locale to match the lookup in prepareRecordStandalone.
     */
    private static Set<String> getColumnNames(String table) throws SQLException {
    	Set<String> names = new HashSet<String>();
    	Statement s = getConnection().createStatement();
    	try {
    		ResultSet rs = s.executeQuery("SELECT * FROM " + table + " WHERE 1=0");
    		ResultSetMetaData md = rs.getMetaData();
    		for (int i = 1; i <= md.getColumnCount(); i++) {
    			names.add(md.getColumnName(i).toLowerCase(Locale.ENGLISH));
    		}
    		rs.close();
    	} finally {
    		s.close();
    	}
    	return names;
    }
    
    /**
     * Stores a record in the shared key/value table: one row per element, all sharing sid,
     * recordId, cid, ip and timestamp. The record id comes from the cache; -1 means unknown, and
     * then it is read as MAX(recordId)+1 for the service, which gives 1 when the service has no
     * rows because the null maximum reads as 0.
     */
    public static synchronized int prepareRecordModified(RecordObj query) throws DatabaseException {
    	
    	long recordid = CacheManager.getInstance().getNextRecordId(query.getServiceId());
    	
    	if(recordid == -1) {
    	
			recordid = 1;
			
			String countq = "SELECT MAX(recordId) as recordId FROM mmms_offering_data WHERE sid = ?";
			
			try{
				PreparedStatement ps = getConnection().prepareStatement(countq);
				ps.setString(1,query.getServiceId());
				
				if (isDebug) log.debug(countq+" :: "+ps.toString());
				
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					int lastId = rs.getInt("recordId");
					lastId++;
					recordid = lastId;
				}
				ps.close();
			} catch(Exception e){
				log.error("Problem getting recordId for record",e);
				throw new DatabaseException(e);
			}
    	}
		
		String q = "INSERT INTO " + buildServiceTableName(query.getServiceId()) + " (" + 
		"sid" + "," + "recordId" + "," + "cid" + "," + "ip" + "," + "timestamp" + "," + "datakey" + "," + "datavalue" + ") VALUES" +
		" (?, ?, ?, ?, ?, ?, ?)";
		
		PreparedStatement ps = null;
		try {
			CDRElementObj[] elements = query.getData();
			CDRElementObj el = null;
			int size = elements.length;
			String ip = "";
			long timestamp = 0;
			
			// Pulls ip and timestamp out first so they can go on every row; the loop stops early
			// only at a later element once both are found. A timestamp that is not a number ends
			// in a DatabaseException.
			for(int i=0; i < size; i++) {
				el = elements[i];
				if (el.getName().equals("ip")) {
					ip = el.getValue();
				}
				else if(el.getName().equals("timestamp")) {
					timestamp = Long.parseLong(el.getValue());
				}
				else if (!"".equals(ip) && timestamp != 0) break;
			}
			
			for(int i=0; i < size; i++) {
				el = elements[i];
				// ip and timestamp are stored as columns of each row, not as key/value rows of
				// their own.
				if(el.getName().equals("ip") || el.getName().equals("timestamp")) continue;
				ps = getConnection().prepareStatement(q);
				ps.setString(1,query.getServiceId());
				ps.setLong(2,recordid);
				ps.setString(3,query.getCid());
				ps.setString(4,ip);
				ps.setLong(5,timestamp);
				ps.setString(6,el.getName());
				ps.setString(7,el.getValue());
				
				if (isDebug) log.debug(q+" :: "+ps.toString());
	
				ps.execute();
				ps.close();
			}
			
		} catch (Exception e) {
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch(Exception ex) {}
		}
		// After inserting record 5, for example, the cache holds 6; a failure to update the cache
		// is ignored, and the next call then falls back to the MAX query.
		try {
			CacheManager.getInstance().putNextRecordId(query.getServiceId(),recordid+1);
		} catch (Exception e){
		}
	
		return 1;
    }

    /**
     * Commits only when auto-commit is off; with auto-commit on each statement is already
     * committed.
     */
    public static synchronized void commit() throws DatabaseException {
	try {
	    if (!getConnection().getAutoCommit()) {
		
	    	if (isDebug) log.debug("Commiting database changes");
		
	    	getConnection().commit();
	    }
	} catch (Exception e) {
	    throw new DatabaseException(e);
	}
    }
    
    /**
     * Changes the mode only when it differs from the current one; with no connection it does
     * nothing, and a failure is logged, not thrown.
     */
    public static synchronized void setAutoCommit(boolean b) {
	Connection conn = getConnection();
	if (conn == null) return ;
	try {
	    if ( (b && !conn.getAutoCommit()) || (!b && conn.getAutoCommit())) {
		if (isDebug) log.debug("Setting connection auto-commit: " + b);
	    	
		conn.setAutoCommit(b);
	    }
	} catch (Exception e) {
	    log.warn("Unable to set connection auto-commit to " + b, e);
	}
    }

    /**
     * Runs the text as given and returns the affected row count; the statement is closed by
     * try-with-resources.
     */
    @Deprecated
    public static synchronized int update(String query) throws DatabaseException {
        
    	if (isDebug) log.debug("Execute update: " + query);
    	
        int count = 0;
        try (Statement s = getConnection().createStatement()) {
            count = s.executeUpdate(query);
        } catch(Exception e) {
            throw new DatabaseException(e);
        }
        return count;
    }
    
    /**
     * Binds parameters through the SQL object and returns the affected row count; the statement is
     * always closed afterwards.
     */
    public static synchronized int update(SQL sql) throws DatabaseException {
    	
    	long start = System.currentTimeMillis();
		
		int count = 0;
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			
			if (isDebug) log.debug("Execute query: " + sql.toStringAndIntern());
			
			count = ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch(Exception ex) {}
		}
		
	if (isDebug) log.debug("Query took: " + (System.currentTimeMillis() - start) + " ms");
	
		return count;
    }
    
    /**
     * Returns true when the statement produced a result set, as Statement.execute reports.
     */
    @Deprecated
    public static synchronized boolean execute(String sql) throws DatabaseException {
	
	if (isDebug) log.debug("Execute: " + sql);
	
	Statement s;
	try {
	    s = getConnection().createStatement();
	    boolean ret = s.execute(sql);
	    s.close();
	    return ret;
	} catch(Exception e) {
	    throw new DatabaseException(e);
	}
    }
    
    /**
     * Prepared form of execute; the statement is closed in finally after the result is taken.
     */
    public static synchronized boolean execute(SQL sql) throws DatabaseException {
    	if (isDebug) log.debug("Execute: " + sql);
    	
    	PreparedStatement ps = null;
    	try {
			ps = getConnection().prepareStatement(sql.text());
			sql.prepare(ps);
			
			if (isDebug) log.debug("Execute query: " + sql.toStringAndIntern());
			
			return ps.execute();
			
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				ps.close();
			} catch(Exception ex) {}
		}
    }
    
    /**
     * True when this thread holds no connection or it reports closed; if the check itself throws,
     * false is returned.
     */
    public static synchronized boolean isClosed() {
	Connection conn = connTLObject.get();
	try {
	    if (conn == null || conn.isClosed()) {
		return true;
	    }
	} catch (Exception e) {
	    return false;
	}
	return false;
    }
    
    /**
     * Closes and removes this thread's connection only when isConnected finds an open one; a
     * failed close is logged and the entry is kept.
     */
    public static synchronized void closeConnection() {
	if(isConnected()) {
	    try {
		    
		if (isDebug) log.debug("Attempting to close the connection");
		
		Connection conn = connTLObject.get();
		conn.close();
		disconnect();
		
		if (isDebug) log.debug("Database connection closed; tname=["+Thread.currentThread().getName()+"]");
		
	    } catch (SQLException e) {
		log.error("Failed closing db connection"+e);
	    }
	} else {
	    if(isDebug) log.debug("No Connection to close");
	}
    }
    
    /**
     * Maps the MashupHub data source type to a Config.dbtype value and updates Config only when it
     * differs; any name other than MYSQL, IDS, Oracle or MSSQL is treated as db2.
     */
    public static synchronized void updateDBFromMH() {
    	String driver = MashuphubHelper.getMHDbType();
    	
    	if(driver.equals("MYSQL")) {
    		if(!Config.dbtype.equals("mysql")) Config.updateDB("mysql");
    	} else if(driver.equals("IDS")) {
    		if(!Config.dbtype.equals("ids")) Config.updateDB("ids");
    	} else if(driver.equals("Oracle")) {
    		if(!Config.dbtype.equals("oracle")) Config.updateDB("oracle");
    	} else if(driver.equals("MSSQL")) {
    		if(!Config.dbtype.equals("mssql")) Config.updateDB("mssql");
    	} else { 
    		if(!Config.dbtype.equals("db2")) Config.updateDB("db2");
    	}
    }
    
    /**
     * True when mmms_venders holds at least one row; an empty table or any error gives false.
     */
    public static synchronized boolean validateInstall(){
    	try {
    		ResultSet rs = query(new SQL("SELECT * FROM mmms_venders"),true);
    		if(rs.next()) return true;
    		else return false;
    	} catch (Exception e) {
    		log.error("Error with validation query",e);
    		return false;
    	}
    }
    
    /**
     * With the modified structure every service shares mmms_offering_data and rows are told apart
     * by sid; otherwise each service has its own table. For sid 42 on db2 the result is
     * "\"mmms_offeringtable_42\"", and on mysql plain mmms_offeringtable_42. The parameter sid is
     * reused to hold the result.
     */
    public static synchronized String buildServiceTableName(String sid) {
    	if("modified".equals(Config.structure)) {
    		return "mmms_offering_data";
    	} else {
    		String table = "mmms_offeringtable" + "_" + sid;
    		if("db2".equals(Config.dbtype) || "ids".equals(Config.dbtype)) sid = "\"" + table + "\"";
    		else if("mssql".equals(Config.dbtype)) sid = "`" + table + "`";
    		else sid = table;
    	}
    	return sid;
    }
    
    /**
     * Only mysql gets backticks, e.g. col name becomes `name`.
     */
    public static synchronized String buildServiceColumnNames(String col) {
    	if("mysql".equals(Config.dbtype)) return "`" + col + "`";
    	return col;
    }
        
    public static synchronized boolean isInstalledSuccessfully(){
    	return _installStatus;
    }

	/**
	 * Closes only the calling thread's connection.
	 */
	public static synchronized void shutdown(){
		if(isDebug) log.debug("MMMS Database Shutdown");
		closeConnection();
	}
	
	/**
	 * Takes the install status from Config rather than running the install again.
	 */
	public static synchronized void onLoad(){
		if(isDebug) log.debug("MMMS Database Loaded");
		 _installStatus = Config.installed;
	}
    
    /**
     * Every dialect gets VARCHAR(size) except mysql above 255, e.g. varchar(300) gives TEXT there.
     */
    public static String varchar(int size) {
	if("ids".equals(Config.dbtype)) {
	    return "VARCHAR("+ size + ")";
	} else if("db2".equals(Config.dbtype)) {
	    return "VARCHAR("+ size + ")";
	} else if("oracle".equals(Config.dbtype)) {
	    return "VARCHAR("+ size + ")";
    } else if("mysql".equals(Config.dbtype)) {
    	if(size > 255) return "TEXT";
    	else return "VARCHAR("+ size + ")";
	} else if("mssql".equals(Config.dbtype)) {
	    return "VARCHAR("+ size + ")";
	} else if("postgresql".equals(Config.dbtype)) {
	    return "VARCHAR("+ size + ")";
	} else {
	    return "VARCHAR("+ size + ")";
	}
    }

    /**
     * The size is used only for oracle, mysql and unknown types; e.g. integer(10) gives NUMBER(10)
     * on oracle and INTEGER on db2.
     */
    public static String integer(int size) {
    if("ids".equals(Config.dbtype)) {
        return "INTEGER";
    } else if("db2".equals(Config.dbtype)) {
        return "INTEGER";
    } else if ("oracle".equals(Config.dbtype)) {
	return "NUMBER("+size+")";
    } else if("mssql".equals(Config.dbtype)) {
    	return "INT";
    } else if("mysql".equals(Config.dbtype)) {
    	return "INT("+size+")";
    } else if ("postgresql".equals(Config.dbtype)) {
    	return "integer";
    } else {
	return "INT("+size+")";
    }
    }
     
    /**
     * Oracle has no BIGINT here and gets NUMBER(32) through integer.
     */
    public static String bigint() {
	if ("oracle".equals(Config.dbtype)) {
	    return integer(32);
	} else if ("postgresql".equals(Config.dbtype)) {
		return "bigint";
	} else {
	    return "BIGINT";
	}
    }

    
    public static String generatePrimaryString() {
    if("db2".equals(Config.dbtype)) {
        return "INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY";
    } else if("mysql".equals(Config.dbtype)) {
    	return "INTEGER NOT NULL AUTO_INCREMENT";
    } else if("ids".equals(Config.dbtype)) {
    	return "SERIAL NOT NULL";	
    } else if("oracle".equals(Config.dbtype)) {
	return "NUMBER(38) NOT NULL";
    } else if("mssql".equals(Config.dbtype)) {
    	return "int IDENTITY(1,1) NOT NULL";
    } else if("postgresql".equals(Config.dbtype)) {
		return "SERIAL UNIQUE NOT NULL";
	} else {
	return "";
    }
    }
    
    /**
     * Builds a named primary key clause from id plus "_pk". For column id and name t: mysql gives
     * "CONSTRAINT `t_pk` PRIMARY KEY (`id`)", ids puts the name after it as "PRIMARY KEY (id)
     * CONSTRAINT t_pk".
     */
    public static String addPrimaryKeyConstraint(String column, String id){
    	String s = "PRIMARY KEY (";
    	if("mysql".equals(Config.dbtype)) s += "`" + column + "`)";
    	else s += column + ")";
    	id = id + "_pk";
    	if("mysql".equals(Config.dbtype)) id = "`" + id + "`";
    	if("ids".equals(Config.dbtype)) {
    		s += " CONSTRAINT " + id;
    	} else { 
    		s = "CONSTRAINT " + id + " " + s;
    	}
    	return s;
    }
   
}
