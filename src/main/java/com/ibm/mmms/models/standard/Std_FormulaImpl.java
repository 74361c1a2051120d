package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Formula;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.FormulaObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.Helper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * This class contains all the code needed to take a service
 * with an XML representation of a formula and interpret
 * it in order to generate a value from the CDR data of
 * that service.
 */
public class Std_FormulaImpl implements Formula {
	/**
	 * This is the main object for the Formula Class.
	 */
	private FormulaObj formula;
	
	/**
     * This will output the copyright notice.
     * 
     * @return The copyright notice
     */
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    /**
     * This stores whether or not the object exists in the database
     * or not.
     */
    private boolean _exists = false;
    
    /**
     * The model factory which this class uses to create models
     */
    private ModelFactory modelFactory = new ModelFactory();
    
    /**
     * This determines the output of log statements
     */
    private static final Log log = LogFactory.getLog(Std_FormulaImpl.class);
    
    /**
     * This determines if we should be debug logging or not
     */
    private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * This will create a Formula object from data that is already known.
	 * @param fid The formula id to create this as
	 * @param form The formula
	 * @param name The Name of the Formula
	 * @param sid The service id associated with this formula.
	 */
	public Std_FormulaImpl(int fid, String form, String name, String sid) {
		formula = new FormulaObj();
		formula.setFormula(form);
		formula.setFormulaId(fid);
		formula.setName(name);
		formula.setServiceId(sid);
	}
	
	/**
	 * This creates an object that represents a formula.
	 * The XML form of the formula is processed and then saved
	 * to the DB.
	 * @param f The formula of the element from the XML object.
	 * @param sid The service id which this is associated with
	 * @param name The Name of the Formula
	 */
	public Std_FormulaImpl(Node f, String sid, String name) {
		formula = new FormulaObj();
		String processedFormula = processFormula(f, sid);
		formula.setFormula(processedFormula);
		formula.setName(name);
		formula.setServiceId(sid);
		publish();
	}
	
	/**
	 * This creates a formula object based on an id from the DB.
	 * @param fid The formula id
	 */
	public Std_FormulaImpl(int fid) {
		formula = new FormulaObj();
		formula.setFormulaId(fid);
		lookupById();
	}
	
	/**
	 * This will determine if the Formula object exists in the databse.
	 * @return True if it exists, False otherwise
	 */
	public boolean exists() { return _exists; }
	
	/**
	 * This will return the formula id associated with this object
	 * @return The id of the formula in the DB
	 */
	public int getFormulaId() { return formula.getFormulaId(); }
	
	/**
	 * This will return the processed String form of the formula that is currently
	 * associated with this object.
	 * @return The String form of the formula.
	 */
	public String getFormula() { return formula.getFormula(); }
	
	/**
	 * This will return the service id that this formula is associated with.
	 * @return The service id
	 */
	public String getServiceId() { return formula.getServiceId(); }
	
	/**
	 * This will return the name of this formula
	 * @return The name
	 */
	public String getFormulaName() { return formula.getName(); }
	
