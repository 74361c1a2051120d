package com.ibm.mmms.models.modified;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.models.standard.Std_ServiceImpl;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.BuilderFactory;
import com.ibm.mmms.view.builders.JSON;

import java.io.InputStream;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service model for modified mode. Each record is stored as rows of datakey/datavalue pairs that
 * share recordId, cid, timestamp and ip. Operations with no such mapping throw ActionException.
 */
public class Mod_ServiceImpl extends Std_ServiceImpl {
  private static final Log log = LogFactory.getLog(Mod_ServiceImpl.class);
  /**
   * Read once when the class loads, so later log-level changes are not seen.
   */
  private static boolean isDebug = log.isDebugEnabled();
  
  /**
   * Set by buildViewInProcess(). While true, combined rows go to a builder and end up in
   * preparedView.
   */
  private boolean buildViewInProcess = false;
  private String buildType = "";
  
  private String preparedView = "";
  private Builder builder = null;
  private ModelFactory modelFactory = new ModelFactory();
  
  //Variables for the graph queries.
  static final long DAY_LENGTH = 86400000;
  /**
   * DAY_LENGTH is 24 × 60 × 60 × 1000 = 86,400,000 ms. Both constants are used here only as tags
   * that the timeslot argument is compared against for equality. Slot edges come from calendar
   * changes, never from adding these lengths.
   */
  static final long MONTH_LENGTH = 604800000;
  
  public Mod_ServiceImpl(String name, String vid, String sid,
                         Vector<CDRElementObj> elements, String desc,
                         boolean publish) {
    // Always passes false for publish. When asked, publishing is done by this class's own
    // publish() after the parent is built.
    super(name, vid, sid, elements, desc, false);      
    if (publish)
      publish();
  }
  
  public Mod_ServiceImpl(String sid) {
    super(sid);
    
  }
  
  public Mod_ServiceImpl() {
    
  }
  
  /**
   * Build the service view in the process of retrieving
   * the data from the database
   * @param type type of view builder
   */
  @Override
  public void buildViewInProcess(String type) {
    // Nothing here resets this flag; it stays on for the object's life.
    buildViewInProcess = true;
    buildType = type;
  }
  
  /**
   * Get the prepared view of the service in the appropriate format
   * @return prepared view
   */
  @Override
  public String getPreparedView() {
    return preparedView;
  }
  
  /**
   * Remove the service and all associated data
   * from the application
   */
  @Override
  public boolean remove() {
    // False when the service does not exist or its main rows could not be deleted.
    return delete();
  }
  
  /**
   * Import the rows of a JSON export, each stored as the record thread stores a record in this
   * structure: a row per metric, with the record's cid, ip and timestamp
   */
  @Override
  public boolean importdata(InputStream in) {
    try {
      JSONArray rows = JSONArray.parse(in);
      Vector<CDRElementObj> elements = getCDRElementsForExport();
      // The export lists the newest record first; the oldest is stored first
      for (int i = rows.size() - 1; i >= 0; i--) {
        JSONObject row = (JSONObject) rows.get(i);
        Vector<CDRElementObj> data = new Vector<CDRElementObj>();
        for (CDRElementObj e : elements) {
          if (e.getName().equals("recordId") || e.getName().equals("cid")) continue;
          CDRElementObj d = new CDRElementObj(e.toString());
          Object value = row.get(e.getName());
          d.setValue(value == null ? null : value.toString());
          data.add(d);
        }
        RecordObj r = new RecordObj();
        r.setServiceId(s.getServiceId());
        r.setCid(String.valueOf(row.get("cid")));
        r.setData(data.toArray(new CDRElementObj[0]));
        Database.prepareRecordModified(r);
      }
      return true;
    } catch (Exception e) {
      log.error("Problem handling import data", e);
      return false;
    }
  }

  /**
   * Get the data for this service
   * @param elements CDR elements to get data for
   * @param limits Advanced limits on data
   * @param limit Limit for the number of return records
   * @param sortBy Sort returned records
   * @param sortOrder Order to sort records by
   * @param groupBy How to group returned records
   * @param lastRecordID The last highest record id polled
   * @return Vector of json data
   */
  @Override
  public Vector<String> getServiceData_Master(Vector<CDRElementObj> elements,
                                              Vector<AdvancedLimitObj> limits,
                                              int limit, String sortBy,
                                              String sortOrder,
                                              String groupBy,
                                              long lastRecordID)
      throws ActionException {
    return getServiceData_Master(elements, limits, limit, sortBy,
                                 sortOrder, groupBy, lastRecordID, null);
  }
  
  /**
   * Get the data for this service
   * @param elements CDR elements to get data for
   * @param builder Builder for the view
   * @param limits Advanced limits on data
   * @param limit Limit for the number of return records
   * @param sortBy Sort returned records
   * @param sortOrder Order to sort records by
   * @param groupBy How to group returned records
   * @param lastRecordID The last highest record id polled
   * @return Vector of json data
   */  
  @Override
  public Vector<String> getServiceData_Master(Vector<CDRElementObj> elements,
                                              Vector<AdvancedLimitObj> limits,
                                              int limit, String sortBy,
                                              String sortOrder,
                                              String groupBy,
                                              long lastRecordID,
                                              Builder builder) throws ActionException {    
    //Grouped (combined) data goes the way of getCombinedServiceData
    if (groupBy != null)
      return getCombinedServiceData(elements, groupBy);
    //Check if advanced limits were given
    if (limits != null && limits.size() > 1)
      throw new ActionException("Advanced limit is not supported in modified" + 
          " mode");
    
    // Kept so the limit queries, which take no builder argument, use the same builder. Each call
    // replaces it, and null makes the combine methods fetch one by buildType.
    this.builder = builder;
    //Adjust limit
    if (limit > 0) {
      // Each record is stored as one row per data element. The four fixed columns ride along on
      // every row and get no row of their own, so a record limit becomes a row limit. For example,
      // 10 elements and a limit of 5 give 5 × 6 = 30 rows. With four or fewer elements the product
      // is zero or negative, and processResultSet then reads no rows. A limit of 0 or -1 passes
      // through unchanged.
      int size = elements.size();
      //Adjust for the id, cid, timestamp, and ip elements
      size = size-4;
      limit = limit * size;
    }
    
    // Exactly one advanced limit picks a query. A null regex selects the inclusive start..end
    // range. Otherwise the regex text is matched as an exact value.
    if (limits != null && limits.size() == 1) {
      AdvancedLimitObj alimit = limits.get(0);
      if (alimit.getRegex() == null) //By metric start end
        return getServiceDataByLimit(elements, 
                                     alimit.getMetric(), 
                                     (long) alimit.getStart(),
                                     (long) alimit.getEnd(), 
                                     limit, 
                                     sortBy, 
                                     sortOrder);
      else //By metric regex
        return getServiceDataByLimit(elements, alimit.getMetric(), 
                                     alimit.getRegex(), 
                                     limit, sortBy, sortOrder);
    } else { //Standard limit
      return getServiceData(elements, limit, sortBy, sortOrder, lastRecordID);
    }    
  }
  
  /**
   * Update the cached next record id and the
   * highest record id of this service
   */
  private void updateMaxRecord() {
    // The cache returns -1 when it holds no next id. In that case the next id is MAX(recordId) +
    // 1. An empty table gives NULL, which getInt reads as 0, so the next id is 1. If the query
    // fails the next id stays 1. Either way the value is cached.
    long recordid = CacheManager.getInstance().getNextRecordId(s.getServiceId());
    if (recordid == -1) {
      recordid = 1;
      SQL countq = new SQL("SELECT MAX(recordId) as recordId FROM " + 
                           Database.buildServiceTableName(s.getServiceId()) + " WHERE sid = ?",
                           new VarcharParamSQL(s.getServiceId()));
      try {
        ResultSet rs = Database.query(countq);
        if (rs.next()) {
          int lastId = rs.getInt("recordId");
          lastId++;
          recordid = lastId;
        }
      } catch (Exception e) {
        log.error("Problem getting recordId for record", e);
      }

      //Cache latest counts
      CacheManager.getInstance().putNextRecordId(s.getServiceId(), recordid);
    }
    // The highest id sits one below the next id, so an empty table gives 0.
    setHighestRecordId(recordid -1);  
  }
  
