package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Migrates data from an old database into a new schema.
 */
public class Migration
{

    private DataSrc nds; // database to migrate to .. could be a different schema, or the same
    // schema, but a different database
    private DataSrc ods; // the old database

    private Connection newconn; // connection to migrate to
    private Connection oldconn; // existing connection
    private String oldschema; // existing schema
    private String newschema; // place to migrate to
    private Statement news; // statement to update the new DB
    private Statement olds; // statement to query old DB
    private static final int DEFAULT_COMMIT_SZ = 500;
    protected int commitSize = DEFAULT_COMMIT_SZ;// number of migrated rows between commits
    /**
     * Keys are lower-case table names and values are the id column of each table. The map serves
     * four purposes: it orders the old rows, it keeps the id column out of the insert, it names
     * the column whose identity is restarted, and it locates dummy rows for deletion.
     */
    private static HashMap<String, String> idmap = new HashMap();
    private static final Log log = LogFactory.getLog(Migration.class);
    private static boolean isDebug = log.isDebugEnabled();

    private boolean isUsingExistingTables = false;



    static
    {
        // Every table passed to migrateTable needs an entry here. Without one, the old rows are
        // ordered by "null" and the id column is not skipped.
        idmap.put("mmms_blacklist", "id");
        idmap.put("mmms_cdrelements", "id");
        idmap.put("mmms_consumerlimits", "id");
        idmap.put("mmms_consumers", "id");
        idmap.put("mmms_dlog", "id");
        idmap.put("mmms_formulas", "id");
        idmap.put("mmms_grouplimits", "id");
        idmap.put("mmms_groups", "id");
        idmap.put("mmms_offering_data", "id");
        idmap.put("mmms_services", "id");
        idmap.put("mmms_venders", "id");
    }

    /**
     * Creates a migrator using the old db and the new db as connections
     * 
     * @param oldds old datasource
     * @param newds new datasource
     * @throws SQLException if there is a problem
     */
    public Migration(DataSrc oldds, DataSrc newds) throws SQLException
    {
        nds = newds;
        ods = oldds;
        newconn = nds.getConnection();
        oldconn = ods.getConnection();
        oldschema = ods.getSchema();
        newschema = nds.getSchema();
        // With no schema configured on the old source, the user name stands in as the schema.
        if (oldschema == null || oldschema.equals(""))
        {
            oldschema = ods.getUsername();
        }
        news = newconn.createStatement();
        olds = oldconn.createStatement();

        // With no schema configured on the new source, the migration writes into a schema of the
        // same name as the old one.
        if (newschema == null || newschema.equals(""))
        {
            newschema = oldschema;
        }

        // Set the current schema in the new database
        if (!nds.isIDS && !nds.isOracle && !nds.isMSSQL)
        {
            // Informix, Oracle and SQL Server get no SET SCHEMA. For them, buildPreparedStatement
            // also leaves the table name unqualified. MySQL selects its database with USE.
            news.execute(("MYSQL".equals(nds.getDBType()) ? "USE " : "SET SCHEMA ") + newschema);
        }

        // Set the current schema in the old database
        if (!ods.isIDS && !ods.isOracle && !ods.isMSSQL)
        {
            olds.execute(("MYSQL".equals(ods.getDBType()) ? "USE " : "SET SCHEMA ") + oldschema);
        }
    }

    /**
     * Flag to set if we are using existing table to migrate data into
     * @param useExisting true to use existing tables, false to create new ones.
     */
    public void setUseExistingTables(boolean useExisting)
    {
        isUsingExistingTables=useExisting;
    }
    