	/**
	 * This method will take in the value that we are requesting and
	 * then compute that value.  Without a value being passed in we
	 * are going to return the total value of this formula everyone has
	 * performed.
	 * @param groupBy This is the column that a user can request to see total value for
	 * @param value This will be used in conjunction with the groupBy value to get a specific value.
	 * @return This will return a hashtable of values, this can have just one element if the groupBy and 
	 * value attributes are null, otherwise it will contain a element for each attribute in the columns
	 */
	public Hashtable<String, String> value(String groupBy, String value) {
		Hashtable<String, String> toReturn = new Hashtable<String, String>();
		
		if (groupBy != null && !groupBy.equals("gid") && !isServiceColumn(groupBy)) {
			log.error("Unknown group by column for value compute: " + groupBy);
			return toReturn;
		}
		
		// Split all pieces of the formula apart
		String[] formulaElements = formula.getFormula().split(",");
		
		// This will hold the elements that we need to get
		Hashtable<String, Double> cdrElements = new Hashtable<String, Double>();
		// Get a list of the elements we need to get values from
		for (int i = 0; i < formulaElements.length; i++) {
			if (formulaElements[i].charAt(0) == '<')
				cdrElements.put(formulaElements[i].substring(1), 0.0);
		}
		
		// These will hold the temp things we are about to grab
		String query = "SELECT ";
		LinkedList<Param> params = new LinkedList<Param>();
		ResultSet rs = null;
		Enumeration<String> en = null;
		
		en = cdrElements.keys();
		boolean hasGroupMembers = false;
		if (en.hasMoreElements()) {
			while (en.hasMoreElements()) {
				String el = en.nextElement();
				if (query.length() != 7) query += ",";			
				query += "SUM(" + el + ") AS sum_" + el; 
			}
			query += ",";
		}
		
		if (groupBy != null && !groupBy.equals("gid")) {
			query += 
				groupBy + 
				",COUNT(" + 
				groupBy + 
				") AS count FROM " + 
				table(params) + 
				" GROUP BY " + 
				groupBy;
		}
		else if (groupBy == null) {
			query += 
				"cid,COUNT(cid) AS count FROM " + 
				table(params) + 
				" GROUP BY cid";
		}		
		else if (groupBy.equals("gid")) {
			query += 
				"cid,COUNT(cid) AS count FROM " + 
				table(params);
			
			String tmp = "SELECT cid FROM mmms_consumers WHERE groupId = ?";
			try {
				rs = Database.query(new SQL(tmp, new IntParamSQL(Integer.parseInt(value))), true);
				String where = "";
				while (rs.next()) {
					String tmpid = rs.getString("cid");
					where += 
						"cid = '" + 
						tmpid + 
						"' OR ";
				}
				// Strip the trailing " OR "
				if (where.length() > 4)
					where = 
						where.substring(0, where.length()-4);
				
				if (!"".equals(where))  {
					query += " WHERE " + where; 
					hasGroupMembers = true;
				}
			}
			catch (Exception e) {
				log.error(
						"Problem getting consumers in group for value compute", 
						e
				);
				return null;
			}
			
			query += " GROUP BY cid";
		}
		
		try {
			rs = Database.query(new SQL(query, params.toArray(new Param[0])));
		}
		catch (Exception e) {
			log.error(
					"Error getting values", 
					e
			);
			return toReturn;
		}
		
		String key = null;
		int hits = 0;
		if (groupBy == null) {
			try {
				while (rs.next()) {
					hits += rs.getInt("count");
					// Moving all the pieces into our cdr elements hashtable
					en = cdrElements.keys();
					while (en.hasMoreElements()) {
						key = en.nextElement();
						double curValue = cdrElements.get(key);
						
						double dblValue = 
							rs.getDouble(
								"sum_" + key
							);
						
						cdrElements.put(
							key, 
							curValue + dblValue
						);
					}
				}
			}
			catch (Exception e) {
				log.error(
						"Exception generating a value ", 
						e
				);
				return toReturn;
			}
		}
		else {
			if (value == null) {
				try {
					while (rs.next()) {
						hits = rs.getInt("count");
						
						en = cdrElements.keys();
						while (en.hasMoreElements()) {
							key = en.nextElement();
							cdrElements.put(
								key, 
								new Double(
									rs.getDouble(
										"sum_" + key
									)
								)
							);
						}
						
						if (isDebug)
							log.debug("Sums:");
						
						en = cdrElements.keys();
						while (en.hasMoreElements()) {
							key = en.nextElement();
							if (isDebug) {
								log.debug(key);
								log.debug("" + cdrElements.get(key));
							}
						}
						
						double finalValue = 
							Double.parseDouble(
								computeValue(
									cdrElements, 
									formulaElements, 
									0, 
									0, 
									hits
								).split(
									","
								)[0]
							);
						if (isDebug)
							log.debug(
								"Final: " + finalValue
							);
						toReturn.put(
							rs.getString(groupBy), 
							formatValue(
								finalValue, 
								2
							)
						);
					}
					
					return toReturn;
				}
				catch (Exception e) {
					log.error(
							"Exception generating a value ", 
							e
					);
					return toReturn;
				}
			}
			else {
				try {
					while (rs.next()) {
						if (!groupBy.equals(
								"gid"
						) && rs.getString(groupBy).equals(value)) {
							hits = rs.getInt("count");
							
							en = cdrElements.keys();
							while (en.hasMoreElements()) {
								key = en.nextElement();
								cdrElements.put(
									key, 
									rs.getDouble(
										"sum_" + key
									)
								);
							}
						}
						else if (groupBy.equals("gid") && hasGroupMembers) {
							hits += rs.getInt("count");
							
							en = cdrElements.keys();
							while (en.hasMoreElements()) {
								key = en.nextElement();
								cdrElements.put(
									key, 
									cdrElements.get(key) + rs.getDouble(
										"sum_" + key
									)
								);
							}
						}
					}
				}
				catch (Exception e) {
					log.error(
							"Exception generating a value ", 
							e
					);
					return toReturn;
				}
			}
		}
		
		if (isDebug)
			log.debug("Sums:");
		en = cdrElements.keys();
		while (en.hasMoreElements()) {
			key = en.nextElement();
			if (isDebug) {
				log.debug(key);
				log.debug("" + cdrElements.get(key));
			}
		}
		
		double doubleValue = Double.parseDouble(
			computeValue(
				cdrElements, 
				formulaElements, 
				0, 
				0, 
				hits
			).split(
				","
			)[0]
		);
		
		String finalValue = formatValue(
			doubleValue, 
			2
		);
		if (isDebug)
			log.debug(
				"Final: " + finalValue
			);
		if(groupBy!=null){
			toReturn.put(
							value, 
							finalValue);
		}else{//groupby is null
			toReturn.put("--TOTAL--", finalValue);
		}
		return toReturn;
	}
	