  /**
   * Return the current service data
   * @param elements CDR elements to get data for
   * @param limit Limit for the number of return records
   * @param sortBy Sort returned records
   * @param sortOrder Order to sort records by
   * @param lastRecordID The last highest record id polled
   * @return Vector of json data
   */
  @Override
  public Vector<String> getServiceData(Vector<CDRElementObj> elements,
                                       int limit, String sortBy,
                                       String sortOrder, long lastRecordID) 
      throws ActionException {        
    // Null, not an empty vector, when the service does not exist.
    if (!exists())
      return null;
    
    String query = "SELECT * FROM " + 
                    Database.buildServiceTableName(s.getServiceId()) +
                    " WHERE sid = ?";
    // A non-negative lastRecordID means polling: only newer records are read, and the rows are
    // built without header and footer. The id is appended as a number.
    if(lastRecordID >= 0) {
      query += " AND recordId > " + 
               String.valueOf(lastRecordID);
    }
    //Check to see if sort fields were specified
    if (sortBy != null && sortOrder != null) {
      //Support sorting from main elements only
      if (sortBy.equals("timestamp") ||
          sortBy.equals("cid") || 
          sortBy.equals("ip") ||
          sortBy.equals("recordId"))
        query += " ORDER BY " + sortBy + " " + ("DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC"); 
      else
        throw new ActionException();
    } else if (limit != -1) {
      // Sorting is allowed only on the four fixed columns, and any other sortBy throws. Any order
      // other than DESC, in any case, becomes ASC. Without a sort, a limited query reads newest
      // first so the row cap keeps the latest records.
      query += " ORDER BY recordId DESC";
    }

    SQL sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
    try {
      // The limit caps rows in the query and again while reading.
      ResultSet rs = Database.query(sql, limit);
      //Convert results into something our library will understand      
      Vector<Hashtable<String, String>> rowData = processResultSet(rs, limit);
      // This runs before combining, so the highest id is first reset from the cache and then only
      // raised by rows seen during the combine.
      updateMaxRecord();
      
      //Combine last transactions with last cid, timestamp, and ip
      //And convert into request format
      Vector<String> results = null;
      if (lastRecordID >= 0)
        results = combineResultsNoHeaderFooter(rowData, elements, builder);
      else
        results = combineResults(rowData, elements, builder);
      return results;
    } catch (Exception e) {
      log.error("Error getting service data", e);
      // A failure returns null, the same as a missing service.
      return null;
    }  
  }
  
  @Override
  public Vector<String> getCombinedServiceData(Vector<CDRElementObj> elements,
                                               String groupBy)
      throws ActionException {
    // Grouped data is not supported in this mode; this always throws.
    throw new ActionException();
  }
  
  /**
   * Combine results into a jsonable format without header and footer
   * @param rowData Data to convert
   * @param elements Elements to get data for
   * @param builder Builder for the view
   * @return Jsonable format of the data
   */
  private Vector<String> combineResultsNoHeaderFooter(Vector<Hashtable<String, String>> rowData,
                                                      Vector<CDRElementObj> elements, 
                                                      Builder builder) {
    Vector<String> results = new Vector<String>();
    String s = null;
    int size = rowData.size();
    
    //Fall back to a builder of the configured type
    if (builder == null)
      builder = BuilderFactory.getBuilder(buildType);
    
    for (int i = 0; i < size; i++) {
      s = "";
      // In view mode every entry of results stays "", because values go to the builder, but
      // results still holds one entry per record. Otherwise values are joined with "@ritadata@".
      // For example, 7, a and b become "7@ritadata@a@ritadata@b".
      if (buildViewInProcess) {        
        builder.resetRowAdder();
        builder.prepareRow();
      }
      //Combine cid and timestamp with each value      
      Hashtable<String, String> cols = rowData.get(i);
      for (int j = 0; j < elements.size(); j++) {
        CDRElementObj e = elements.get(j);
        // This writes into the caller's element objects, so after the call they hold the last
        // row's values.
        e.setValue(cols.get(e.getName()));
        
        //Update highest record id
        if ("recordId".equals(e.getName())) {
          // recordId must parse as an int. A non-numeric or larger value throws, and the caller's
          // catch turns that into a null result.
          int recordId = Integer.parseInt(e.getValue());
          if (recordId > getHighestRecordId())
            setHighestRecordId(recordId);           
        } //End if record id
        
        if (buildViewInProcess)
          builder.writeRowValue(e);
        else
          s += e.getValue() + "@ritadata@";        
      } //End for each cdr element
      if (buildViewInProcess)
        builder.endRow();
      //Strip off last separator
      if (s.length() > 0) 
        s = s.substring(0, s.length() - "@ritadata@".length());
      
      //Add row to results
      results.add(s);
    } //End for each row in resultset
    
    // preparedView is replaced only in view mode; otherwise the previous view stays.
    if (buildViewInProcess) {
      //End View
      preparedView = builder.getPrepared();
    }

    return results;
  }
  
  /**
   * Combine results into a jsonable format header,content,footer
   * @param rowData Data to convert
   * @param elements Elements to get data for
   * @param builder Builder for the view
   * @return Jsonable format of the data
   */  
  private Vector<String> combineResults(Vector<Hashtable<String, String>> rowData,
                                        Vector<CDRElementObj> elements,
                                        Builder builder) {
    Vector<String> results = new Vector<String>();
    String s = null;
    int size = rowData.size();
    
    if (builder == null)
      builder = BuilderFactory.getBuilder(buildType);
        
    // Unlike the incremental variant, headers are written before the first row.
    if (buildViewInProcess) {
      //Start view
      builder.setHeaders(elements);
    } 
    
    for (int i = 0; i < size; i++) {
      s = "";
      if (buildViewInProcess) {        
        builder.resetRowAdder();
        builder.prepareRow();
      }
      //Combine cid and timestamp with each value      
      Hashtable<String, String> cols = rowData.get(i);
      for (int j = 0; j < elements.size(); j++) {
        CDRElementObj e = elements.get(j);
        e.setValue(cols.get(e.getName()));
        
        //Update highest record id
        if ("recordId".equals(e.getName())) {
          int recordId = Integer.parseInt(e.getValue());
          if (recordId > getHighestRecordId())
            setHighestRecordId(recordId);           
        } //End if record id
        
        if (buildViewInProcess)
          builder.writeRowValue(e);
        else
          s += e.getValue() + "@ritadata@";
      } //End for each cdr element
      if (buildViewInProcess)
        builder.endRow();
      //Strip off last separator
      if (s.length() > 0)  
        s = s.substring(0, s.length() - "@ritadata@".length());
      
      //Add row to results
      results.add(s);      
    } //End for each row in resultset
    
    if (buildViewInProcess) {
      //End view
      preparedView = builder.getPrepared();
    }
    return results;
  }
  