    /**
     * Migrate all tables within the system
     * @return true if imported, false if error
     */
    public boolean migrateTables()
    {

        // The first failing table stops the run. Tables already migrated keep their data, and the
        // caller only sees false.
        try
        {
            migrateTable("mmms_blacklist");
            migrateTable("mmms_cdrelements");
            migrateTable("mmms_consumerlimits");
            migrateTable("mmms_consumers");
            migrateTable("mmms_dlog");
            migrateTable("mmms_formulas");
            migrateTable("mmms_grouplimits");
            migrateTable("mmms_groups");
            migrateTable("mmms_offering_data");
            migrateTable("mmms_services");
            migrateTable("mmms_venders");

        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.error(e);
            return false;
        }
        return true;
    }

   
    /**
     * Migrates a row from a result set
     * @param rs resultset containing the data
     * @param ps prepared statement to execute on the new database
     * @param table the name of the table to migrate
     * @throws SQLException if there is a problem
     * @throws HubException if there is a problem
     */
    private void migrateRow(ResultSet rs, PreparedStatement ps, String table)
            throws SQLException, HubException
    {
        // Id columns are left out of the insert, so the new database generates them. The parameter
        // index therefore runs behind the column index. For columns (id, name, descr), name goes
        // to parameter 1 and descr to parameter 2.
        ResultSetMetaData rsmd = rs.getMetaData();

        int columnCount = rsmd.getColumnCount();
        int column = 1;
        for (int i = 1; i <= columnCount; i++)
        {
            if (!isAutoIncrementColumn(rsmd, i, table))
            {
                setParamForType(rsmd.getColumnType(i), i, ps, column, rs, table);
                column++;
            }
        }
        int result = ps.executeUpdate();
        // Each execution must insert exactly one row. Any other count aborts the table.
        if (result != 1)
        {
            throw new HubException("Bad row count on update during migration:" + result);
        }
    }

