/*
 * Decides whether a consumer may still use a service by reading the inherited limit's key and
 * value. It checks in three ways: against the current time, against a count of records, or against
 * a sum of stored values. Each count or sum goes through setUsed, so callers can read usage after
 * hasAccess runs.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.models.standard.Std_ConsumerLimitImpl;

import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Mod_ConsumerLimitImpl
 * Modified ModelObject for Consumer Limits.
 *
 */

public class Mod_ConsumerLimitImpl extends Std_ConsumerLimitImpl {
	static private final Log log = LogFactory.getLog(Mod_ConsumerLimitImpl.class);
	/**
	 * Read once, when the class loads; changing the log level later does not change it here.
	 */
	static private boolean isDebug = log.isDebugEnabled();
	public Mod_ConsumerLimitImpl(String cid, String sid){
		super(cid,sid);
	}
	/**
	 * Overridden hasAccess method that checks scalar data directly in the data table.
	 * @return true if the consumer is still within its limit
	 */
	@Override
	public boolean hasAccess(){
		if ("schedule".equals(limit.getKey())) { // Special cased for scheduler
			// Both times are whole seconds since the epoch, the unit the schedule value is
			// compared in.
			long current = System.currentTimeMillis() / 1000;
			// If the limit value fails to parse, lim stays one second ahead of current, so the
			// check below grants access.
			long lim = (System.currentTimeMillis() / 1000) + 1;
			try {lim = Long.parseLong(limit.getValue());}
			catch (Exception e) {log.error("Failed to extract long from value limit");}
			if (isDebug) {log.debug("Current date: " + current + " Expires on: " + limit);}
			// Example: value "1700000000" with current 1699999999 returns true; one second later
			// it falls through to false.
			if (current < lim) {return true;}
		}
		else {
			int total = 0;
			// If the value is not an integer, lim stays 1, so access holds only while the counted
			// total is 0.
			int lim = total + 1;
			try {lim = Integer.parseInt(limit.getValue());} 
			catch (Exception e) {log.error("Failed to extract integer from value limit");}
			// A stored limit of -1 grants access before any query runs, and setUsed is not called.
			if (lim == -1) {return true;}
			if ("hits".equals(limit.getKey())) {
				// GROUP BY gives one row per distinct recordId, so the loop counts records rather
				// than data rows: three rows spread over two recordIds give total 2.
				String query = "SELECT COUNT(recordId) hits FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE cid = ? AND sid = ? GROUP BY recordId";
				ResultSet rs;
				try {
					rs = Database.query(new SQL(query, new VarcharParamSQL(limit.getConsumerId()), new VarcharParamSQL(limit.getServiceId())));
					while (rs.next()) {
						total++;
					}
				} catch (Exception e) {
					log.error("error getting hit total",e);
					// A query failure denies access instead of granting it.
					return false;
				}
			}
			else if ("unlimited".equals(limit.getKey())){ // Special Keyword
				// -1 marks usage as not tracked for this key.
				setUsed(-1);
				return true;
			}
			else {
				String query = "SELECT datavalue FROM " + Database.buildServiceTableName("mmms_offering_data") + " WHERE cid = ? AND sid = ? AND datakey = ?";
				if (isDebug) {log.debug(limit.getKey());}
				ResultSet rs;
				try {
					rs = Database.query(new SQL(query, new VarcharParamSQL(limit.getConsumerId()), new VarcharParamSQL(limit.getServiceId()), new VarcharParamSQL(limit.getKey())));
					while (rs.next()) {
						// Adds the datavalue of every row whose datakey equals the limit key; rows
						// of 4 and 6 give total 10, which passes only when the limit is above 10.
						total += rs.getInt("datavalue");
					}
				} catch (Exception e) {
					log.error("error getting a numeric total",e);
					return false;
				}
				
			}
			if (isDebug) {log.debug("Counted: " + total + " Limit is: " + limit.getValue());}
			setUsed(total);
			// The check is strict: a total equal to the limit denies access.
			if (total < lim) {return true;}
		}
		return false;
	}
}