  /**
   * Convert resultset into a jsonable format 
   * @param rs Resultset to convert
   * @param limit Maximum number of rows to read, -1 for all
   * @return Jsonable results
   */
  private Vector<Hashtable<String, String>> processResultSet(ResultSet rs,                                                             
                                                             int limit) {
    // One Hashtable per record, mapping each datakey to its datavalue plus the recordId, cid,
    // timestamp and ip columns. A failure returns what was gathered so far, never null.
    Vector<Hashtable<String,String>> results = new Vector<Hashtable<String,String>>();
    
    String lastTrans = "";
    String currTrans = "";
    String lastCid = "";
    String lastTimestamp = "";
    String lastIp = "";
    Hashtable<String, String> col = new Hashtable<String, String>();
    int row = 0;
    
    try {      
      while (rs.next() && (limit == -1 || row < limit)) {
        currTrans = rs.getString("recordId");
        // A record is closed when recordId changes, so all rows of one record must arrive next to
        // each other. If another record's rows come between them, the record is split into several
        // entries.
        if (!currTrans.equals(lastTrans)) { //This is a new transaction?
          if (col != null && col.size() != 0) {
            col.put("recordId", lastTrans);
            col.put("cid", lastCid);
            col.put("timestamp",
                    lastTimestamp);
            col.put("ip", lastIp);
            results.add(col);            
          } //End if col size not empty
          col = new Hashtable<String, String>();
        } //End if new transaction
        try {
          // Hashtable rejects null keys and values. A null datavalue makes put throw, and the
          // catch stores "" instead. A null datakey throws again inside the catch and ends the
          // whole read through the outer catch.
          col.put(rs.getString("datakey"), 
              rs.getString("datavalue"));
        } catch (Exception e) { //No data value for this column?
          col.put(rs.getString("datakey"), "");
        } //Set value to empty String

        // The fixed columns are taken from the last row read, so every row of a record is expected
        // to carry the same cid, timestamp and ip.
        lastTrans = rs.getString("recordId");
        lastCid = rs.getString("cid");
        lastTimestamp = rs.getString("timestamp");
        lastIp = rs.getString("ip");
        row++;
      } //End while result set
      
      // The loop only emits a record when the next one starts, so the last record is flushed here.
      // lastTrans stays "" only when no row was read. Because limit counts rows, the flushed
      // record can be cut short when the cap falls in the middle of it.
      if (!"".equals(lastTrans)) { //Write last transactions
        col.put("recordId", lastTrans);
        col.put("cid", lastCid);
        col.put("timestamp",
                lastTimestamp);
        col.put("ip", lastIp);
        results.add(col);
      } //End if not empty
      
    } catch (Exception e) {
      log.fatal("Error processing data for export", e);
    }
    
    return results;
  }
  
  /**
   * One entry per result row, keyed by the grouped column plus either SUM(sumed) or COUNT(*).
   */
  public Vector<Hashtable<String,String>> processResultSet(ResultSet rs,
      String grouped, String sumed) {
    Vector<Hashtable<String,String>> results = new Vector<Hashtable<String,String>>();

    try {      
      while (rs.next()) {
          
        Hashtable<String,String> col = new Hashtable<String,String>();
        col.put(grouped,rs.getString(grouped));
        if (!"".equals(sumed)) {
          col.put("SUM("+sumed+")",rs.getString("sum"));
        }
        else {
          int cnt = Integer.parseInt(rs.getString("count"));
          int total = this.getCDRElements().size();
          // Each record contributes one row per CDR element, so the raw row count is divided by
          // the element count. For example, 60 rows with 6 elements gives 10. The division
          // truncates. With no elements it throws, and the catch returns the rows gathered so far.
          // A null sumed takes the SUM branch.
          col.put("COUNT(*)","" + (cnt/total));
        }
        results.add(col);
      }
    } catch (Exception e) {
      log.fatal("Error processing data for export",e);
    }
    return results;
  }
  