    /**
     * Gets the number of rows between commits 
     * @return value
     */
    public int getCommitSize()
    {
        return commitSize;
    }
    /**
     * Migrates data from the old database to the new database.  
     * Gaps between id numbers are filled with dummy rows, which are deleted afterwards.
     * @param table
     * @throws SQLException
     * @throws HubException
     */
    private void migrateTable(String table) throws SQLException, HubException
    {
        // Commits are issued only when the new connection is not in auto-commit mode.
        boolean inAutoCommitMode=newconn.getAutoCommit();
        int commitSz = getCommitSize();
        int commitCount=0;
        
        // When fresh tables are used, they are emptied and their identity restarted at 1 first.
        // This way the generated ids again start at 1, which the gap filling below relies on. A
        // failure here is only logged.
        if(!isUsingExistingTables)
        {
            try
            {
                if (isDebug)
                {
                    log.debug("delete from " + table);
                }
                news.executeUpdate("delete from " + table);
                resetIdentity(table);
            }
            catch (SQLException e)
            {
                log.warn("Could not delete data in new table " + table, e);
            }
        }
        // The id column must exist in idmap, or the ORDER BY names a column called "null".
        String idColName = idmap.get(table.toLowerCase(Locale.ENGLISH));
        ResultSet oldrs = olds.executeQuery("select * from " + table + " order by " + idColName);
        ResultSetMetaData rsmd = oldrs.getMetaData();
         
        // The table name comes from the driver's metadata. For Oracle and SQL Server the name
        // passed in is used instead, and for Informix it is lower-cased.
        String tableName = rsmd.getTableName(1);
        if (nds.isOracle || nds.isMSSQL)
        {
            tableName = table;
        }

        if (nds.isIDS)
        {
            tableName = tableName.toLowerCase(Locale.ENGLISH);
        }
       
        PreparedStatement ps = buildPreparedStatement(tableName, rsmd);
        int currentRow = 0;
        int nextRow = 0;
        ArrayList<Integer> emptyRows = new ArrayList<Integer>();
        while (oldrs.next())
        {

            // Column 1 is read as the old id, so the id column must come first in the old table.
            nextRow = oldrs.getInt(1);

            // The new database assigns ids in sequence, so a row lands on its old id only if every
            // lower id is already taken. Old ids are expected to be distinct and ascending from 1.
            if (nextRow == currentRow + 1)
            {
                // Continuation row, just insert it.
                migrateRow(oldrs, ps, table);
                currentRow++;
                commitCount++;
            }
            else
            {
                // skipped rows, add dummy rows and then the actual data row
                // Store the dummy row IDs in an arraylist in order to delete them
                // from the database before moving on to the next table.
                while (currentRow != nextRow - 1)
                {
                    // Gap filling: old ids 1, 2, 5 lead to dummy rows for ids 3 and 4, so that old
                    // row 5 is generated as id 5 again.
                    insertDummyRow(oldrs, ps, idColName, currentRow + 1, table);
                    currentRow++;
                    commitCount++;
                    emptyRows.add(currentRow);
                    // Inside the gap loop, the commit triggers at exactly commitSz so that long
                    // gaps are committed in batches too.
                    if (!inAutoCommitMode && commitCount == commitSz)
                    {
                        newconn.commit();
                        commitCount=0;
                    }
                }
                migrateRow(oldrs, ps, table);
                currentRow++;
                commitCount++;
            }
            // With the default of 500, a commit follows every 500 inserted rows, dummies included.
            if (!inAutoCommitMode && commitCount >= commitSz)
            {
                newconn.commit();
                commitCount=0;
            }
        }

        oldrs.close();
        ps.close();
        // delete the rows that were added to fill gaps
        Integer emptyRowArray [] = new Integer[0];
        // Dummy rows are removed only after the whole table is inserted. Deleting them earlier
        // would not change the ids already generated.
        for(Integer i : emptyRows.toArray(emptyRowArray))
        {
            news.executeUpdate("DELETE FROM " + tableName + " WHERE "+idmap.get(tableName.toLowerCase(Locale.ENGLISH))+"="+i);
        }
        if(log.isDebugEnabled())
        {
            int count = getRowCount(table);
            log.debug("Table: "+table+" "+count+" row(s)");
        }
        
        if(!isUsingExistingTables)
        {
            // On an empty table, MAX returns SQL NULL, which getInt reads as 0, so the identity is
            // left alone.
            int maxVal = getMaxIdentity(table);
            if (maxVal > 0)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Table: " + table + " max id=" + maxVal);
                }
                // The next generated id follows the highest migrated one. For a max id of 42, the
                // identity restarts at 43, so new rows never collide with migrated ones.
                updateIdentity(table, maxVal + 1);
            }
            // This runs after the identity changes made by resetIdentity and updateIdentity.
            recreatePrimaryKeys(table);
        }
        if (!inAutoCommitMode)
        {
            try
            {
                newconn.commit();
            }
            catch (SQLException e)
            {
                // the rows of this table are not stored: the migration fails
                throw e;
            }
        }
    }

    /**
     * Sets the identity column to a specific starting value
     * @param table the name of the table 
     * @param startVal the value of the next identity
     * @throws SQLException if something goes wrong
     */
    protected void updateIdentity(String table, int startVal) throws SQLException
    {
        String alterTable = null;
        // Only DB2 and Derby get a restart statement. On other databases this method does nothing.
        if (nds.isDB2 || nds.isDerby)
        {
            alterTable = "ALTER TABLE " + table + " ALTER " + idmap.get(table.toLowerCase(Locale.ENGLISH))
                    + " RESTART WITH " + startVal;
            alterTable = DBHelper.injectSchema(alterTable);

        }
        if (alterTable != null)
        {
            news.execute(alterTable);
        }
    }

    /**
     * gets the maximum value for the identity column
     * @param table table name
     * @return the max value
     * @throws SQLException if there is a problem
     */
    protected int getMaxIdentity(String table) throws SQLException
    {
        // -1 means the table has no entry in idmap, so no identity update follows.
        int maxVal = -1;
        String colName = idmap.get(table.toLowerCase(Locale.ENGLISH));
        if (colName != null)
        {
            String sql = "SELECT MAX(" + colName + ") FROM " + table;
            ResultSet rs = news.executeQuery(sql);
            if (rs != null)
            {
                rs.next();
                maxVal = rs.getInt(1);
                rs.close();
            }
        }
        return maxVal;
    }

    
    /**
     * Number of rows in a table
     * @param table table name
     * @return count of rows
     * @throws SQLException if there is a problem
     */
    protected int getRowCount(String table) throws SQLException
    {
        int countVal = 0;
        String sql = "SELECT COUNT(*) FROM " + table;
        ResultSet rs = news.executeQuery(sql);
        if (rs != null)
        {
            rs.next();
            countVal = rs.getInt(1);
            rs.close();
        }
        return countVal;
    }


    /** 
     * Reset the sequencing of the identity column to be the same 
     * as it was on table creation
     * @param table table name
     * @throws SQLException if something goes wrong
     */
    protected void resetIdentity(String table) throws SQLException
    {
        // Each database restarts its identity differently. The statement built here runs at the
        // end, and an exception from it propagates to migrateTable.
        String alterTable = null;
        if (nds.isDB2 || nds.isDerby)
        {
            alterTable = "ALTER TABLE " + table + " ALTER " + idmap.get(table.toLowerCase(Locale.ENGLISH))
                    + " RESTART WITH 1";
            alterTable = DBHelper.injectSchema(alterTable);
        }
        else if (nds.isOracle)
        {
            // If the sequence does not exist yet, the drop fails. That failure is only logged, and
            // the sequence is created afresh.
            String dropSequence = "DROP SEQUENCE " + table + "_seq";
            try
            {
                news.execute(dropSequence);
            }
            catch (SQLException e)
            {
                log.error(e);
            }
            alterTable = "CREATE SEQUENCE " + table + "_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
           
        }
        else if (nds.isIDS)
        {
            // Switching the column to INT and back to SERIAL(1) restarts the Informix counter. If
            // the first step fails, the second is not run. The primary key is added back in
            // recreatePrimaryKeys.
            String alterTableModify = "ALTER TABLE " + table + " MODIFY (" + idmap.get(table.toLowerCase(Locale.ENGLISH))
                    + " INT)";
            try
            {
                news.execute(alterTableModify);
                // Now we need to change the int back to the serial
                alterTable = "ALTER TABLE " + table + " MODIFY ("
                        + idmap.get(table.toLowerCase(Locale.ENGLISH)) + " SERIAL(1))";
            }
            catch (SQLException e)
            {
                log.error(e);
            }
        }
        else if (nds.isMSSQL)
        {
            // Reseed the identity column to 1
            int seed = 1;
            // On SQL Server, the identity is reseeded to 1.
            alterTable = "DBCC CHECKIDENT('" + table + "', RESEED, " + seed + " )";
        }

        if (isDebug)
        {
            log.debug("resetIdentity");
            log.debug(alterTable);

        }
        if (alterTable != null)
        {
            news.execute(alterTable);
        }
    }


    /**
     * Recreates primary keys on the table.  Some tables might be easier, depending
     * on the driver.  This handles any code that needs to be added.
     * @param table table name
     * @throws SQLException 
     */
    protected void recreatePrimaryKeys(String table) throws SQLException
    {
        // Only Informix needs the primary key added back
        if (nds.isIDS && idmap.containsKey(table.toLowerCase(Locale.ENGLISH)))
        {
            if (isDebug)
            {
                log.debug("idmap contains " + table);
            }
            String addPrimaryKey = "ALTER TABLE " + table + " ADD CONSTRAINT PRIMARY KEY ("
                    + idmap.get(table.toLowerCase(Locale.ENGLISH)) + ") CONSTRAINT " + table + "_pk";
            if (isDebug)
            {
                log.debug("addPrimaryKey: " + addPrimaryKey);
            }
            news.execute(addPrimaryKey);
        }
    }
    
    /**
     * Insert a dummy row into table. The dummy row is placed there to
     * fill gaps for identity columns so each row ends up with a unique
     * identifier if we make the column the primary key.
     * All dummy rows are deleted after the main table migrations are done.
     * 
     * @param rs The results from the old database. The metadata is used to
     *        determine which datatypes to use on the PreparedStatement
     * @param ps The prepared statement that will be used to create the dummy row
     * @param idColName The name of the id column in table for this dummy row
     * @param currentRow The current row number
     * @param table Name of the table for this dummy row.
     * @throws HubException
     */
    protected void insertDummyRow(ResultSet rs, PreparedStatement ps,
                                                  String idColName, int currentRow, String table)
            throws HubException
    {
        // Fills the same prepared statement as migrateRow with placeholder values. The id is left
        // for the database to generate, so the dummy row takes the next id in sequence.
        ParameterMetaData pmd = null;
        ResultSetMetaData rsmd = null;
        int paramCount = 0;
        int columnCount = 0;
        try
        {
            pmd = ps.getParameterMetaData();
            rsmd = rs.getMetaData();
            paramCount = pmd.getParameterCount();
            columnCount = rsmd.getColumnCount();
        }
        catch (SQLException e)
        {
            log.error("Exception getting metadata", e);
            throw new HubException(e);
        }

        /*
         * Set the dummy values for the PrepareStatement.
         * The PreparedStatement we create will only have
         * the number of non-identity columns we are interested in
         * setting dummy values for.
         */
        try
        {
            // For Oracle and MySQL (whose driver reports no parameter types), the types come from
            // the old result set. Id columns are skipped exactly as in buildPreparedStatement, so
            // the parameter positions match.
            if(nds.isOracle || "MYSQL".equals(nds.getDBType()))
            {
                // For Oracle and MySQL, the types come from the result set metadata,
                // skipping the auto increment columns.
                int column = 1;
                for (int i = 1; i <= columnCount; i++)
                {
                    if (!isAutoIncrementColumn(rsmd, i, table))
                    {                
                          setDummyParamForType(rsmd.getColumnType(i), column, ps);
                          column++;
                     }
                }
            }
            else
            {
                // The other databases report each parameter's type directly from the prepared
                // statement.
                for (int i = 1; i <= paramCount; i++)
                {
                    setDummyParamForType(pmd.getParameterType(i), i, ps);
                }
            }
        }
        catch (SQLException e)
        {
            log.error("Exception in insertDummyRow while trying to set parameter value", e);
            throw new HubException(e);
        }

        try
        {

            int result = ps.executeUpdate();
            if (result != 1)
            {
                throw new HubException("Bad row count on update during migration:" + result);
            }
        }
        catch (SQLException e)
        {
            log.error("Exception inserting dummy row into table", e);
            throw new HubException(e);
        }
    }

    /**
     * Identifies what columns are to be ignored since they are AutoIncrement columns
     * @param rsmd RSMD metadata
     * @param i the column
     * @param table the table
     * @return true if ignorable
     * @throws SQLException if problems
     */
    protected boolean isAutoIncrementColumn(ResultSetMetaData rsmd, int i, String table)
            throws SQLException
    {
        // A column counts as an id column either if the driver flags it as auto-increment or if
        // its name matches the idmap entry, ignoring case.
        if (rsmd.isAutoIncrement(i))
        {
            return true;
        }
        String tableName = table.toLowerCase(Locale.ENGLISH);
        String idColumn = idmap.get(tableName);
        if (idColumn == null)
        {
            return false;
        }
        else
        {
            String columnName = rsmd.getColumnName(i).toLowerCase(Locale.ENGLISH);
            return columnName.equals(idColumn);
        }
    }

    /**
     * Sets a parameter in a prepared statement, based on the datatype.
     * The code throws a HubException if unable to handle the datatype.
     * To correct the problem, you will need to add the unhandled datatype.
     * 
     * @param type representation of the column type - grab from column metadata
     * @param rscol the column to grab from source
     * @param ps 
     * @param i which parameter on the prepared statement
     * @param rs the result set holding the source data
     * @param tblname the table name
     * @throws SQLException
     * @throws HubException 
     */
    private void setParamForType(int type, int rscol, PreparedStatement ps, int i, ResultSet rs,
                                 String tblname) throws SQLException, HubException
    {

        // The JDBC type of the old column picks the getter and setter. Any type not listed ends
        // the migration with a HubException.
        switch (type)
        {
            case Types.BIGINT:
                ps.setLong(i, rs.getLong(rscol));
                break;
            case Types.BLOB:
            case Types.LONGVARBINARY:
                Blob blob = rs.getBlob(rscol);

                /*
                 * For Oracle and MSSQL, a non-null BLOB is set from its
                 * InputStream instead of directly.
                 */
                if (nds.isOracle || nds.isMSSQL)
                {
                    // For Oracle and SQL Server, a non-null value is passed as a stream with its
                    // length. A null value goes through setBlob or setClob as on the other
                    // databases.
                    if (blob != null)
                    {
                        long length = blob.length();
                        InputStream stream = blob.getBinaryStream();
                        ps.setBinaryStream(i, stream, (int) length);
                    }
                    else
                    {
                        ps.setBlob(i, blob);
                    }
                }
                else
                {
                    ps.setBlob(i, blob);
                }
                break;
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                String value = rs.getString(rscol);
                // i is the parameter position after id columns are skipped, not the column
                // position in the old table.
                if (("mmms_services".equals(tblname)) && (i == 5))
                {
                    // This column of mmms_services gets a fixed value.
                    ps.setString(i, "Mashup Hub Object");
                }
                else
                    ps.setString(i, value);
                break;
            case Types.DATE:
                ps.setDate(i, rs.getDate(rscol));
                break;
            case Types.CLOB:
                /*
                 * For Oracle and MSSQL, a non-null CLOB is set from its
                 * CharacterStream instead of directly.
                 */
                Clob clob = rs.getClob(rscol);
                if (nds.isOracle || nds.isMSSQL)
                {
                    if (clob != null)
                    {
                        long length = clob.length();
                        Reader reader = clob.getCharacterStream();
                        ps.setCharacterStream(i, reader, (int) length);
                    }
                    else
                    {
                        ps.setClob(i, clob);
                    }
                }
                else
                {
                    ps.setClob(i, clob);
                }
                break;
            case Types.DOUBLE:
                ps.setDouble(i, rs.getDouble(rscol));
                break;
            case Types.FLOAT:
                ps.setFloat(i, rs.getFloat(rscol));
                break;
            case Types.NUMERIC:
            case Types.INTEGER:
                ps.setInt(i, rs.getInt(rscol));
                break;
            case Types.SMALLINT:
                ps.setShort(i, rs.getShort(rscol));
                break;
            default:
                throw new HubException("Unhandled datatype in setParamForType; type: " + type
                        + ", parameter#:" + i);
        }
    }

    /**
     * Use a literal value with each data type.
     * @param type
     * @param i
     * @param ps prepared statement
     * @throws SQLException
     * @throws HubException 
     */
    private void setDummyParamForType(int type, int i, PreparedStatement ps) throws SQLException,
            HubException
    {
        switch (type)
        {
            case Types.BIGINT:
                ps.setLong(i, 0L);
                break;
            case Types.BLOB:
            case Types.LONGVARBINARY:
                // One-byte placeholder. The content does not matter because dummy rows are deleted
                // after the table is migrated.
                byte[] dummyBytes = { 0x60 };
                ByteArrayInputStream bais = new ByteArrayInputStream(dummyBytes);
                ps.setBinaryStream(i, bais, 1);
                break;
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                ps.setString(i, "x");
                break;
            case Types.CLOB:
                char[] dummyChars = { 'A' };
                CharArrayReader car = new CharArrayReader(dummyChars);
                ps.setCharacterStream(i, car, 1);
                break;
            case Types.DOUBLE:
                ps.setDouble(i, 0.0);
                break;
            case Types.FLOAT:
                ps.setFloat(i, (float) 0.0);
                break;
            case Types.NUMERIC:
            case Types.INTEGER:
                ps.setInt(i, 0);
                break;
            case Types.SMALLINT:
                ps.setShort(i, (short) 0);
                break;
            case Types.DATE:
                // Dummy dates get the current time. They are deleted along with the rest of the
                // dummy row.
                ps.setDate(i, new Date(System.currentTimeMillis()));
                break;
            default:
                throw new HubException("Unhandled datatype in setDummyParamForType " + type);
        }
    }

    /**
     * Builds a prepared statement for the table, avoids identity columns for now
     * 
     * The current version of this code always names the fields in the insert
     * statement; for Informix the names are unquoted and lower case.
     * 
     * @param table table to migrate to
     * @param rsmd metadata of the old table
     * @return prepared statement that will be used. 
     * @throws SQLException if there is a problem
     */
    private PreparedStatement buildPreparedStatement(String table, ResultSetMetaData rsmd)
            throws SQLException
    {

        // Column list and placeholders skip the same id columns that migrateRow and insertDummyRow
        // skip, so the parameter positions line up.
        int columnCount = rsmd.getColumnCount();
        StringBuffer stmt = new StringBuffer();
        stmt.append("INSERT INTO ");
        // Only databases that received SET SCHEMA get the schema-qualified table name.
        if (!nds.isIDS && !nds.isOracle && !nds.isMSSQL)
        {
            stmt.append(newschema);
            stmt.append('.');
        }
        stmt.append(table);
        stmt.append(" (");
        for (int i = 1; i <= columnCount; i++)
        {
            if (!isAutoIncrementColumn(rsmd, i, table))
            {
                if (nds.isIDS)
                {
                    stmt.append(rsmd.getColumnName(i).toLowerCase(Locale.ENGLISH));
                    // Separators are written only when the current column is not the last one. The
                    // closing quote for the last column is written after the loop, which assumes
                    // the last column is not an id column.
                    if (i != (columnCount))
                    {
                        stmt.append(", ");
                    }
                }
                else
                {
                    // All other databases get quoted column names
                    stmt.append("\"");

                    // Informix returns the field names in lower case
                    if (ods.isIDS)
                    {
                        // Informix reports names in lower case, while quoted names on the other
                        // databases are case-sensitive, so they are upper-cased.
                        stmt.append(rsmd.getColumnName(i).toUpperCase(Locale.ENGLISH));
                    }
                    else
                    {
                        stmt.append(rsmd.getColumnName(i));
                    }
                    if (i != (columnCount))
                    {
                        stmt.append("\", ");
                    }
                }
            }
        }
        if (nds.isIDS)
        {
            stmt.append(") VALUES (");
        }
        else
        {
            stmt.append("\") VALUES (");
        }
        // This loop writes "?, " for every non-id column except the last, and the final "?)"
        // covers the last. For (id, name, descr), the result is "?, ?)", which is two parameters.
        for (int i = 1; i < columnCount; i++)
        {
            if (!isAutoIncrementColumn(rsmd, i, table))
            {
                stmt.append("?, ");
            }
        }
        stmt.append("?)");

        String ps = stmt.toString();
        if (log.isTraceEnabled())
        {
            log.trace("Prepared Statement for migration: " + ps);
        }
        
        return newconn.prepareStatement(ps);
    }
}
