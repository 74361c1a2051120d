/*
 * Models one tracked offering: a row in mmms_services, its element definitions in
 * mmms_cdrelements, black and white list rows, and a data table named by
 * Database.buildServiceTableName. The constructors either publish a new offering, which inserts
 * the element rows, creates the data table and inserts the service row, or load one from the cache
 * or database through retrieve. The _exists flag gates most reads, which return null or 0 while it
 * is false. Read methods build SQL text with positional parameters, run it through Database, and
 * hand the ResultSet to combineResults or combineResultsNoHeaderFooter. Mutating methods write the
 * database first, then the in-memory ServiceObj, then put that model back into the cache.
 */
package com.ibm.mmms.models.standard;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Formula;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.ServiceObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.models.sql.DecimalParamSQL;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.BuilderFactory;
import com.ibm.mmms.view.builders.JSON;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_ServiceImpl implements Service {

	final static String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * The in-memory model. A cache hit in retrieve replaces this reference wholesale, so a
	 * reference taken before retrieve runs no longer reflects the loaded offering.
	 */
	public ServiceObj s;
	/**
	 * Set true only by a completed publish, a found row or cache hit in retrieve, a matching
	 * lookupServiceByName, or setExists. It is never set back to false in this class, not even by
	 * delete.
	 */
	private boolean _exists = false;
	/**
	 * Largest recordId seen while reading rows. The grouped branch of getServiceData_Master sets
	 * it to the next record id minus one, because grouped rows carry no recordId.
	 */
	public long _highestID = 0;
	/**
	 * Once buildViewInProcess has turned this on, it stays on for the life of the instance, so
	 * every later combine run writes into a builder instead of joining strings.
	 */
	private boolean buildViewInProcess = false;
	private String buildType = ""; 
	/**
	 * Holds what the builder produced in the last combine run with view building on; empty until
	 * such a run happens.
	 */
	private String preparedView = "";

	private ModelFactory modelFactory = new ModelFactory();

	private static final Log log = LogFactory.getLog(Std_ServiceImpl.class);
	/**
	 * Read once when the class loads, so changing the log level afterwards does not change the
	 * debug guards.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * When publish is true, the new offering is written to the database at once. exists() reports
	 * true only if every publish step succeeded; if the sid is already taken, nothing is written
	 * and exists() stays false.
	 */
	public Std_ServiceImpl(String name, String vid, String sid, Vector<CDRElementObj> elements, String desc, boolean publish)
	{
		s = new ServiceObj();
		s.setName(name);
		s.setVendorId(vid);
		s.setServiceId(sid);
		s.setElements(elements);
		s.setDescription(desc);
		if (publish)
			publish();
	}

	/**
	 * Loads the offering for this sid from the cache or the database; callers check exists()
	 * afterwards to learn whether it was found.
	 */
	public Std_ServiceImpl(String sid)
	{
		s = new ServiceObj();
		s.setServiceId(sid);
		retrieve();
	}

	/**
	 * Starts empty with _exists false; lookupServiceByName or setExists must run before the gated
	 * read methods return data.
	 */
	public Std_ServiceImpl()
	{
		s = new ServiceObj();
	}
	
	public void setExists (boolean exists) {
		_exists = exists;
	}
	
	public boolean exists () {
		return _exists;
	}
	
	/**
	 * From this call on, combine runs that are given no builder take one from BuilderFactory for
	 * this type, and leave its output in preparedView.
	 */
	public void buildViewInProcess(String type) {
		buildViewInProcess = true;
		this.buildType = type;
    }
    
    public String getPreparedView () {
    	return preparedView;
    }
	
	@Override
	public void setHighestRecordId(long newHighestId) {
		_highestID = newHighestId;		
	}


	@Override
	public long getHighestRecordId() {
		return _highestID;
	}
	
	
	@Override
	public boolean importdata(InputStream in) {

		try
		{
			LinkedList<Param> params = new LinkedList<Param>();
			JSONArray obj = JSONArray.parse(in);
			int size = obj.size();
			String query = "INSERT INTO " + Database.buildServiceTableName(s.getServiceId()) + " (";
			//build insert text
			Vector<CDRElementObj> elements = getCDRElementsForExport();
			int numElements = elements.size();
			CDRElementObj e;
			for (int i = 0; i<numElements; i++)
			{
				e = elements.get(i);
				query += e.getName() + "," ;
			}
			//Remove trailing ","
			query = query.substring(0, query.length() - 1);
			query += ") VALUES ";
			JSONObject row;
			for (int i = 0; i<size; i++)
			{
				row = (JSONObject)obj.get(i);
				//Each row is inserted on its own
				params.clear();
				String rowQuery = query + "(";
				for (int j = 0; j < numElements; j++)
				{
					e = elements.get(j);
					rowQuery += "?,";
					// String concatenation turns a key missing from the object into the text
					// "null", which is what buildInsertForData then receives.
					params.addLast(Helper.buildInsertForData(e, "" + row.get(e.getName())));
				}
				//Remove tailing "," and add ")" to each row
				rowQuery = rowQuery.substring(0, rowQuery.length() - 1) + ")";
				if (Database.update(new SQL(rowQuery, params.toArray(new Param[0]))) != 1)
				{
					log.error("Problem handling import data");
				}	
			}
			return true;
		}
		catch (Exception e)
		{
			log.error("Problem handling import data", e);
			return false;
		}

	}


	/**
	 * Matches on both name and vid, and loads the name, id, elements, vid and description. The
	 * return value is _exists, so a true value set before this call stands even when no row
	 * matches.
	 */
	public boolean lookupServiceByName(String name, String vpk)
	{

		try
		{
			ResultSet rs = Database.query(
					new SQL("SELECT * FROM mmms_services WHERE name = ? AND vid = ?", new VarcharParamSQL(name), new VarcharParamSQL(vpk))
					,true
			);

			ResultSet rs2 = null;
			if (rs.next())
			{
				s.setName(rs.getString("name")); 
				s.setServiceId(rs.getString("sid"));
				rs2 = Database.query(new SQL("SELECT * FROM mmms_cdrelements WHERE sid = ?", new VarcharParamSQL(s.getServiceId())), true);
				Vector<CDRElementObj> elements = new Vector<CDRElementObj>();
				String enums;
				while(rs2.next())
				{
					CDRElementObj e = new CDRElementObj();
					e.setName(rs2.getString("name")); 
					e.setType(rs2.getString("cdrtype")); 
					// Required is stored as an integer; only 1 means required.
					if (1 == rs2.getInt("required"))
						e.setRequired(true);
					else
						e.setRequired(false);
					enums = rs2.getString("enums");
					// A null or empty enums column leaves the element unenumerated.
					if ((enums != null) && !"".equals(enums))
						e.setEnum(enums);
					elements.add(e);
				}
				s.setElements(elements);
				s.setVendorId(rs.getString("vid"));
				s.setDescription(rs.getString("rdesc"));
				// Not cached: without its black and white lists the service would stand in the
				// cache for the full one that retrieve loads.
				_exists = true;
			}
		}
		catch (Exception e)
		{
			log.error("Problem looking service up by name", e);
			return false;
		}

		if (_exists)
			return true;
		else
			return false;
	}


	public String getName()
	{
		return s.getName();
	}


	public String getVendorId()
	{
		return s.getVendorId();
	}


	public String getServiceId()
	{
		return s.getServiceId();
	}


	public Vector<CDRElementObj> getCDRElements()
	{
		return s.getElements();
	}

	public Vector<CDRElementObj> getCDRElementsForExport()
	{
		return s.getElementsForExport();
	}

	public CDRElementObj getElement(String key)
	{
		return s.getElement(key);
	}
	
	public void updateElement (CDRElementObj e) {
		s.updateElement(e);
	}
	
	public void addElement (CDRElementObj e) {
		s.addElement(e);
	}
	
	public void removeElement (CDRElementObj e) {
		s.removeElement(e);
	}


	public String getDescription()
	{
		return s.getDescription();
	}


	public boolean updateDescription(String desc)
	{
		s.setDescription(desc);
		String update = "UPDATE mmms_services SET rdesc = ? WHERE sid = ?";
		try {
			int res = Database.update(
					new SQL(update, 
							new VarcharParamSQL(desc),
							new VarcharParamSQL(s.getServiceId())
					)
			);
			if (res != 1)
				return false;
			else
				return true;
		} catch (Exception e)
		{
			log.error("Error updating description", e);
		}
		return false;
	}


	public Vector<IPBundleObj> getWeightedIps(String ipel) throws ActionException
	{
		throw new ActionException("Not implemented");
	}

	public Vector<WeightedBundleObj> getWeightedList(String element) throws ActionException
	{
		Vector<WeightedBundleObj> list = new Vector<WeightedBundleObj>();
		String query = "SELECT " + element + ", COUNT(recordId) AS sum FROM " + 
				Database.buildServiceTableName(s.getServiceId()) + " GROUP BY " + element + " ORDER BY sum DESC";
		try
		{
			ResultSet rs = Database.query(new SQL(query));
			long most_popular = 0;
			while(rs.next())
			{
				String metric = rs.getString(element);
				int num_of_hits = rs.getInt("sum");
				// Rows arrive in descending order, so the first row's count is the top count that
				// every later row is divided by.
				if (most_popular == 0)
					most_popular = num_of_hits;
				double percent = (double)num_of_hits / most_popular;
				percent = percent * 10;
				int weight = (int) Math.floor(percent);
				list.add(new WeightedBundleObj(element, metric, num_of_hits, weight));
			}
		} catch (Exception e)
		{
			log.error("Problem getting weights", e);
			return null;
		}

		return list;
	}


	public String getSample()
	{
		Vector<CDRElementObj> elements = s.getElements();
		int size = elements.size();
		String sample = "/";
		CDRElementObj e;
		for (int i = 0; i < size; i++)
		{
			e = elements.get(i);
			sample += e.getName() + "/";
		}
		return sample;
	}

	public Vector<Formula> getFormulas()
	{
		if (!_exists)
			return null;
		Vector<Formula> f = new Vector<Formula>();
		String query = "SELECT * FROM mmms_formulas WHERE sid = ?";
		try
		{
			ResultSet rs = Database.query(new SQL(query, new VarcharParamSQL(s.getServiceId())), true);
			while (rs.next())
			{
				f.add(modelFactory.getFormulaModel(rs.getInt("id"), rs.getString("formula"), rs.getString("name"), rs.getString("sid")));
			}
		} catch (Exception e)
		{
			log.error("Error getting formulas for a service", e);
			return null;
		}
		return f;
	}

	public boolean vendorAccess(Vendor v)
	{
		if (v.getKey().equals(s.getVendorId()) || v.getPermission() == 1)
			return true;
		else 
			return false;
	}

	public boolean remove()
	{
		return delete();
	}

	public boolean isNumericField(String fieldName) {
		// Anything other than string or text counts as numeric here, date included, unlike
		// getNumericElements below. An unknown name gives false.
		CDRElementObj e = s.getElement(fieldName);
		if (e != null && !"string".equals(e.getType()) && !"text".equals(e.getType()))
			return true;
		else
			return false;
	}

	public Vector<CDRElementObj> getNumericElements() {
		if (!_exists)
			return null;

		Vector<CDRElementObj> elements = s.getElements();
		Vector<CDRElementObj> returnFields = new Vector<CDRElementObj>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElementObj e = elements.get(i);

			// Excludes date as well as string and text, so the result holds only the remaining
			// types.
			if (!"string".equals(e.getType()) && !"text".equals(e.getType()) && !"date".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}

	public Vector<CDRElementObj> getDateElements() {
		if (!_exists)
			return null;
		Vector<CDRElementObj> elements = s.getElements();
		Vector<CDRElementObj> returnFields = new Vector<CDRElementObj>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElementObj e = elements.get(i);

			if ("date".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}

	public Vector<CDRElementObj> getNonNumericElements() {
		if (!_exists)
			return null;

		Vector<CDRElementObj> elements = s.getElements();
		Vector<CDRElementObj> returnFields = new Vector<CDRElementObj>();
		for (int i = 0; i < elements.size(); i++) {
			CDRElementObj e = elements.get(i);
			if ("string".equals(e.getType()) || "text".equals(e.getType())) {
				returnFields.add(e);
			}
		}
		return returnFields;
	}

	public Vector<String> getCombinedServiceData(Vector<CDRElementObj> elements, String groupBy) throws ActionException
	{
		if (!_exists)
			return null;
		if (groupBy == null)
			return null;

		String query = "SELECT ";
		if (isDebug)
			log.debug("" + query.length());
		String name = null;
		for (int i = 0; i < elements.size(); i++)
		{
			// Every item after the first gets a leading comma; the first is detected by the query
			// still being exactly "SELECT ".
			if (query.length() != ("SELECT ").length())
				query += ",";

			name = elements.get(i).getName();
			if (name.contains("COUNT("))
				name += " AS count";
			else if (name.contains("SUM("))
				name += " AS sum";

			query += name;			
		}
		query += " FROM " + Database.buildServiceTableName(s.getServiceId()) + " GROUP BY " + groupBy;

		//Actually start to handle the query....
		try
		{
			ResultSet rs = Database.query(new SQL(query));
			return combineResults(rs, elements, null);
		}
		catch (Exception e)
		{
			log.error("Problem getting combined service data", e);
			return null;
		}

	}

	
	private Vector<String> combineResultsNoHeaderFooter (ResultSet rs, Vector<CDRElementObj> elements, Builder builder) {
		
		Vector<String> results = new Vector<String>();
		
		// A builder is fetched even when view building is off; it is only used when view building
		// is on.
		if (builder == null)
			builder = BuilderFactory.getBuilder(buildType);
		
		try
		{
			String s = null;
			String name = null;

			while (rs.next())
			{
				s = "";
				
				if (buildViewInProcess) {
					builder.prepareRow();
					builder.resetRowAdder();
				}
				
				for (int i=0; i<elements.size(); i++) 
				{
					CDRElementObj e = elements.get(i);
					name = e.getName();
					// Column names match the aliases: the name exactly "COUNT(*)" is read as
					// "count", and any name containing "SUM(" is read as "sum".
					if (name.equals("COUNT(*)"))
						name = "count";
					else if (name.contains("SUM("))
						name = "sum";
					// This sets the value on the caller's element objects, so after the call each
					// element holds the value from the last row read.
					e.setValue(rs.getString(name));
					
					try 
					{
						// Grouped or projected results may have no recordId column. The
						// SQLException that reading it then throws is swallowed, and the highest
						// id stays as it was.
						if (rs.getInt("recordId") > this.getHighestRecordId())
							this.setHighestRecordId(rs.getInt("recordId"));
					}
					catch (SQLException sqlex) {
						;
					}
					
					if (buildViewInProcess)
						builder.writeRowValue(e);
					else
						s += e.getValue() + "@ritadata@";
				}
				
				if (buildViewInProcess)
					builder.endRow();
				
				// Cuts the trailing separator; with no elements the string is empty and nothing is
				// cut.
				if (s.length() > 0)
					s = s.substring(0,s.length()-"@ritadata@".length());
				results.add(s);

			}
		} catch (Exception e)
		{
			// An error partway through is logged, and the rows read before it are still returned.
			log.error("Error getting service field data " + e);
		}
		
		// preparedView is taken even after an error, so it may hold a partial view.
		if (buildViewInProcess)
			preparedView = builder.getPrepared();
		
		return results;
	}
	
	private Vector<String> combineResults(ResultSet rs, Vector<CDRElementObj> elements, Builder builder)
	{
		Vector<String> results = new Vector<String>();
		
		if (builder == null)
			builder = BuilderFactory.getBuilder(buildType);
		
		try
		{
			String s = null;
			String name = null;

			if (buildViewInProcess)
				builder.setHeaders(elements);
			
			while (rs.next())
			{
				s = "";

				if (buildViewInProcess) {
					builder.resetRowAdder();
					builder.prepareRow();
				}

				for (int i=0; i<elements.size(); i++) 
				{
					CDRElementObj e = elements.get(i);
					name = e.getName();
					if (name.equals("COUNT(*)"))
						name = "count";
					else if (name.contains("SUM("))
						name = "sum";
					e.setValue(rs.getString(name));
					
					try 
					{
						if (rs.getInt("recordId") > this.getHighestRecordId())
							this.setHighestRecordId(rs.getInt("recordId"));
					}
					catch (SQLException sqlex) {
						;
					}
					
					if (this.buildViewInProcess)
						builder.writeRowValue(e);
					else
						s += e.getValue() + "@ritadata@";
				}
				
				if (buildViewInProcess)
					builder.endRow();
				
				if (s.length() > 0)
					s = s.substring(0,s.length()-"@ritadata@".length());				
				results.add(s);			
			}		
		} 
		catch (Exception e)
		{
			log.error("Error getting service field data " + e);
		}
		
		if (buildViewInProcess)
			preparedView = builder.getPrepared();
		
		return results;
	}

	public boolean isNonNumericField(String fieldName) {
		CDRElementObj e = s.getElement(fieldName);
		if (e != null && ("string".equals(e.getType()) || "text".equals(e.getType())))
			return true;
		else
			return false;
	}
	
	public Vector<String> getServiceData_Master(Vector<CDRElementObj> elements, Vector<AdvancedLimitObj> limits, int limit,
			String sortBy, String sortOrder, String groupBy, long lastRecordID) throws ActionException {
		return getServiceData_Master(elements, limits, limit, sortBy, sortOrder, groupBy, lastRecordID, null);
	}

	public Vector<String> getServiceData_Master(Vector<CDRElementObj> elements, Vector<AdvancedLimitObj> limits, int limit,
			String sortBy, String sortOrder, String groupBy, long lastRecordID, Builder builder) throws ActionException
	{
		if (!_exists)
			return null;

		String query = "SELECT ";
		LinkedList<Param> params = new LinkedList<Param>();
		if (isDebug)
			log.debug("" + query.length());
		
		if (groupBy != null) //We only care about the elements for a metric grouping, not the actual data...
		{
			query = "SELECT ";
			String name = null;
			for (int i = 0; i < elements.size(); i++)
			{
				if (query.length() != ("SELECT ").length())
					query += ",";

				name = elements.get(i).getName();
				if (name.contains("COUNT("))
					name += " AS count";
				else if (name.contains("SUM("))
					name += " AS sum";

				query += name;			
			}
			query += " FROM " + Database.buildServiceTableName(s.getServiceId());
		}
		else
		{
			query = "SELECT * FROM " + Database.buildServiceTableName(s.getServiceId());
		}

		if (limits != null && limits.size() > 0) {
			query += " WHERE (";
			for (int i = 0; i < limits.size(); i++)
			{
				AdvancedLimitObj l = limits.get(i);
				// Only type "int" takes a numeric range; every other type matches its pattern with
				// LIKE.
				if (l.getType().equals("int"))
				{
					query += " " + l.getMetric() + " BETWEEN ? AND ? AND";
					params.addLast(new DecimalParamSQL(l.getStart()));
					params.addLast(new DecimalParamSQL(l.getEnd()));
				}
				else
				{
					query += " " + l.getMetric() + " LIKE ? AND";
					params.addLast(new VarcharParamSQL(l.getRegex()));
				} 
			}

			// Strips the final " AND", which is four characters, and closes the bracket.
			query = query.substring(0, query.length() - 4) + ")";

		}
		if (lastRecordID >= 0) 
		{
			if (limits != null && limits.size() > 0 )
				query += "AND recordId > ?";
			else
				query += " WHERE recordId > ?";

			params.addLast(new LongParamSQL(lastRecordID));
		}

		if (groupBy != null)
			query += " GROUP BY " + groupBy;
		// Sorts only when both sortBy and sortOrder are given. Otherwise a limit other than -1
		// takes the newest rows by recordId, and with -1 no ORDER BY is added.
		if (sortBy != null && sortOrder != null)
			query += " ORDER BY " + sortBy + " " + sortOrder;
		else if (limit != -1)
		{
			//Get the most recent records if no sort order was specified
			query += " ORDER BY recordId DESC";
		}

		SQL sql = new SQL(query, params.toArray(new Param[0]));

		try
		{
			// Grouped rows carry no recordId, so the highest id comes from the cached next record
			// id. On a cache miss (-1) it becomes MAX(recordId)+1 and is cached: a max of 41
			// stores 42 and sets the highest id to 41. For an empty table, getInt reads the NULL
			// maximum as 0, giving 1.
			if (groupBy != null)
			{
				long recordid = CacheManager.getInstance().getNextRecordId(s.getServiceId());
				if(recordid == -1)
				{
					recordid=1;
					SQL countq = new SQL("SELECT MAX(recordId) as recordId FROM " + Database.buildServiceTableName(s.getServiceId()));
					try
					{
						ResultSet rs = Database.query(countq);
						if(rs.next())
						{
							int lastId = rs.getInt("recordId");
							lastId++;
							recordid=lastId;
						}
					}
					catch (Exception e)
					{
						log.error("Problem getting recordId for record",e);
						// When the max query fails, nothing is cached and the whole read returns
						// null.
						return null;
					}
					CacheManager.getInstance().putNextRecordId(s.getServiceId(), recordid);
				}
				this.setHighestRecordId(recordid-1);
			}
			ResultSet rs = Database.query(sql, limit);

			// A non-negative lastRecordID selects the header-less variant, so appended rows carry
			// no second header.
			if (lastRecordID >= 0)
				return combineResultsNoHeaderFooter(rs, elements, builder);
			else
				return combineResults(rs, elements, builder);
		}
		catch (Exception e)
		{
			log.error("Problem getting service data", e);
			return null;
		}
	}

	public Vector<String> getServiceData(Vector<CDRElementObj> elements, int limit, String sortBy, String sortOrder, long lastRecordID) throws ActionException
	{
		if (!_exists)
			return null;

		LinkedList<Param> params = new LinkedList<Param>();
		String query = "SELECT * FROM " + Database.buildServiceTableName(s.getServiceId());

		if (lastRecordID >= 0) 
		{
			query += " WHERE recordId > ?";
			params.addLast(new LongParamSQL(lastRecordID));
		}

		if (sortBy != null && sortOrder != null)
			query += " ORDER BY " + sortBy + " " + sortOrder;
		else if (limit != -1)
		{
			//Get the most recent records if no sort order was specified
			query += " ORDER BY recordId DESC";
		}

		SQL sql = new SQL(query, params.toArray(new Param[0]));

		try
		{
			ResultSet rs = Database.query(sql, limit);
			
			if (lastRecordID >= 0)
				return combineResultsNoHeaderFooter(rs, elements, null);
			else
				return combineResults(rs, elements, null);
		}
		catch (Exception e)
		{
			log.error("Problem getting service data", e);
			return null;
		}
	}
	
	
	public Vector<String> getServiceDataByAdvancedLimit(Vector<CDRElementObj> elements, Vector<AdvancedLimitObj> limits) throws ActionException
	{
		if (!_exists)
			return null;

		LinkedList<Param> params = new LinkedList<Param>();
		String query = "SELECT * FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE";
		for (int i = 0; i < limits.size(); i++)
		{
			AdvancedLimitObj l = limits.get(i);
			if (l.getType().equals("int"))
			{
				query += " " + l.getMetric() + " BETWEEN ? AND ? AND";
				params.addLast(new DecimalParamSQL(l.getStart()));
				params.addLast(new DecimalParamSQL(l.getEnd()));
			}
			else 
			{
				query += " " + l.getMetric() + " LIKE ? AND";	
				params.addLast(new VarcharParamSQL(l.getRegex()));
			}
		}
		query = query.substring(0, query.length() - 4);

		try
		{
			ResultSet rs = Database.query(
					new SQL(query, params.toArray(new Param[0]))
			);

			return combineResults(rs, elements, null);
		}
		catch (Exception e)
		{
			log.error("Problem with advanced limit", e);
			return null;
		}
	}


	public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> elements, String limitby, long start, long end, int limit, String sortBy,
			String sortOrder) throws ActionException
	{
		if (!_exists)
			return null;

		String query = "SELECT * FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE " + limitby +
				" BETWEEN ? AND ?";
		if (sortBy != null && sortOrder != null)
			query += " ORDER BY " + sortBy + " " + sortOrder;

		try
		{
			ResultSet rs = Database.query(
					new SQL(query, new LongParamSQL(start), new LongParamSQL(end)), limit
			);

			return combineResults(rs, elements, null);
		}
		catch (Exception e)
		{
			log.error("Problem with get service data by number limit", e);
			return null;
		}
	}


	public Vector<String> getServiceDataByLimit(Vector<CDRElementObj> elements, String limitby, String toMatch, int limit, String sortBy,
			String sortOrder) throws ActionException
	{
		if (!_exists)
			return null;

		String query = "SELECT * FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE " + limitby +
				" LIKE ?";
		if (sortBy != null && sortOrder != null)
			query += " ORDER BY " + sortBy + " " + sortOrder;

		try
		{
			ResultSet rs = Database.query(
					new SQL(query, new VarcharParamSQL(toMatch)), limit
			);

			return combineResults(rs, elements, null);
		}
		catch (Exception e)
		{
			log.error("Problem with get service data by string limit", e);
			return null;
		}
	}


	public long countHits(CDRElementObj whereElement, String groupby) throws ActionException
	{
		if (!_exists)
			return 0;

		String query = "";
		String count = groupby != null ? "DISTINCT("+groupby+")" : "cid";
		LinkedList<Param> params = new LinkedList<Param>();

		if (whereElement != null)
		{
			String is = whereElement.getValue();
			// The filter value is bound by element type: int through Integer.parseInt, decimal
			// through Double.parseDouble, and anything else as text. Parsing happens before the
			// try, so a value that does not parse throws NumberFormatException to the caller.
			if (whereElement.getType().equals("string") || whereElement.getType().equals("text"))
				params.addLast(new VarcharParamSQL(is));
			else if (whereElement.getType().equals("int"))
				params.addLast(new IntParamSQL(Integer.parseInt(is)));
			else if (whereElement.getType().equals("decimal"))
				params.addLast(new DecimalParamSQL(Double.parseDouble(is)));
			else
				params.addLast(new VarcharParamSQL(is));

			query = "SELECT COUNT(" + count + ") AS hits FROM " + Database.buildServiceTableName(s.getServiceId()) +
					" WHERE " + whereElement.getName() + " = ?";
		}
		else
		{
			query = "SELECT COUNT(" + count + ") AS hits FROM " + Database.buildServiceTableName(s.getServiceId());
		}

		try
		{
			ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])), true);
			if (rs.next())
				return rs.getLong("hits");
			else
				return 0;
		}
		catch (Exception e)
		{
			log.error("Error counting service rows", e);
			return 0;
		}
	}


	public long aggregateCountHits(String where, String is, String vpk, boolean admin, String groupby) throws ActionException
	{
		throw new ActionException();
	}


	public Builder sumPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is, long highestId)
			throws ActionException
			{
		if (!_exists)
			return null;

		String query = "SELECT recordId," + metric + "," + datefield + " FROM " + Database.buildServiceTableName(s.getServiceId()) +
				" WHERE (" + datefield + " BETWEEN ? AND ?) AND recordId > ?";

		LinkedList<Param> params = new LinkedList<Param>();
		params.addLast(new LongParamSQL(start));
		params.addLast(new LongParamSQL(end));
		params.addLast(new LongParamSQL(highestId));

		if ((where != null) && (is != null))
		{
			query += " AND " + where + "=?";
			params.addLast(new VarcharParamSQL(is));
		}

		query += " ORDER BY "  + datefield + " ASC";

		try
		{
			ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])));

			JSON builder = new JSON();
			int hits = 0;
			double pos = start;
			double increment = timeslot;
			double prevIncrement = pos;
			double nextIncrement = start + timeslot;
			long recId;
			DecimalFormat f = new DecimalFormat();
			while (rs.next())
			{
				recId = rs.getLong("recordId");
				if (recId > this.getHighestRecordId())
					this.setHighestRecordId(recId);

				// The date column is read as text and parsed as a double; text that does not parse
				// lands in the catch, and the method returns null.
				pos = Double.parseDouble(rs.getString(datefield));

				// Advances bucket by bucket until the row fits, writing the finished bucket only
				// if it had data, so empty buckets produce no row.
				while (pos >= nextIncrement)
				{
					if (hits > 0) {
						// Removes the commas that the default DecimalFormat grouping inserts, so
						// 1,234,567 is written as 1234567.
						String timestamp = f.format(prevIncrement).replace(",","");
						builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"" + metric + "\": " + hits);
					}
					prevIncrement = nextIncrement;						
					nextIncrement = nextIncrement + increment;
					hits = 0;
				}
				// Adds the metric's value, not a row count.
				hits += rs.getLong(metric);
			}

			// Writes the bucket still open when the rows run out.
			if (hits > 0) {
				String timestamp = f.format(prevIncrement).replace(",","");
				builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"" + metric + "\": " + hits);
			}

			return builder;
		}
		catch (Exception e)
		{
			log.error("Error getting service field data " + e);
			return null;
		}
			}


	public Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot, String where, String is, long highestId) throws ActionException
	{
		if (!_exists)
			return null;

		if ((where == null) && (is == null)) {

			String query = "SELECT recordId," + datefield + " FROM " + Database.buildServiceTableName(s.getServiceId()) +
					" WHERE (" + datefield + " BETWEEN ? AND ?) AND recordId > ? ORDER BY "  + datefield + " ASC";

			try
			{
				ResultSet rs = Database.query(new SQL(query, new LongParamSQL(start), new LongParamSQL(end), new LongParamSQL(highestId))); 

				JSON builder = new JSON();
				int hits = 0;
				double pos = start;
				double increment = timeslot;
				double prevIncrement = pos;
				double nextIncrement = start + timeslot;
				long recId;
				DecimalFormat f = new DecimalFormat();
				while (rs.next())
				{
					recId = rs.getLong("recordId");
					if (recId > this.getHighestRecordId())
						this.setHighestRecordId(recId);

					pos = Double.parseDouble(rs.getString(datefield));

					while (pos >= nextIncrement)
					{
						if (hits > 0) {
							String timestamp = f.format(prevIncrement).replace(",","");
							builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
						}

						prevIncrement = nextIncrement;						
						nextIncrement = nextIncrement + increment;
						hits = 0;
					}
					hits += 1;
				}
				if (hits > 0) {
					String timestamp = f.format(prevIncrement).replace(",","");
					builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
				}

				return builder;
			}
			catch (Exception e)
			{
				log.error("Error getting service field data " + e);
				return null;
			}
		}
		throw new ActionException();// unsupported feature
	}
	
	public Builder aggregateHitsPerTimeslot(String vpk, boolean admin, String datefield, long start, long end, long timeslot, String where, String is)
			throws ActionException
			{
		throw new ActionException();
			}


	public Builder uniqueHitsPerTimeslot(String uniqueMetric, String datefield, long start, long end, long timeslot, String where, String is, long recordId)
			throws ActionException
			{
		if (!_exists)
			return null;

		if ((where != null) && (is != null)) {
			throw new ActionException();
		}
		else {
			String query = "SELECT recordId," + datefield + ", " + uniqueMetric + " FROM " + Database.buildServiceTableName(s.getServiceId()) +
					" WHERE (" + datefield + " BETWEEN ? AND ?) AND recordId > ? ORDER BY "  + datefield + " ASC";


			try
			{
				ResultSet rs = Database.query(new SQL(query, new LongParamSQL(start), new LongParamSQL(end), new LongParamSQL(recordId))); 

				JSON builder = new JSON();
				int hits = 0;
				double pos = start;
				double increment = timeslot;
				double prevIncrement = pos;
				double nextIncrement = start + timeslot;
				long recId;
				HashSet<String> uniqueValues = new HashSet<String>();
				DecimalFormat f = new DecimalFormat();
				while (rs.next())
				{
					recId = rs.getLong("recordId");
					if (recId > this.getHighestRecordId())
						this.setHighestRecordId(recId);

					String metricValue = rs.getString(uniqueMetric);
					pos = Double.parseDouble(rs.getString(datefield));

					while (pos >= nextIncrement)
					{
						if (hits > 0) {
							String timestamp = f.format(prevIncrement).replace(",","");
							builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
						}


						prevIncrement = nextIncrement;						
						nextIncrement = nextIncrement + increment;
						uniqueValues.clear();
						hits = 0;
					}
					// HashSet.add returns false for a value already seen in this bucket, so
					// repeats add nothing; a null value counts once.
					if (uniqueValues.add(metricValue))
					{
						hits++;
					}
				}
				if (hits > 0) {
					String timestamp = f.format(prevIncrement).replace(",","");
					builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + hits);
				}

				return builder;
			}
			catch (Exception e)
			{
				log.error("Error getting service field data " + e);
				return null;
			}
		}
			}
	
	public Builder aggregateUniqueHitsPerTimeslot(String vpk, boolean admin, String uniqueMetric, String datefield, long start, long end, long timeslot, String where, String is)
			throws ActionException
			{
		throw new ActionException();
			}


	public Builder uniqueGrowthPerTimeslot(String metric, String datefield,long start, long end, long timeslot, String where, String is)
			throws ActionException
			{
		if (!_exists)
			return null;

		if ((where != null) && (is != null))
			throw new ActionException();// Feature not supported

		else {
			String query = "SELECT " + metric + ", " + datefield + " FROM " + Database.buildServiceTableName(s.getServiceId()) +
					" WHERE " + datefield + " BETWEEN ? AND ? ORDER BY " + datefield + " ASC";

			try
			{
				ResultSet rs = Database.query(new SQL(query, new LongParamSQL(start), new LongParamSQL(end)));

				JSON builder = new JSON();
				double startValue = start;
				double increment = timeslot;
				double prevIncrement = startValue;
				double nextIncrement = startValue + increment;
				double pos = 0;
				int rowsWritten = 0;
				int lastCountWritten = 0;
				int uniqueMetricsCount = 0;
				HashSet<String> uniqueMetrics = new HashSet<String>();
				DecimalFormat f = new DecimalFormat();
				while(rs.next())
				{					

					pos = Double.parseDouble(rs.getString(datefield));
					String metricValue = rs.getString(metric);
					while (pos >= nextIncrement)
					{
						if (uniqueMetricsCount > 0) {
							String timestamp = f.format(prevIncrement).replace(",","");
							builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + uniqueMetricsCount);
							lastCountWritten = uniqueMetricsCount;
							rowsWritten++;
						}

						prevIncrement = nextIncrement;
						nextIncrement = nextIncrement + increment;

					}
					if (uniqueMetrics.add(metricValue))
					{
						uniqueMetricsCount++;
					}

				}
				// The final row is written only if the count grew since the last row written, so
				// an unchanged total is not repeated.
				if (lastCountWritten < uniqueMetricsCount) {
					String timestamp = f.format(prevIncrement).replace(",","");
					builder.writeRow("\"" + datefield + "\": " + timestamp + ", \"hits\": " + uniqueMetricsCount);
				}

				return builder;
			}
			catch (Exception e)
			{
				log.error("Problem with get unique growth", e);
				return null;
			}
		}
			}
	
	public Builder aggregateUniqueGrowthPerTimeslot(String vpk, boolean admin, String metric, String datefield, long start, long end, long timeslot, String where, String is)
			throws ActionException
			{
		throw new ActionException();
			}


	public double averageElement(String element, CDRElementObj whereElement)
	{
		if (!_exists)
			return 0;

		LinkedList<Param> params = new LinkedList<Param>();

		String query = "";
		if (whereElement != null)
		{
			String is = whereElement.getValue();
			if (whereElement.getType().equals("string") || whereElement.getType().equals("text"))
				params.addLast(new VarcharParamSQL(is));
			else if (whereElement.getType().equals("int"))
				params.addLast(new IntParamSQL(Integer.parseInt(is)));
			else if (whereElement.getType().equals("decimal"))
				params.addLast(new DecimalParamSQL(Double.parseDouble(is)));
			else
				params.addLast(new VarcharParamSQL(is));

			query = "SELECT AVG(" + element + ") AS average FROM " + Database.buildServiceTableName(s.getServiceId()) +
					" WHERE " + whereElement.getName() + " = ?";
		}
		else
		{
			query = "SELECT AVG(" + element + ") AS average FROM " + Database.buildServiceTableName(s.getServiceId());
		}

		try
		{
			ResultSet rs = Database.query(new SQL(query, params.toArray(new Param[0])), true);
			if (rs.next())
			{
				return rs.getDouble("average");
			}
			else
				return 0;
		} 
		catch (Exception e)
		{
			log.error("Error average element: " + element, e);
			return 0;
		}
	}


	public boolean updateCDR(String name, String type, String required, String enums)
	{

		CDRElementObj e = s.getElement(name);
		CDRElementObj tmp;
		if (e != null)
		{
			tmp = new CDRElementObj(name + ":" + e.getType() + ":" + required + ":" + enums);
			if (!tmp.toString().equals(e.toString()))
			{
				if (isDebug)
					log.debug("Updating offering column");
				s.updateElement(tmp);
				// The sync result is not checked on this path, so a known element always returns
				// true.
				alterOfferingColumn();
				try
				{
					CacheManager.getInstance().getCache().put(s);
				}
				catch (NullCacheException ex)
				{
					if (Config.cache)
						log.warn("Error putting model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
				}
				catch (Exception ex) {
					if (Config.cache)
						log.warn("Error putting model: " + s.getIdentityKey(), ex);
				}
			}
		}
		else
		{
			tmp = new CDRElementObj(name + ":" + type + ":" + required + ":" + enums);
			s.addElement(tmp);
			if (!addNewOfferingColumn(tmp))
				return false;
			if (!alterOfferingColumn())
				return false;
		}
		try
		{
			CacheManager.getInstance().getCache().put(s);
		}
		catch (NullCacheException ex)
		{
			if (Config.cache)
				log.warn("Error putting model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
		}
		catch (Exception ex) {
			if (Config.cache)
				log.warn("Error putting model: " + s.getIdentityKey(), ex);
		}

		return true;
	}

	public boolean alterOfferingColumn()
	{

		Vector<CDRElementObj> elements = getCDRElements();
		int size = elements.size();
		CDRElementObj e;
		String q = "";
		int req;
		for (int i = 0; i < size; i++)
		{
			e = elements.get(i);
			req = e.isRequired() ? 1 : 0;
			q = "UPDATE mmms_cdrelements SET required = " + req + 
					" WHERE " + "sid" + " = ? AND " + "name" + " = ?";

			try
			{
				if (Database.update(new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(e.getName()))) == 1)
					continue;
			}
			catch (Exception ex)
			{
				log.error("Error updating cdr element table", ex);	
			}

			String enums = e.isEnumerated() ? e.getEnum().replace(",", "@") : ""; 
			q = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES(?, ?, ?, ?, ?, '')";

			try
			{
				Database.update(new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(e.getName()), new VarcharParamSQL(e.getType()), new IntParamSQL(req), new VarcharParamSQL(enums)));
			}
			catch (Exception ex2)
			{
				log.error("Error updating cdr elements for service: " + s.getServiceId(), ex2);
				return false;
			}
		}
		return true;

	}

	public boolean deletemetric(String metric) 
	{

		CDRElementObj e = getElement(metric);

		try {
			Database.update(metricDataRemoval(metric));
			Database.update(new SQL("DELETE FROM mmms_cdrelements WHERE sid = ? AND name = ?", new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric)));
			s.removeElement(e);
			alterOfferingColumn();
			try {
				
				CacheManager.getInstance().getCache().put(s);
			}
			catch (NullCacheException ex)
			{
				if (Config.cache)
					log.warn("Error adding model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
			}
			catch (Exception ex) {
				if (Config.cache)
					log.warn("Error adding model to cache: " + s.getIdentityKey(), ex);
			}
			return true;
		}
		catch (Exception ex)
		{
			log.error("Error removing metric", ex);
		}
		return false;
	}

	/**
	 * The statement that removes the metric's values from the offering's data: its column here
	 */
	protected SQL metricDataRemoval(String metric)
	{
		return new SQL("ALTER TABLE " + Database.buildServiceTableName(s.getServiceId()) + " DROP COLUMN " + metric);
	}

	public int prune(String datefield, long start)
	{
		String prune = "DELETE FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE " +
				datefield + " < ?";

		int removed = 0;
		try
		{
			removed = Database.update(
					new SQL(prune, new LongParamSQL(start))
			);
		}
		catch (Exception e) { log.error("Error pruning data", e); }

		return removed;
	}


	public int prune(String datefield, long start, long end) throws ActionException
	{
		String prune = "DELETE FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE " +
				datefield + " > ? AND " + datefield + " < ?";

		int removed = 0;
		try
		{
			removed = Database.update(
					new SQL(prune, new LongParamSQL(start), new LongParamSQL(end))
			);
		}
		catch (Exception e) { log.error("Error pruning data", e); }

		return removed;
	}


	public int pruneByMetric(String metric, String is, String value) throws ActionException
	{
		CDRElementObj e = s.getElement(metric);
		String prune = "DELETE FROM " + Database.buildServiceTableName(s.getServiceId()) + " WHERE " +
				metric + " " + is + " ?";

		int removed = 0;
		try
		{
			removed = Database.update(
					new SQL(prune, Helper.buildInsertForData(e, value))
			);
		}
		catch (Exception ex) { log.error("Error pruning data", ex); }

		return removed;
	}


	public boolean blackListMetricValue(String metric, String value)
	{
		String q = "INSERT INTO mmms_blacklist (sid,metric,identifier) VALUES(?, ?, ?)";
		try
		{
			int res = Database.update(new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric), new VarcharParamSQL(value)));
			if (res != 1)
				return false;
			else
			{
				s.addToBlacklist(metric, value);
				try
				{
					CacheManager.getInstance().getCache().put(s);
				}
				catch (NullCacheException ex)
				{
					if (Config.cache)
						log.warn("Error adding model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
				}
				catch (Exception e) {
					if (Config.cache)
						log.warn("Error adding model to cache: " + s.getIdentityKey(), e);
				}
				return true;
			}
		} catch (Exception e)
		{
			log.error("Error adding blacklist rule", e);
		}
		return false;
	}


	public boolean deleteBlacklist(String metric, String value)
	{
		String q = "DELETE FROM mmms_blacklist WHERE sid = ? AND metric = ? AND identifier = ?";
		int removed = 0;
		try
		{
			removed = Database.update(
					new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric), new VarcharParamSQL(value))
			);
		}
		catch (Exception e) { log.error("Error pruning data", e); }

		if (removed != 0)
		{
			s.removeFromBlacklist(metric, value);
			try
			{
				CacheManager.getInstance().getCache().put(s);
			}
			catch (NullCacheException ex)
			{
				if (Config.cache)
					log.warn("Error putting model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
			}
			catch (Exception ex) {
				if (Config.cache)
					log.warn("Error putting model: " + s.getIdentityKey(), ex);
			}
		}

		return removed != 0;
	}


	public boolean isBlackListed(String metric, String value)
	{
		return s.isBlackListed(metric, value);
	}


	public Hashtable<String, Vector<String>> getBlacklistList()
	{
		return s.getBlacklistList();
	}


	public boolean whiteListMetricValue(String metric, String value)
	{
		String q = "INSERT INTO mmms_whitelist (sid,metric,identifier) VALUES(?,?,?)";
		SQL sql = new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric), new VarcharParamSQL(value));
		try
		{
			int res = Database.update(sql);
			if (res != 1)
				return false;
			else
			{
				s.addToWhitelist(metric, value);
				try
				{
					CacheManager.getInstance().getCache().put(s);
				}
				catch (NullCacheException ex)
				{
					if (Config.cache)
						log.warn("Error adding model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
				}
				catch (Exception e) {
					if (Config.cache)
						log.warn("Error adding model to cache: " + s.getIdentityKey(), e);
				}
				return true;
			}
		}
		catch (Exception e)
		{
			log.error("Error adding whitelist rule", e);
		}

		return false;
	}
	
	public String generatePrimaryString () {
		// Gives the recordId column definition for Config.dbtype, for example an auto-increment
		// primary key for mysql. An unrecognised type returns "", so the column is created with no
		// type text.
		if ("db2".equals(Config.dbtype))
			return "INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY";
		if ("mysql".equals(Config.dbtype))
			return "INTEGER NOT NULL PRIMARY KEY AUTO_INCREMENT";
		if ("ids".equals(Config.dbtype))
			return "SERIAL NOT NULL";
		if ("oracle".equals(Config.dbtype))
			return "NUMBER(38) NOT NULL";
		if ("mssql".equals(Config.dbtype))
			return "int IDENTITY(1,1) NOT NULL";
		if ("postgresql".equals(Config.dbtype))
			return "SERIAL UNIQUE NOT NULL";
		return "";
	}


	public boolean deleteWhitelist(String metric, String value)
	{
		String q = "DELETE FROM mmms_whitelist WHERE sid = ? AND metric = ? AND identifier = ?";
		SQL sql = new SQL(q, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(metric), new VarcharParamSQL(value));
		int removed = 0;
		try
		{
			removed = Database.update(sql);
		}
		catch (Exception e) { log.error("Error pruning data", e); }

		if (removed != 0)
		{
			s.removeFromWhitelist(metric, value);
			try
			{
				CacheManager.getInstance().getCache().put(s);
			}
			catch (NullCacheException ex)
			{
				if (Config.cache)
					log.warn("Error putting model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
			}
			catch (Exception ex) {
				if (Config.cache)
					log.warn("Error putting model: " + s.getIdentityKey(), ex);
			}
		}

		return removed != 0;
	}


	public boolean isWhiteListed(String metric, String value)
	{
		return s.isWhiteListed(metric, value);
	}


	public boolean isOnWhiteList(String metric)
	{
		return s.isOnWhiteList(metric);
	}


	public Hashtable<String, Vector<String>> getWhiteList()
	{
		return s.getWhitelistList();
	}
	
	public Builder aggregateExportDataMH(String vpk, boolean admin, String groupBy, String where, String is) throws ActionException
	{
		throw new ActionException("Not Implemented");
	}

	//Private support methods
	private boolean addNewOfferingColumn(CDRElementObj e)
	{
		String update = "ALTER TABLE " + Database.buildServiceTableName(s.getServiceId()) + " ADD ";
		if ("db2".equals(Config.dbtype))
			update += "COLUMN ";
		update += e.getName() + " ";
		if ("int".equals(e.getType()) || "date".equals(e.getType()))
			update += "BIGINT";
		else if ("text".equals(e.getType()) || "string".equals(e.getType()))
			update += "VARCHAR(255)";
		else if ("decimal".equals(e.getType()))
			update += "DECIMAL(15,5)";
		if ("db2".equals(Config.dbtype))
			update += " WITH DEFAULT null";

		try
		{
			Database.update(new SQL(update));
			return true;
		} catch (Exception e2)
		{
			log.error("Error altering table", e2);
		}
		return false;
	}

	protected boolean backupData()
	{
		if (_exists) {
			// Naive implementation. Just dumps everything to csv.
			buildViewInProcess("csv");

			// prepared the csv built-in view
			try {
				// Limit -1 without a sort adds no ORDER BY, and lastRecordID -1 selects the
				// variant that writes the csv headers.
				getServiceData(this.getCDRElementsForExport(), -1, null, null, -1);
			} catch (ActionException e) {
				//Will never go here because no limits is being applied...
			}

			// obtain the built-in view
			String prepared = this.getPreparedView();

			// write it to the filesystem
			try {
			    this.writeToFile(prepared);
			} catch (Exception e) {
			    return false;
			}
			return true;
		}

		return false;
	}

	private void writeToFile(String query) throws Exception {

		try {

			// The file is named after the offering and the current time in milliseconds, for
			// example "calls_<millis>.csv". The name is appended directly to the backup path, so
			// that path must end with a separator.
			String name = s.getName() + "_" + System.currentTimeMillis() + ".csv";

		      // Create file 
		      FileWriter fstream = new FileWriter(Config.getDataBackupPath() + name, false);
		      BufferedWriter out = new BufferedWriter(fstream);
		      out.write(query);
		      out.newLine();
		      //Close the output stream
		      out.close();
		      fstream.close();

		}
		catch (IOException e) {
			// An IOException is logged only at debug level and rethrown as a plain Exception,
			// which backupData turns into false.
			if (isDebug)
				log.debug("Problem dumping tracked data to filesystem.", e);
			throw new Exception("Data backup error");
		}

	}
	
	private boolean delete()
	{
		if (_exists)
		{
			// the data stays when it could not be backed up
			if (!backupData()) return false;
			String query = "DROP TABLE " + Database.buildServiceTableName(s.getServiceId());
			try {
				Database.update(new SQL(query));
				// The next statement is set only after the drop succeeded, so the service row is
				// never deleted while the table remains.
				query = "DELETE FROM mmms_services WHERE sid = ?";
			} catch (Exception e)
			{
				log.error("Error dropping service table", e);
				return false;
			}
			try
			{
				Database.update(
						new SQL(query, new VarcharParamSQL(s.getServiceId()))
				);
				query = "DELETE FROM mmms_consumerlimits WHERE sid = ?";
			} catch (Exception e)
			{
				log.error("Error removing service info from service table", e);
				return false;
			}
			
			try
			{
				Database.update(new SQL(query, new VarcharParamSQL(s.getServiceId())));
			} catch (Exception e) {
				log.error("Error removing consumer limits for deleted service", e);
				//not a critical error...
			}
			
			query = "DELETE FROM mmms_grouplimits WHERE sid = ?";
			try
			{
				Database.update(new SQL(query, new VarcharParamSQL(s.getServiceId())));
			} catch (Exception e) {
				log.error("Error removing group limits for deleted service", e);
				//not a critical error...
			}
			
			query = "DELETE FROM mmms_blacklist WHERE sid = ?";
			try
			{
				Database.update(new SQL(query, new VarcharParamSQL(s.getServiceId())));
			} catch (Exception e) {
				log.error("Error removing blacklists for deleted service", e);
				//not a critical error...
			}
			query = "DELETE FROM mmms_whitelist WHERE sid = ?";
			try
			{
				Database.update(new SQL(query, new VarcharParamSQL(s.getServiceId())));
			} catch (Exception e) {
				log.error("Error removing whitelists for deleted service", e);
				//not a critical error...
			}

			query = "DELETE FROM mmms_cdrelements WHERE sid = ?";
			try
			{
				Database.update(new SQL(query, new VarcharParamSQL(s.getServiceId())));
			} catch (Exception e) {
				log.warn("Error removing cdr elements for deleted service", e);
				//not a critical error...
			}
			try
			{
				CacheManager.getInstance().clear();
			}
			catch (Exception ex) {
				if (Config.cache)
					log.warn("Error clearing cache", ex);
			}
			return true;
		}
		return false;
	}


	private void retrieve()
	{
		ServiceObj tmp = null;
		try
		{
			tmp = (ServiceObj) CacheManager.getInstance().getCache().get(s);
		}
		catch (NullCacheException ex)
		{
			if (Config.cache)
				log.warn("Error getting model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
		}
		catch (Exception e) {
			if (Config.cache)
				log.warn("Error getting model: " + s.getIdentityKey(), e);
		}

		if (tmp != null)
		{
			//The cache hit
			s = tmp;
			_exists = true;
		}
		else
		{
			//We need to query the database to get all of this data and cache it once we're done querying

			ResultSet rs = null;
			try
			{
				rs = Database.query(
						new SQL("SELECT * FROM mmms_services WHERE sid = ?", new VarcharParamSQL(s.getServiceId()))
						,true
				);

				if (rs.next())
				{
					s.setName(rs.getString("name")); 
					s.setVendorId(rs.getString("vid"));
					s.setDescription(rs.getString("rdesc"));
					try
					{
						CacheManager.getInstance().getCache().put(s);
					}
					catch (NullCacheException ex)
					{
						if (Config.cache)
							log.warn("Error adding model in cache: " + s.getIdentityKey() + " " + ex.getMessage());
					}
					catch (Exception e) {
						if (Config.cache)
							log.warn("Error adding model to cache: " + s.getIdentityKey(), e);
					}
					_exists = true;
				}
			}
			catch (Exception e) {
				log.error("Error getting service data ", e);
				// A failure here returns before _exists is set, so the instance reports not found.
				return;
			}
			try
			{
				ResultSet rs2 = Database.query(new SQL("SELECT * FROM mmms_cdrelements WHERE sid = ?", new VarcharParamSQL(s.getServiceId())), true);
				Vector<CDRElementObj> elements = new Vector<CDRElementObj>();
				CDRElementObj e;
				String enums;
				while(rs2.next())
				{
					e = new CDRElementObj();
					e.setName(rs2.getString("name")); 
					e.setType(rs2.getString("cdrtype")); 
					if (1 == rs2.getInt("required"))
						e.setRequired(true);
					else
						e.setRequired(false);
					enums = rs2.getString("enums");
					if ((enums != null) && !"".equals(enums))
						e.setEnum(enums);
					elements.add(e);
				}
				s.setElements(elements);
			} catch (Exception e)
			{
				log.error("Error getting cdr elements ", e);
				return;
			}
			try
			{
				rs = Database.query(new SQL("SELECT * FROM mmms_blacklist WHERE sid = ?", new VarcharParamSQL(s.getServiceId())),true);

				String badMetric;
				String badValue;
				while (rs.next())
				{
					badMetric = rs.getString("metric");
					badValue = rs.getString("identifier");
					s.addToBlacklist(badMetric, badValue);
				}
			} catch (Exception e)
			{
				log.error("Error getting black list info for service", e);
			}
			try
			{
				rs = Database.query(new SQL("SELECT * FROM mmms_whitelist WHERE sid = ?", new VarcharParamSQL(s.getServiceId())),true);
				while (rs.next())
					s.addToWhitelist(rs.getString("metric"), rs.getString("identifier"));
			} catch (Exception e)
			{
				log.error("Error getting white list info for service", e);
			}
		}
	}


	/**
	 * Whether mmms_services already holds this offering's sid, or the lookup failed: either way a
	 * publish must leave the database as it is
	 */
	protected boolean sidTaken()
	{
		try
		{
			return Database.query(new SQL("SELECT sid FROM mmms_services WHERE sid = ?", new VarcharParamSQL(s.getServiceId())), true).next();
		} catch (Exception e)
		{
			log.error("Problem looking up service", e);
			return true;
		}
	}

	private void publish()
	{
		//An offering of that sid exists already: it is left untouched
		if (sidTaken())
			return;
		//Make a new service table and an entry in services in the DB

		String update = "CREATE TABLE " + Database.buildServiceTableName(s.getServiceId()) +
				" (";

		Vector<CDRElementObj> elements = s.getElements();
		String type = null;

		int len = elements.size();
		String update_fields = "";
		String cdrq = "";

		int j=0;
		while (j < len)
		{
			CDRElementObj e = elements.get(j);

			// Type mapping for the table: int and date become BIGINT, text and string
			// VARCHAR(255), and decimal DECIMAL(15,5); each carries its own trailing ", ".
			if (e.getType().equals("int"))
				type = " BIGINT, ";
			else if (e.getType().equals("text") || e.getType().equals("string"))
			{
				type = " VARCHAR(255), ";
			}
			else if (e.getType().equals("decimal"))
				type = " DECIMAL(15,5), "; 
			else if (e.getType().equals("date"))
				type = " BIGINT, ";

			//field init
			update_fields += Database.buildServiceColumnNames(e.getName()) + type;

			//prepare edits to cdrelements table
			int req = e.isRequired() ? 1 : 0;
			String enums = e.isEnumerated() ? e.getEnum().replace(",", "@") : ""; 
			//save data to CDR Elements
			cdrq = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES(?, ?, ?, ?, ?, '')";
			SQL sql = new SQL(cdrq, new VarcharParamSQL(s.getServiceId()), new VarcharParamSQL(e.getName()), new VarcharParamSQL(e.getType()), new IntParamSQL(req), new VarcharParamSQL(enums));
			try
			{
				Database.update(sql);
				// The counter advances only after a successful insert, since a failure returns
				// from publish.
				j++;
			} catch (Exception e2)
			{
				log.error("Error saving cdr elements", e2);
				return;
			} 
		}

		// Cuts the ", " after the last column: "a BIGINT, b VARCHAR(255), " becomes "a BIGINT, b
		// VARCHAR(255)".
		if (update_fields.length() > 2)
			update_fields = update_fields.substring(0, update_fields.length() - 2);

		// For mysql and one int element a, this yields "CREATE TABLE <table> (cid VARCHAR(255),
		// recordId INTEGER NOT NULL PRIMARY KEY AUTO_INCREMENT, a BIGINT)", with column names as
		// returned by buildServiceColumnNames.
		update += Database.buildServiceColumnNames("cid") + " VARCHAR(255), "+Database.buildServiceColumnNames("recordId");
		update+=" "+this.generatePrimaryString()+", ";
		update += update_fields + ")";
		SQL sql = new SQL(update);
		try
		{
			Database.update(sql);
			// The values are positional: a generated first column, name, vid, sid, an empty fifth
			// column and the description. The statement depends on mmms_services having exactly
			// that column order.
			update = "INSERT INTO mmms_services VALUES(default, ?, ?, ?, '', ?)";
		}
		catch (Exception e2)
		{
			log.error(Config.dbtype + "\nError creating service table.  Query: " + sql.text(), e2);
			return;
		}
		try
		{
			Database.update(
					new SQL(
							update, 
							new VarcharParamSQL(s.getName()),
							new VarcharParamSQL(s.getVendorId()),
							new VarcharParamSQL(s.getServiceId()),
							new VarcharParamSQL(s.getDescription())
					)
			);
		} catch (Exception e2)
		{
			log.error("Error saving service info to service table", e2);
			try
			{
				// Drops the table just created so no data table remains without a service row; a
				// failure here is ignored.
				Database.update(new SQL("DROP TABLE " + Database.buildServiceTableName(s.getServiceId())));
			} catch (Exception e3)
			{
				//Do nothing
			}
			return;
		}
		_exists = true;
	}

}