  /**
   * Advanced limits are not supported in modified mode
   * @param elements CDR elements to get data for
   * @param limits Advanced limits to use
   * @return never returns
   */
  @Override
  public Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElementObj> elements,
                                       Vector<AdvancedLimitObj> limits) 
      throws ActionException {
    // Always throws; advanced limits have no mapping here.
    throw new ActionException();
 }
  
  /**
   * Return the data by the specified metric between
   * the specified range.
   * @param elements CDR elements to get data for
   * @param limitby The metric to limit by    
   * @param start Lower limit of range
   * @param end Upper limit of range
   * @param limit Limit of data returns
   * @param sortBy Sort returned records
   * @param sortOrder Order to sort records by
   * @return Vector of json data
   */   
  @Override
  public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> elements,
                                              String limitby,
                                              long start,
                                              long end, int limit,
                                              String sortBy, String sortOrder)
      throws ActionException {
    if (!exists())
      return null;
    
    String query = "";
    LinkedList<Param> params = new LinkedList<Param>();        

    // recordId and timestamp are real columns and use an inclusive BETWEEN. Any other metric first
    // finds the records whose value for that key casts into the range, then fetches all rows of
    // those records.
    if (limitby.equals("recordId") || 
        limitby.equals("timestamp")) {
      query = "SELECT * FROM " + 
          Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND " + limitby + 
          " BETWEEN ? AND ?";
      params.addLast(new VarcharParamSQL(s.getServiceId()));
      params.addLast(new LongParamSQL(start));
      params.addLast(new LongParamSQL(end));
    } else {
      String subquery = "SELECT recordId FROM " +
                        Database.buildServiceTableName("mmms_offering_data") +
                        " WHERE sid = ? AND datakey = ? AND " + 
                        ("mysql".equals(Config.dbtype) ? "CAST(datavalue as SIGNED)" : "CAST(datavalue as BIGINT)") + " BETWEEN ? AND ?";
      query = "SELECT * FROM " + 
          Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ?";
      params.addLast(new VarcharParamSQL(s.getServiceId()));
      
      try {
        ResultSet tmp = Database.query(new SQL(subquery, 
                                               new VarcharParamSQL(s.getServiceId()),
                                               new VarcharParamSQL(limitby),
                                               new LongParamSQL(start),
                                               new LongParamSQL(end)));
        
        // Builds one "recordId = ?" term per matching record and adds its parameter in the same
        // order, after the sid. For example, matches 4 and 9 give " AND (recordId = ? OR recordId
        // = ?)". The length of the bare prefix is kept in as so the no-match case can be detected
        // below.
        String append = " AND (";
        int as = append.length();
        while (tmp.next()) {
          append +=  "recordId = ? OR ";          
          params.addLast(new LongParamSQL(
            tmp.getLong("recordId")));
        } //End while rows
        
        //Strip off last or
        append = append.substring(0, append.length() - " OR ".length());
        // With no matches the strip above cuts into the prefix itself and leaves it shorter than
        // as. The query then gets " AND 1=2", which returns no rows rather than every row of the
        // service.
        if (append.length() > as)
          query += append + ")";
        else
          query += " AND 1=2";
        
      } catch (Exception e) {
        log.error("Problem getting data", e);
        return null;
      } //End try/catch
    } //End if column limit
    if (sortBy != null && sortOrder != null) {
      //Make sure sortBy is on the main elements only
      if (sortBy.equals("timestamp") ||
          sortBy.equals("cid") || 
          sortBy.equals("ip") ||
          sortBy.equals("recordId"))
        query += " ORDER BY " + sortBy + " " + ("DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC");
      else
        throw new ActionException();
    } else if (limit != -1) {
      query += " ORDER BY recordId DESC";
    }
  
    try {
      ResultSet rs = Database.query(new SQL(query,params.toArray(
                                     new Param[0])), limit);
      Vector<Hashtable<String, String>> rowData = 
        processResultSet(rs, limit);
      updateMaxRecord();
      
      return combineResults(rowData, elements, builder);
    } catch (Exception e) {
      log.error("Problem getting data", e);
    }    
    return null;
  }
    
  /**
   * Return the data whose specified metric
   * equals the given value.
   * @param elements CDR elements to get data for
   * @param limitby The metric to limit by    
   * @param toMatch Metric value must equal this value
   * @param limit Limit of data returns
   * @param sortBy Sort returned records
   * @param sortOrder Order to sort records by
   * @return Vector of json data
   */       
  @Override
  public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> elements,
                                              String limitby,
                                              String toMatch,
                                              int limit, String sortBy,
                                              String sortOrder)
      throws ActionException {
    if (!exists())
      return null;
    
    ResultSet rs = null;
    // Fixed columns are compared directly. The element's type decides whether toMatch is bound as
    // text or parsed as a long. A non-numeric value for a numeric column throws inside the try and
    // yields null.
    if (limitby.equals("cid") ||
        limitby.equals("ip") ||
        limitby.equals("timestamp") ||
        limitby.equals("recordId")) {
      CDRElementObj e = getElement(limitby);
      //Text columns are matched as strings, others as numbers
      boolean textMatch = e.getType().equals("string") || 
          e.getType().equals("text");
      String query = "SELECT * FROM " + 
      Database.buildServiceTableName("mmms_offering_data") +
        " WHERE sid = ? AND " + limitby +
        " = ?";
      if (sortBy != null && sortOrder != null) {
        if (sortBy.equals("timestamp") ||
            sortBy.equals("cid") || 
            sortBy.equals("ip") ||
            sortBy.equals("recordId"))
          query += " ORDER BY " + sortBy + " " + ("DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC");
        else
          throw new ActionException();
      } else if (limit != -1) {
        query += " ORDER BY recordId DESC";
      }
      try {
        Param match = textMatch ? new VarcharParamSQL(toMatch) 
            : new LongParamSQL(Long.parseLong(toMatch));
        rs = Database.query(new SQL(query, new VarcharParamSQL(s.getServiceId()), match), limit);
        Vector<Hashtable<String, String>> rowData = 
          processResultSet(rs, limit);
        updateMaxRecord();
        
        return combineResults(rowData, elements, builder);
      } catch (Exception ex) {
        log.error("Problem selecting all data for limit by", ex);
      }
    } else {
      // Other metrics match records whose datakey equals limitby with exactly this datavalue, then
      // return all rows of those records. The sid is bound twice, once for the outer query and
      // once for the subquery.
      String query = "SELECT * FROM " + 
      Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND recordId IN " +
      "(SELECT recordId FROM " + 
      Database.buildServiceTableName("mmms_offering_data") + 
      " WHERE sid = ? AND datakey = ? AND datavalue = ?)";
      if (sortBy != null && sortOrder != null) {
        //Make sure sortBy is on the main elements only
        if (sortBy.equals("timestamp") ||
            sortBy.equals("cid") || 
            sortBy.equals("ip") ||
            sortBy.equals("recordId"))
          query += " ORDER BY " + sortBy + " " + ("DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC");
        else
          throw new ActionException();
        } else if (limit != -1) {
        query += " ORDER BY recordId DESC";
      }
 
      try {
        rs = Database.query(new SQL(query, new VarcharParamSQL(s.getServiceId()),
                                    new VarcharParamSQL(s.getServiceId()),
                                    new VarcharParamSQL(limitby),
                                    new VarcharParamSQL(toMatch)), limit);
        Vector<Hashtable<String, String>> rowData = 
          processResultSet(rs, limit);      
          updateMaxRecord();
        return combineResults(rowData, elements, builder);
       } catch (Exception e) {
        log.error("Problem with get data by limit", e);
      }
    }   
    return null;    
  }
  
  
  
  /**
   * Get the count of hits
   * @param whereElement Element whose value the hits must match
   * @param groupby Field to count distinct hits by
   * @return Hits as a long
   */
  @Override
  public long countHits(CDRElementObj whereElement, String groupby)
      throws ActionException {
    if (!exists())
      return 0;
    
    long recordid = 0;
    
    //Check to see if the group by is a default field
    if (groupby != null && groupby.length() > 0
        && !groupby.equals("cid")
        && !groupby.equals("recordId")
        && !groupby.equals("ip")
        && !groupby.equals("timestamp"))
      throw new ActionException();
    
    String count = "recordId";
    if (groupby != null && (groupby.equals("cid")
        || groupby.equals("recordId")
        || groupby.equals("ip")
        || groupby.equals("timestamp")))
      count = "DISTINCT(" + groupby + ")";
    
    String endGroup = "";
    // On ids the count is grouped, and the read below takes the first row only.
    if (null != groupby)
      if (Config.dbtype.equals("ids")) {
        count = groupby;
        endGroup = " GROUP BY " + groupby;
      }
    
    if (whereElement != null) {       
      SQL sql;
      
      // cid and ip stand in every row of a record, so its rows are counted once
      if (whereElement.getName().equals("cid") 
          || whereElement.getName().equals("ip"))
        sql = new SQL("SELECT COUNT(" + (count.equals("recordId") ? "DISTINCT(recordId)" : count) + ") as count" + 
                      " FROM mmms_offering_data WHERE sid = ? AND " + 
                      whereElement.getName() + " = ?" + endGroup,
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(whereElement.getValue()));
      else
        sql = new SQL("SELECT COUNT(" + count + ") as count" + 
                      " FROM mmms_offering_data WHERE sid = ? AND " + 
                      "datakey = ? AND datavalue = ?" + endGroup,
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(whereElement.getName()),
                      new VarcharParamSQL(whereElement.getValue()));
      
      //Getting a count of the data table
      try {
        ResultSet rs = Database.query(sql, true); //Use cache
        if (rs.next()) {
          long lastId = rs.getLong("count");
          recordid = lastId;
        }
      } catch (Exception e) {
        log.error("Problem getting recordId for record", e);
        return 0;
      }
    } else if (groupby == null) { //Simple recordId count!
      // With no filter and no grouping, the highest record id stands in for the count. It comes
      // from the cached next id minus one or from the first row of a descending id list. It
      // matches the number of records only while ids run from 1 without gaps.
      recordid = CacheManager.getInstance().getNextRecordId(s.getServiceId());
      if (recordid == -1) {
        recordid = 0;
        SQL sql = new SQL("SELECT DISTINCT(" + count + ") FROM " + 
                      "mmms_offering_data WHERE sid = ? ORDER BY recordId DESC",
                      new VarcharParamSQL(s.getServiceId()));
        //Determine the id of the last record
      
        //Getting a count of the data table
        try {
          ResultSet rs = Database.query(sql, true); //Use cache
          if (rs.next()) {
            int lastId = rs.getInt("recordId");
            recordid = lastId;
          }
        } catch (Exception e) {
          log.error("Problem getting recordId for record", e);
          return 0;
        }
      } else {
        recordid--; //Use as your count
      }
    } else {
    SQL sql = new SQL("SELECT COUNT(" + count + ") as count" + 
                      " FROM mmms_offering_data" +
                      " WHERE sid = ?" + endGroup, new VarcharParamSQL(s.getServiceId()));
      //Getting a count of the data table
      try {
        ResultSet rs = Database.query(sql, true); //Use cache
        if (rs.next()) {
          long lastId = rs.getLong("count");
          recordid = lastId;
        }
      } catch (Exception e) {
        log.error("Problem getting recordId for record", e);
        return 0;
      }
    }    
    return recordid;
  }
  
  /**
   * Get the count of hits for a given vendor by their name
   * @param where Element name the hits must match
   * @param is Value the element must have
   * @param vpk Vendor id
   * @param admin If requesting by an admin, should not check vendor id
   * @param groupby Group countHits by 
   * @return Hits as a long
   */ 
  @Override
  public long aggregateCountHits(String where, String is, String vpk, boolean admin, String groupby)
      throws ActionException {
    long recordid = 0;
    
    //Check to see if the group by is a default field
    if (groupby != null && groupby.length() > 0
        && !groupby.equals("cid")
        && !groupby.equals("recordId")
        && !groupby.equals("ip")
        && !groupby.equals("timestamp"))
      throw new ActionException();
    
    String count = "recordId";
    // ids takes DISTINCT without parentheses; other databases wrap the column in them.
    if (groupby != null) {
      if(Config.dbtype.equals("ids")) {
        count = "DISTINCT " + groupby + "";
      } else {
        count = "DISTINCT(" + groupby + ")";
      }
    }
    
    if (where != null && is != null) {
      SQL sql;
     
      if (where.equals("cid") 
          || where.equals("ip")) {
        // Non-admin counts only the services of vendor vpk; admin counts rows of every service.
        // cid and ip stand in every row of a record, so without groupby each record (sid,
        // recordId) is counted once
        String select = groupby == null ? "SELECT COUNT(*) as count FROM (SELECT DISTINCT sid, recordId" : "SELECT COUNT(" + count + ") as count";
        String from = groupby == null ? ") t" : "";
        if (!admin) {
          sql = new SQL(select + 
                        " FROM mmms_offering_data" + 
                        " WHERE " + where + " = ? AND " +
                        "sid IN (SELECT sid FROM mmms_services" + 
                        " WHERE vid = ?)" + from,
                        new VarcharParamSQL(is), new VarcharParamSQL(vpk));
        } else {
          sql = new SQL(select + 
              " FROM mmms_offering_data" + 
              " WHERE " + where + " = ? AND " +
              "sid IN (SELECT sid FROM mmms_services)" + from,
              new VarcharParamSQL(is));
        }
      } else { //Count by the data table
        if (!admin) { //Not an administrator
          sql = new SQL("SELECT COUNT(" + count + ") as count" + 
                        " FROM mmms_offering_data" +
                        " WHERE datakey = ? AND datavalue = ? AND sid" +
                        " IN (SELECT sid FROM mmms_services" +
                        " WHERE vid = ?)", new VarcharParamSQL(where),
                        new VarcharParamSQL(is),
                        new VarcharParamSQL(vpk));
        } else {
          sql = new SQL("SELECT COUNT(" + count + ") as count" + 
              " FROM mmms_offering_data" +
              " WHERE datakey = ? AND datavalue = ? AND sid" +
              " IN (SELECT sid FROM mmms_services" +
              ")", new VarcharParamSQL(where),
              new VarcharParamSQL(is));
        }
      } //End else count by data table
      
      //Getting a count of the data table
      try {
        ResultSet rs = Database.query(sql, true); //Use cache
        if (rs.next()) {
          long lastId = rs.getLong("count");
          recordid = lastId;
        }
      } catch (Exception e) {
        log.error("Problem getting recordId for record", e);
        return 0;
      }
    } else {
      // Without where/is, this sums each of the vendor's services' highest record ids (with
      // groupby, their numbers of distinct values of that column). For example, 40 and 15 give
      // 55. A failure on any one service makes the whole result 0.
      Vector<Service> s = modelFactory.getVendorModel((Object) vpk).getServices(false);
      for (int i = 0; i < s.size(); i++) {
        Service tmps = s.get(i);
        SQL sql = new SQL("SELECT DISTINCT(" + (groupby != null ? groupby : "recordId") + ") FROM " + 
                          "mmms_offering_data WHERE sid = ? ORDER BY recordId DESC",
                          new VarcharParamSQL(tmps.getServiceId()));
        //Determine the id of the last record
      
        //Getting a count of the data table
        try {
          ResultSet rs = Database.query(sql, true); //Use cache
          if (groupby != null) {
            while (rs.next()) recordid++;
          } else if (rs.next()) {
            int lastId = rs.getInt("recordId");
            recordid += lastId;
          }
        } catch (Exception e) {
          log.error("Problem getting recordId for record", e);
          return 0;
        }            
      } //End for services  
    } //End aggregate
    
    return recordid;
  }
    
  @Override
  public double averageElement(String element, CDRElementObj whereElement) {
    if (!exists())
      return 0.0;
    
    //Cast the value to a number on databases that need it
    String fill;
    // On db2, ids and mssql the value is cast to BIGINT before averaging. Other databases average
    // datavalue as stored.
    if (!"db2".equals(Config.dbtype) && !"ids".equals(Config.dbtype) && !"mssql".equals(Config.dbtype))
      fill = "datavalue";
    else
      fill = "CAST(datavalue AS BIGINT)";

    SQL sql = null;
    if (whereElement != null) {
      //When where clause is specified, join with data too
      long recordid = CacheManager.getInstance().getNextRecordId(s.getServiceId());
      if (recordid == -1) {
        recordid = 1;            
        String countq = "SELECT MAX(recordId) as recordId FROM " + 
                        "mmms_offering_data WHERE sid = ?";
      
        SQL sqlstmt = new SQL(countq, new VarcharParamSQL(s.getServiceId()));
        try {
          ResultSet rs = Database.query(sqlstmt, true); //Use cache
          if (rs.next()) {
            int lastId = rs.getInt("recordId");
            lastId++;
            recordid = lastId;
          }
        } catch (Exception e) {
          log.error("Problem getting recordId for record", e);
          return 0.0;
        }
      }
        
      // A next id of 1 means the service has no records yet.
      if (recordid == 1)
        return 0.0;
    
      // The where-filtered average looks only at the most recent records, with ids above
      // lowerlimit and below the next id. For example, a next id of 1200 gives ids 701 to 1199. At
      // 500 or below the window starts at id 1.
      long lowerlimit = 0;
      if (recordid > 500)
        lowerlimit = recordid - 500;
      
      // cid and ip are columns of every row of a record
      if (whereElement.getName().equals("cid") || whereElement.getName().equals("ip"))
        sql = new SQL("SELECT AVG(" + fill + ") AS average FROM " + 
                      "mmms_offering_data WHERE " +
                      "sid = ? AND datakey = ? AND " + whereElement.getName() + " = ? AND " +
                      "recordId < ? AND recordId > ?",
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(element),
                      new VarcharParamSQL(whereElement.getValue()),
                      new LongParamSQL(recordid),
                      new LongParamSQL(lowerlimit));
      else
        sql = new SQL("SELECT AVG(" + fill + ") AS average FROM " + 
                      "mmms_offering_data WHERE " +
                      "sid = ? AND " + 
                      "datakey = ? AND " +
                      "recordId IN (SELECT " +
                      "recordId FROM " + 
                      "mmms_offering_data WHERE " + 
                      "sid = ? AND " +
                      "datakey = ? AND " + 
                      "datavalue = ? AND " +
                      "recordId < ? AND " +
                      "recordId > ?)", 
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(element),
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(whereElement.getName()),
                      new VarcharParamSQL(whereElement.getValue()),
                      new LongParamSQL(recordid),
                      new LongParamSQL(lowerlimit));
    } else { 
      //Where clause not specified, get count just from data table
      sql = new SQL("SELECT AVG(" + fill + ") AS average FROM " + 
                    "mmms_offering_data WHERE " + 
                    "sid = ? AND " +
                    "datakey = ?",
                    new VarcharParamSQL(s.getServiceId()),
                    new VarcharParamSQL(element));      
    }
    try {
      ResultSet rs = Database.query(sql.toStringAndIntern(), true); //Use cache
      // AVG over no rows gives SQL NULL, and getDouble returns 0.0 for it, the same value as a
      // missing row or a failure.
      if (!rs.next())
        return 0.0;
      
      return rs.getDouble("average");
    } catch (Exception e) {
      log.error("Error average element: " + element, e);
      return 0.0;
    }        
  }
  
  @Override
  public boolean updateCDR(String name, String type, String required,
                        String enums) {
    // An existing element keeps its stored type, so the type argument only matters when adding.
    // The change test compares the name:type:required:enums strings.
    CDRElementObj e = super.s.getElement(name);
    if (e != null) {
      CDRElementObj tmp = new CDRElementObj(name + ":" + 
          e.getType() + ":" + required + ":" + enums);
      if (!tmp.toString().equals(e.toString())) {        
        if (isDebug)
          log.debug("Updating offering column");
        //Update element
        updateElement(tmp);
        alterOfferingColumn();
      }
    } else {            
      CDRElementObj tmp = new CDRElementObj(name + ":" + 
                                            type + ":" + 
                                            required + ":" + 
                                            enums);
      addElement(tmp);
      // When this returns false the element has already been added to the model, and the cache is
      // not updated.
      if (!alterOfferingColumn())
        return false;
    }

    //Update cache
    try {
      CacheManager.getInstance().getCache().put(s);
    } catch (NullCacheException ex) {
      // Cache failures are logged only when caching is enabled, and the method still returns true.
      if (Config.cache) {
        log.warn("Error putting model in cache: " +  s.getIdentityKey() + " " + ex.getMessage());
      }
    } catch (Exception ex) {
      if (Config.cache) {
        log.warn("Error putting model in cache: " +  s.getIdentityKey(), ex);
      }
    }
    
    return true;
    
  }
 
  
  @Override
  public int prune(String datefield, long start) {
    String sql = "";
    int removed = 0;    
    
    if (!datefield.equals("timestamp")) {
      if (Config.dbtype.equals("mysql"))
        sql = "SELECT * FROM " + 
        Database.buildServiceTableName("mmms_offering_data") + " WHERE " + 
        "sid = ? AND " +
        "datakey = ? AND " + 
        "datavalue" + 
        " < ?";
      else {
    	sql = "SELECT recordId from (" +
    		  "SELECT recordId," +
    		  "datavalue" +  
              " FROM " + Database.buildServiceTableName("mmms_offering_data") +
              " WHERE sid = ? AND " +
              "datakey = ?) t " +
              "where CAST(t.datavalue" + 
              " as BIGINT) < ?";
      }
      
      SQL psql = new SQL(sql, new VarcharParamSQL(s.getServiceId()),
    		  			 new VarcharParamSQL(datefield),
    		  			 new LongParamSQL(start));
      try {
        ResultSet rs = Database.query(psql, true);
        
        // Each matching record is deleted with its own statement, and removed counts records
        // rather than rows. MySQL compares datavalue as stored, while other databases cast it to
        // BIGINT inside a derived table.
        while (rs.next()) {
          String prune = "DELETE FROM " + 
          Database.buildServiceTableName("mmms_offering_data") + 
                          " WHERE sid = ? AND " +
                          "recordId = ?";
          SQL premove = new SQL(prune, new VarcharParamSQL(s.getServiceId()),
                                new IntParamSQL(rs.getInt("recordId")));
          Database.update(premove);
          removed++;
        } //End while   

      } catch (Exception e) {
        log.error("Error with prune", e);
      } //End try/catch
    } else {
      String prune = "DELETE FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND " + datefield + 
                     " < ?";
      try {
        removed = Database.update(new SQL(prune, new VarcharParamSQL(s.getServiceId()), new LongParamSQL(start)));
        // Each record has one row per element, and the parent's element list is two longer than
        // the rows one record holds here. For example, 8 elements mean 6 rows per record, so 36
        // deleted rows report 6.
        int size = this.getCDRElements().size() - 2;
        if (removed > 0)
          removed = removed / size;
        
      } catch (Exception e) {
        log.error("Error pruning data", e);
      }
    }     
    return removed;    
  }
  
  /**
   * The metric's values are its rows of the shared data table
   */
  @Override
  protected SQL metricDataRemoval(String metric) {
    return new SQL("DELETE FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE sid = ? AND datakey = ?",
        new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric));
  }

  @Override
  public int prune(String datefield, long start, long end) throws ActionException {
    // Always throws, as do the other unsupported overrides below.
    throw new ActionException("Not implemented");
  }
  
  @Override
  public int pruneByMetric(String metric,String is,String value) throws ActionException {
    throw new ActionException();
  }
  
  @Override
  public Vector<IPBundleObj> getWeightedIps(String ipel) throws ActionException {
    throw new ActionException("Not implemented");
  }
  
  @Override
  public Vector<WeightedBundleObj> getWeightedList(String el) throws ActionException {
    throw new ActionException("Not implemented");
  }
  
  /**
   * Sums a metric per time slot of the timestamp, each slot timeslot long from start, as the
   * traditional structure does; the metric's values are the data rows of its key.
   */
  @Override
  public Builder sumPerTimeslot(String metric, String datefield, long start, long end, long timeslot,
      String where, String is, long highestId) throws ActionException {
    if (!exists())
      return null;
    if (!datefield.equals("timestamp"))
      throw new ActionException();
    String table = Database.buildServiceTableName(s.getServiceId());
    LinkedList<Param> params = new LinkedList<Param>();
    String query = "SELECT recordId, timestamp, datavalue FROM " + table +
        " WHERE sid = ? AND datakey = ? AND timestamp BETWEEN ? AND ? AND recordId > ?";
    params.addLast(new VarcharParamSQL(s.getServiceId()));
    params.addLast(new VarcharParamSQL(metric));
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));
    params.addLast(new LongParamSQL(highestId));
    if (where != null && is != null) {
      query += " AND recordId IN (SELECT recordId FROM " + table + " WHERE sid = ? AND datakey = ? AND datavalue = ?)";
      params.addLast(new VarcharParamSQL(s.getServiceId()));
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    query += " ORDER BY timestamp ASC";
    try {
      ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])), true);
      JSON builder = new JSON();
      DecimalFormat f = new DecimalFormat("0.#####");
      double sum = 0;
      long slot = start;
      while (rs.next()) {
        if (rs.getLong("recordId") > getHighestRecordId())
          setHighestRecordId(rs.getLong("recordId"));
        long pos = rs.getLong("timestamp");
        while (pos >= slot + timeslot) {
          if (sum > 0)
            builder.writeRow("\"" + datefield + "\": " + slot + ", \"" + metric + "\": " + f.format(sum));
          slot += timeslot;
          sum = 0;
        }
        sum += rs.getDouble("datavalue");
      }
      if (sum > 0)
        builder.writeRow("\"" + datefield + "\": " + slot + ", \"" + metric + "\": " + f.format(sum));
      return builder;
    } catch (Exception e) {
      log.error("Error getting service field data " + e);
      return null;
    }
  }

  @Override
  public Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot, 
      String where, String is, long highestId) throws ActionException{
    if (!exists())
      return null;
    
    if (!datefield.equals("timestamp"))
      throw new ActionException();
    
    LinkedList<Param> params = new LinkedList<Param>();
    
    // GROUP BY recordId yields one row per record, so hits counts records in a slot, not data
    // rows. Slots without hits produce no output row.
    String query = "SELECT timestamp FROM " + 
        Database.buildServiceTableName(s.getServiceId()) + " WHERE " + 
        "sid = ? AND timestamp" + 
        " BETWEEN ? AND ?";
    params.addLast(new VarcharParamSQL(s.getServiceId()));
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));
    if (where != null && is != null) {
      query += " AND datakey = ? AND " +
               "datavalue = ?";
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    
    query += " GROUP BY recordId, timestamp ORDER BY " +
             "timestamp ASC";

    try {
      ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])));

      JSON builder = new JSON();
      int hits = 0;
      long pos = start;
      Date lastDate = null;
      // Labels are local time with no zone offset.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
      while (rs.next()) {
        pos = Long.parseLong(rs.getString("timestamp"));
        Date d = new Date(pos);
        if (lastDate != null) {
          // Slots follow calendar changes read through the Date getters, which use the default
          // time zone. A day slot closes when the day of the month differs from the previous
          // row's. A month slot closes when the month differs. Any other timeslot value never
          // closes a slot, so all hits land in one final row. The label is the previous row's
          // timestamp, that is, the last hit of the closing slot.
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
              lastDate.setDate(lastDate.getDate() + 1);
              hits = 0;
            }
          } else if (timeslot == Mod_ServiceImpl.MONTH_LENGTH) {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
              lastDate.setMonth(lastDate.getMonth() + 1);
              hits = 0;
            }
          }
        }
        hits++;
        lastDate = d;
      } //End while
      
      //Write the last timeslot
      if (hits > 0) {
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
      }
      return builder;      
    } catch (Exception e) {
      log.error("Error getting service field data " + e);
      return null;
    }      
  }
  
  @Override
  public Builder aggregateHitsPerTimeslot(String vpk, boolean admin,
      String datefield, long start, long end,
      long timeslot, String where,
      String is) throws ActionException {
    // Admin spans all services; otherwise only those of vendor vpk.
    if (!datefield.equals("timestamp"))
      throw new ActionException();
    
    LinkedList<Param> params = new LinkedList<Param>();
    String whereClause = "";
    if (!admin) {
      whereClause = " WHERE vid = ?";
      params.addLast(new VarcharParamSQL(vpk));      
    }
    String whereClause2 = "";
    if (where != null && is != null) {
      whereClause2 = " AND datakey = ? AND " +
                               "datavalue = ?";
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    
    String query = "SELECT timestamp FROM " + 
    Database.buildServiceTableName(s.getServiceId()) + 
    " WHERE timestamp BETWEEN ? AND ? AND " +
    "sid IN (SELECT sid" +
    " FROM mmms_services" + whereClause + ")" + 
    whereClause2 +
    " GROUP BY sid, recordId, timestamp ORDER BY " +
    "timestamp ASC";
    
    // Start and end go to the front because the BETWEEN placeholders come first in the query text.
    // The optional vendor id and the key/value parameters added above follow them.
    params.addFirst(new LongParamSQL(end));
    params.addFirst(new LongParamSQL(start));
    
    try {
      ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])));

      JSON builder = new JSON();
      int hits = 0;
      long pos = start;
      Date lastDate = null;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");      
      while (rs.next()) {
        pos = Long.parseLong(rs.getString("timestamp"));
        Date d = new Date(pos);
        if (lastDate != null) {
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
              lastDate.setDate(lastDate.getDate() + 1);
              hits = 0;
            }
          } else if (timeslot == Mod_ServiceImpl.MONTH_LENGTH) {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
              lastDate.setMonth(lastDate.getMonth() + 1);
              hits = 0;
            }
          }
        }
        hits++;
        lastDate = d;
      } //End while
      
      //Write the last timeslot
      if (hits > 0) {
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + hits);
      }
      return builder;      
    } catch (Exception e) {
      log.error("Error getting service field data " + e);
      return null;
    } 
  }
  
  @Override
  public Builder uniqueHitsPerTimeslot(String uniqueMetric, String datefield, 
      long start, long end, long timeslot, 
                                       String where, String is, long recordId)
      throws ActionException {
    if (!exists())
      return null;
    
    if (!datefield.equals("timestamp"))
      throw new ActionException();
    
    //Check if unique metric is supported
    if (!uniqueMetric.equals("ip"))
      throw new ActionException();      
    
    LinkedList<Param> params = new LinkedList<Param>();
    
    String query = "";

    // DISTINCT applies to the timestamp and ip pair. Only ip is accepted as the unique metric.
    query = "SELECT DISTINCT(timestamp) as timestamp, " + uniqueMetric + " FROM " + 
            Database.buildServiceTableName(s.getServiceId()) + " WHERE " + 
            "sid = ? AND " +
            "timestamp BETWEEN ? AND ?";
    params.addLast(new VarcharParamSQL(s.getServiceId()));
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));
    if (where != null && is != null) {
      query += " AND datakey = ? AND " +
               "datavalue = ?";
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    query += " ORDER BY timestamp ASC";
    try {
      ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])));

      JSON builder = new JSON();
      long pos = 0;
      Date lastDate = null;
      Hashtable<String, String> keys = new Hashtable<String, String>();
      int count = 0;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      while (rs.next()) {
        pos = Long.parseLong(rs.getString(datefield));
        String metricValue = rs.getString(uniqueMetric.equals("cid") ||
            uniqueMetric.equals("ip") ? uniqueMetric : 
              "datavalue");
        Date d = new Date(pos);
        if (lastDate != null) {
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setDate(lastDate.getDate() + 1);
              keys = new Hashtable<String, String>();
              count = 0;
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }
          } else  {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setMonth(lastDate.getMonth() + 1);
              keys = new Hashtable<String, String>();
              count = 0;
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }            
          }
        }
        // This counts the first row and the row that opened a new slot after keys was reset. When
        // the branch above already counted the value, the key is present and nothing changes.
        if (keys.containsKey(metricValue) == false) {
          count++;
          keys.put(metricValue, "");
        }
        lastDate = d;
      } //End while
      if (lastDate != null)
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);

      return builder;      
    } catch (Exception e) {
      log.error("Error getting service field data " + e);
      return null;
    }    
  }
  
  @Override
  public Builder aggregateUniqueHitsPerTimeslot(String vpk, boolean admin,
      String uniqueMetric, String datefield, long start, long end,
                                   long timeslot, String where,
      String is) throws ActionException {
    //Check if date field is supported
    if (!datefield.equals("timestamp"))
      throw new ActionException();

    //Check if unique metric is supported
    if (!uniqueMetric.equals("ip"))
      throw new ActionException();    
  
    String query = "";
    
    LinkedList<Param> params = new LinkedList<Param>();
    
    String whereClause = "";
    if (!admin) {
      whereClause = " WHERE vid = ?";
      params.addLast(new VarcharParamSQL(vpk));
    }
    String whereClause2 = "";
    if (where != null && is != null) {
      whereClause2 = " AND datakey = ? AND " +
               "datavalue = ?";
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
  
    query = "SELECT DISTINCT(timestamp) as timestamp, " + uniqueMetric +
      " FROM " + Database.buildServiceTableName(s.getServiceId()) + 
      " WHERE sid" +
      " IN (SELECT sid FROM " +
      "mmms_services" + whereClause + ")" +
      whereClause2 + " AND " +
      "timestamp BETWEEN ? AND ? ORDER BY " + 
      "timestamp ASC";
    // Here the BETWEEN placeholders come last in the query text, so start and end are appended
    // after the vendor id and the key/value parameters.
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));

    try {
      ResultSet rs = Database.query(new SQL(query, params.toArray(
                                                 new Param[0])));
      
      JSON builder = new JSON();
      long pos = 0;
      Date lastDate = null;
      Hashtable<String, String> keys = new Hashtable<String, String>();
      int count = 0;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");  
      while (rs.next()) {
        pos = Long.parseLong(rs.getString(datefield));
        String metricValue = rs.getString(uniqueMetric.equals("cid") || 
          uniqueMetric.equals("ip") ?
            uniqueMetric : "datavalue");
        Date d = new Date(pos);
        if (lastDate != null) {
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\":\"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setDate(lastDate.getDate() + 1);
              keys = new Hashtable<String, String>();
              count = 0;
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }
          } else {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setMonth(lastDate.getMonth() + 1);
              keys = new Hashtable<String, String>();
              count = 0;
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }            
          }
        }
        if (keys.containsKey(metricValue) == false) {
          count++;
          keys.put(metricValue, "");
        }
        lastDate = d;
      } //End while
      if (lastDate != null)
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);

      return builder;      
    } catch (Exception e) {
      log.error("Error getting service field data " + e);
      return null;
    }
    
  }
  
  @Override
  public Builder uniqueGrowthPerTimeslot(String metric, String datefield,
      long start, long end, long timeslot, String where, String is)
      throws ActionException {
    if (!exists())
      return null;
    
    //Check to see if timeslot is supported
    if (timeslot != Mod_ServiceImpl.DAY_LENGTH &&
        timeslot != Mod_ServiceImpl.MONTH_LENGTH)
      throw new ActionException();
    
    if (!datefield.equals("timestamp"))
      throw new ActionException();

    //Check if metric is supported
    if (!metric.equals("ip"))
      throw new ActionException();

    LinkedList<Param> params = new LinkedList<Param>();
    
    //Distinct list of timestamp
    String query = "";
    query = "SELECT DISTINCT(timestamp) as timestamp" + 
      ", " + metric + " FROM " + 
      Database.buildServiceTableName(s.getServiceId()) +      
      " WHERE sid = ? AND " + 
      datefield + " BETWEEN ? AND ?";
    params.addLast(new VarcharParamSQL(s.getServiceId()));
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));

    
    if (where != null && is != null) {
      query += " AND datakey = ? AND " +
               "datavalue = ?";
      
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    

    query += " ORDER BY " + datefield + " ASC";

    try {            
      ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])));

      JSON builder = new JSON();
      long pos = 0;
      Date lastDate = null;
      Hashtable<String, String> keys = new Hashtable<String, String>();
      // Neither count nor keys is ever reset here, so each row is a running total of distinct
      // values since start, not a per-slot count.
      int count = 0;
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      while (rs.next()) {
        pos = Long.parseLong(rs.getString(datefield));
        String metricValue = rs.getString(metric.equals("cid") ||
            metric.equals("ip") ? metric : 
              "datavalue");
        Date d = new Date(pos);
        if (lastDate != null) {
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {           
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                lastDate.setDate(lastDate.getDate() + 1);
                // Days without data are filled with the running count. For example, if the
                // previous row fell on the 3rd and this one on the 6th, rows labelled the 3rd, 4th
                // and 5th are written. Only the day of the month is compared.
                while (lastDate.getDate() != d.getDate()) {
                  builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                  lastDate.setDate(lastDate.getDate() + 1);
                }
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }
          } else {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setMonth(lastDate.getMonth() + 1);
              while (lastDate.getMonth() != d.getMonth()) {
                builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                lastDate.setMonth(lastDate.getMonth() + 1);
              }
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }                        
          }
        } //End last date not null
        if (keys.containsKey(metricValue) == false) {
          count++;
          keys.put(metricValue, "");
        }
        lastDate = d;
      } //End while    
     
      //Write the last timeslot
      if (lastDate != null)
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
      
      return builder;      
    } catch (Exception e) {
      log.error("Problem with get unique growth", e);
      return null;
    }
  }
  
  @Override
  public Builder aggregateUniqueGrowthPerTimeslot(String vpk, boolean admin,
      String metric, String datefield, long start,
                                     long end, long timeslot, String where,
                                     String is) throws ActionException {
    if (timeslot != Mod_ServiceImpl.DAY_LENGTH &&
        timeslot != Mod_ServiceImpl.MONTH_LENGTH)
      throw new ActionException();    

    if (!datefield.equals("timestamp"))
      throw new ActionException();
    
    //Check if metric is supported
    if (!metric.equals("ip"))
      throw new ActionException();
    
    String query = "";
    LinkedList<Param> params = new LinkedList<Param>();
    
    String whereClause = "";
    if (!admin) {
      whereClause = " WHERE vid = ?";
      params.addLast(new VarcharParamSQL(vpk));
    }    
    String whereClause2 = "";
    if (where != null && is != null) {
      whereClause2 = " AND datakey = ? AND " +
                               "datavalue = ?";
      params.addLast(new VarcharParamSQL(where));
      params.addLast(new VarcharParamSQL(is));
    }
    
    //Distinct list of timestamp
    query = "SELECT DISTINCT(timestamp) as timestamp" + 
      ", " + metric + " FROM " + 
      Database.buildServiceTableName(s.getServiceId()) +
      " WHERE sid IN (SELECT sid" +
      " FROM mmms_services" + whereClause + ")" + whereClause2 +
      " AND " + datefield + " BETWEEN ? AND ? ORDER BY " + datefield + " ASC";
    params.addLast(new LongParamSQL(start));
    params.addLast(new LongParamSQL(end));
    
    try {            
      ResultSet rs = Database.query(new SQL(query, params.toArray(
                                                 new Param[0])));
      
      JSON builder = new JSON();
      long pos = 0;
      Date lastDate = null;
      Hashtable<String, String> keys = new Hashtable<String, String>();
      // As in the per-service version, count and keys run across all slots, so each row is a
      // cumulative distinct total.
      int count = 0;
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      while (rs.next()) {
        pos = Long.parseLong(rs.getString(datefield));
        String metricValue = rs.getString(metric.equals("cid") || 
          metric.equals("ip") ?
            metric : "datavalue");
        Date d = new Date(pos);
        if (lastDate != null) {
          if (timeslot == Mod_ServiceImpl.DAY_LENGTH) {           
            if (lastDate.getDate() != d.getDate()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                lastDate.setDate(lastDate.getDate() + 1);
                while (lastDate.getDate() != d.getDate()) {
                  builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                  lastDate.setDate(lastDate.getDate() + 1);
                }
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }
          } else {
            if (lastDate.getMonth() != d.getMonth()) {
              builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
              lastDate.setMonth(lastDate.getMonth() + 1);
              while (lastDate.getMonth() != d.getMonth()) {
                builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
                lastDate.setMonth(lastDate.getMonth() + 1);
              }
            } else if (keys.containsKey(metricValue) == false) {
              count++;
              keys.put(metricValue, "");
            }                        
          }
        } //End last date not null
        if (keys.containsKey(metricValue) == false) {
          count++;
          keys.put(metricValue, "");
        }
        lastDate = d;
      } //End while    
     
      //Write the last timeslot
      if (lastDate != null)
        builder.writeRow("\"" + datefield + "\": \"" + sdf.format(lastDate) + "\", \"hits\": " + count);
      
      return builder;      
    } catch (Exception e) {
      log.error("Problem with get unique growth", e);
      return null;
    }    
  }

  @Override
  public Builder aggregateExportDataMH(String vpk, boolean admin, String groupBy, String where, String is) throws ActionException{
    throw new ActionException("Not Implemented");
  }
  
  
  /**
   * Save Service object in mmms database
   */
  private void publish() {  
    //An offering of that sid exists already
    if (sidTaken())
      return;
    //Create row in service table
    String update = "INSERT INTO mmms_services" + 
                    "(name,vid,sid,rfields,rdesc) VALUES" +
                    "(?, ?, ?, ?, ?)";
    SQL sql = new SQL(update, new VarcharParamSQL(s.getName()),
                      new VarcharParamSQL(s.getVendorId()),
                      new VarcharParamSQL(s.getServiceId()),
                      new VarcharParamSQL(""),
                      new VarcharParamSQL(s.getDescription()));
    
    try {
      Database.update(sql);    
    } catch (Exception e) {
      log.error("Problem saving service", e);
      return;
    }

    
    // exists is set only after every insert succeeds. A failure part way returns early and leaves
    // the rows already written.
    Vector<CDRElementObj> elements = s.getElements();
    int size = elements.size();
    CDRElementObj e = null;
    String cdrq = "";

    //Create a row in CDRElements per element
    for (int i = 0; i < size; i++) {      
      e = elements.get(i);
      int req = e.isRequired() ? 1 : 0;
      // Commas in the enum list are stored as "@", so "a,b,c" becomes "a@b@c". required is stored
      // as 1 or 0.
      String enums = e.isEnumerated() ? e.getEnum().replace(",","@") : "";
      cdrq = "INSERT INTO mmms_cdrelements" + 
             " (sid, name,cdrtype,required,enums,format) VALUES("+
              "?, ?, ?, ?, ?, ?)";

      
      sql = new SQL(cdrq, new VarcharParamSQL(s.getServiceId()),
                    new VarcharParamSQL(e.getName()),
                    new VarcharParamSQL(e.getType()), 
                    new IntParamSQL(req),
                    new VarcharParamSQL(enums),
                    new VarcharParamSQL(""));

      try {
        Database.update(sql);
      } catch (Exception e2) {
        log.error("Error saving cdr elements", e2);
        return;
      }
    }    
    
    setExists(true);
  }  
  
  /**
   * Delete service object from mmms database
   */
  private boolean delete() {
    //Don't attempt to delete if the service does not exist!
    if (exists()) {
      // Data is backed up before its rows are deleted. Failing to back up or delete the data, or
      // to delete the service row, returns false. Failures on limits, blacklist and CDR elements
      // are only logged.
      if (!backupData()) return false; //Backup, and keep the data when that fails
      //Remove old data from offering_data
      String query = "DELETE FROM " + Database.buildServiceTableName("mmms_offering_data") +
                     " WHERE sid = ?";
      SQL sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error deleting service table", e);
        return false;
      }
      query = "DELETE FROM mmms_services" +
      " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error deleting service info from service table", e);
        return false;
      }
      query = "DELETE FROM mmms_consumerlimits" +
      " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error removing consumer limits for deleted service", e);
      }
      query = "DELETE FROM mmms_grouplimits" +
        " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error removing group limits for deleted service", e);
      }
      query = "DELETE FROM mmms_blacklist" +
      " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error removing blacklists for deleted service", e);
      }
      query = "DELETE FROM mmms_whitelist" +
      " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error removing whitelists for deleted service", e);
      }
      query = "DELETE FROM mmms_cdrelements" +
      " WHERE sid = ?";
      sql = new SQL(query, new VarcharParamSQL(s.getServiceId()));
      try {
        Database.update(sql);
      } catch (Exception e) {
        log.error("Error removing cdr elements for deleted service", e);
      }    
    
      //Clear the entire cache
      try {
        // This clears the whole cache, not just this service's entries.
        CacheManager.getInstance().clear();
      } catch (Exception e) {
        if (Config.cache)
        log.warn("Error clearning cache", e);
      }   
     return true;
    } //End if exists 
    // Returns false for a service that does not exist.
    return false;
  }
  
}