	/**
	 * This will take in a double and then format that so it looks
	 * like a pretty number, it is nice to have number display when
	 * talking about money.  This formatter will return whole numbers
	 * first.  It will then process the given number of decimal places
	 * and place the number of decimal places required on the decimal
	 * number.  It will round the value instead of cutting the value.
	 * @param finalValue The actual value to use
	 * @param numDecimalPlaces The number of decimal places required
	 * @return The formatted string of the final value
	 */
	private boolean isServiceColumn(String column) {
		try {
			LinkedList<Param> params = new LinkedList<Param>();
			ResultSet rs = Database.query(new SQL("SELECT * FROM " + table(params) + " WHERE 1 = 0", params.toArray(new Param[0])));
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (column.equalsIgnoreCase(md.getColumnName(i))) return true;
			}
		}
		catch (Exception e) {
			log.error("Error reading service table columns", e);
		}
		return false;
	}
	
	/**
	 * The table of the service's records, its parameters added to params: in the modified
	 * structure the service's rows of mmms_offering_data as one row per record, with a column per
	 * metric
	 */
	private String table(LinkedList<Param> params) {
		if (!"modified".equals(Config.structure)) return Database.buildServiceTableName(formula.getServiceId());
		String columns = "";
		Vector<CDRElementObj> elements = modelFactory.getServiceModel(formula.getServiceId()).getCDRElements();
		for (int i = 0; elements != null && i < elements.size(); i++) {
			String name = elements.get(i).getName();
			if (name.equals("ip") || name.equals("timestamp")) continue;
			columns += ", MAX(CASE WHEN datakey = ? THEN datavalue END) AS " + name;
			params.addLast(new VarcharParamSQL(name));
		}
		params.addLast(new VarcharParamSQL(formula.getServiceId()));
		return "(SELECT recordId, cid, ip, timestamp" + columns + " FROM mmms_offering_data WHERE sid = ? GROUP BY recordId, cid, ip, timestamp) t";
	}

	private String formatValue(double finalValue, int numDecimalPlaces) {
		String formatString = "###,###,###,###,###,###,###,###.";
		for (int i = 0; i < numDecimalPlaces; i++)
			formatString += "#";
		
		DecimalFormat df = new DecimalFormat(formatString);
		return df.format(finalValue);
	}
	
	/**
	 * Working out the value for this object based on the inputs we are given and the CDR elements
	 * @param cdrElements The CDR elements specified whose values we will need
	 * @param formulaElements This is the actual formula itself, which will be used the determine the different elements
	 * @return The computed value and the index reached, separated by a comma
	 */
	private String computeValue(Hashtable<String, Double> cdrElements, String[] formulaElements, int index, int currentValue, int hits) {
		if (index >= formulaElements.length) return currentValue + "," + index;
		
		double firstValue, secondValue;
		String op;
		char c = formulaElements[index].charAt(0);
		if (c == '(') {
			String[] temp = computeValue(
				cdrElements, 
				formulaElements, 
				index+1, 
				currentValue, 
				hits
			).split(
				","
			);
			
			firstValue = Double.parseDouble(temp[0]);
			index = Integer.parseInt(temp[1]) + 1;
		}
		else {
			if (c == '#') 
				firstValue = hits;
			else
				firstValue = checkValue(cdrElements, formulaElements, index);
			
			index++;
		}
		
		if (index >= formulaElements.length) return firstValue + "," + index;
		
		char opChar = formulaElements[index].charAt(0);
		if (opChar != ':') {
			log.error(
					"middle item isn't an op!"
			);
			return "-2,-2";
		}
		
		op = formulaElements[index].substring(1);
		index++;
		
		if (index >= formulaElements.length) return firstValue + "," + index;
		
		c = formulaElements[index].charAt(0);
		if (c == '(') {
			String[] temp = computeValue(
				cdrElements, 
				formulaElements, 
				index+1, 
				currentValue, 
				hits
			).split(
				","
			);
			
			secondValue = Double.parseDouble(temp[0]);
			index = Integer.parseInt(temp[1]) + 1;
		}
		else if (c == '#') {
			secondValue = hits;
			index++;
		}
		else {
			secondValue = checkValue(cdrElements, formulaElements, index);
			index++;
		}
		
		double finalValue = 0.0;
		if (op.equals("add"))
			finalValue = firstValue + secondValue;
		else if (op.equals("subtract"))
			finalValue = firstValue - secondValue;
		else if (op.equals("multiply"))
			finalValue = firstValue * secondValue;
		else if (op.equals("divide"))
			finalValue = firstValue / secondValue;
		
		return finalValue + "," + index;
	}
	
	/**
	 * This method will look at a given formula element and
	 * interpret it as a number.
	 * @param cdrElements The CDR element values
	 * @param formulaElements The formula elements
	 * @param index The index of the element to interpret
	 * @return The value of the element, -1 for operators and brackets
	 */
	private double checkValue(Hashtable<String, Double> cdrElements, String[] formulaElements, int index) {
		char c = formulaElements[index].charAt(0);
		if (c == '<')
			return cdrElements.get(formulaElements[index].substring(1));
		else if (c == ':')
			return -1.0;
		else if (c == '(')
			return -1.0;
		else if (c == ')')
			return -1.0;
		
		return Double.parseDouble(formulaElements[index]);
	}
	
	/**
	 * This will take the object that we created and
	 * store this into the database based on the data that has
	 * been passed in by the user.
	 */
	private void publish() {
		if (!Helper.validate(formula.getFormula())) return;
		if (!Helper.validate(formula.getServiceId())) return;
		if (!Helper.validate(formula.getName())) return;
		if (_exists) return;
		
		String query = "";
		String queryId = "";
		query = "INSERT INTO mmms_formulas VALUES(default, ?, ?, ?)";
		queryId = "SELECT id FROM mmms_formulas WHERE name = ? AND sid = ?";
		
		try {
			Database.update(new SQL(query, new VarcharParamSQL(formula.getServiceId()), new VarcharParamSQL(formula.getFormula()), new VarcharParamSQL(formula.getName()))); 
			ResultSet rs = Database.query(new SQL(queryId, new VarcharParamSQL(formula.getName()), new VarcharParamSQL(formula.getServiceId())), true);
			if (rs.next())
				formula.setFormulaId(rs.getInt("id"));
			
			_exists = true;
			
			try {
				CacheManager.getInstance().getCache().put(formula);
			}
			catch (NullCacheException ex) { if (Config.cache) log.warn("Error adding model in cache: " + formula.getIdentityKey() + " " + ex.getMessage()); }
			catch (Exception e) { if (Config.cache) log.warn("Error adding model to cache: " + formula.getIdentityKey(), e); }
		}
		catch (Exception e) {
			log.error(
					"Error saving formula", 
					e
			);
			return;
		}
	}
	
	/**
	 * This method will do a lookup based on parameters passed
	 * in and then try to find the correct object and build that
	 * based on what is in the cache or the database.
	 */
	private void lookupById() {
		FormulaObj tmp = null;
		try { tmp = (FormulaObj)CacheManager.getInstance().getCache().get(formula); }
		catch (NullCacheException ex) { if (Config.cache) log.warn("Error getting model in cache: " + formula.getIdentityKey() + " " + ex.getMessage()); }
		catch (Exception e) { if (Config.cache) log.warn("Error getting model: " + formula.getIdentityKey(), e); }
		if (tmp != null) {
			formula = tmp;
			_exists = true;
		}
		else {  
			ResultSet rs = null;
			try {
				rs = Database.query(new SQL("SELECT * FROM mmms_formulas WHERE id = ?", new IntParamSQL(formula.getFormulaId())), true);
				if (rs.next()) {
					formula.setServiceId(rs.getString("sid"));
					formula.setFormula(rs.getString("formula"));
					formula.setName(rs.getString("name"));
					_exists = true;
					
					try {
						CacheManager.getInstance().getCache().put(formula);
					}
					catch (NullCacheException ex) { if (Config.cache) log.warn("Error adding model in cache: " + formula.getIdentityKey() + " " + ex.getMessage()); }
					catch (Exception e) { if (Config.cache) log.warn("Error adding model to cache: " + formula.getIdentityKey(), e); }
				}
			}
			catch (Exception e) {
				log.error(
						"Error retrieving a particular formula by id ", 
						e
				);
				return;
			}
		}
	}
	
	/**
	 * This method will process a formula that has been given to us
	 * and then convert it into an executable String format that
	 * we can use later to generate a valid value.
	 * @param formula The formula node which we will need to process
	 * @param serviceId The service associated with this
	 * @return The String form of the formula to be executed
	 */
	public String processFormula(Node formula, String serviceId) {
		Node temp = formula.getFirstChild();
		String retValue = "";
		String nodeName = null;
		Service service = modelFactory.getServiceModel(serviceId);
		while (temp != null) {
			if (temp.getNodeType() != Node.ELEMENT_NODE) {
				temp = temp.getNextSibling();
				continue;
			}
			
			nodeName = temp.getNodeName();
			if (nodeName.equals("subformula")) {
				String sub = processFormula(temp, serviceId);
				if (sub == null) return null;
				retValue += 
					"(," + 
					sub + 
					"),";
			}
			else if (nodeName.equals("hits"))
				retValue += "#,";
			else if (nodeName.equals("op"))
				retValue += ":" + temp.getTextContent() + ",";
			else if (nodeName.equals("constant"))
				retValue += temp.getTextContent() + ",";
			else if (nodeName.equals("cdr")) {
				String element = temp.getTextContent();
				// a name that is not an element of the offering makes no formula
				if (!element.equals("hits") && service.getElement(element) == null) {
					log.error(element + " is not a CDR Element!");
					return null;
				}
				
				if (element.equals("hits"))
					retValue += "#,";
				else
					retValue += "<" + element + ",";
			}
			temp = temp.getNextSibling();
		}
		
		return retValue;
	}
	
	/**
     * This will remove a formula from our database
     * based on what was loaded into this object.
     * @return True if the object was remove successfully, False otherwise
     * @see delete()
     */
	public boolean remove() {
		return delete();
	}
	
	/**
     * This will remove this formula from the database.
     * @return True if the method succeeded, False is returned otherwise
     */
	private boolean delete() {
		if (!_exists) return false;
		
		String query = "";
		query = "DELETE FROM mmms_formulas WHERE id = ?";

		try {
			Database.update(new SQL(query, new IntParamSQL(formula.getFormulaId())));
			
			try { CacheManager.getInstance().getCache().remove(formula); }
			catch (NullCacheException ex) { if (Config.cache) log.warn("Error removing model in cache: " + formula.getIdentityKey() + " " + ex.getMessage()); }
			catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + formula.getIdentityKey(), e); }
			
			return true;
		}
		catch (Exception e) {
			log.error(
					"Error deleting formula", 
					e
			);
			return false;
		}
	}
}
