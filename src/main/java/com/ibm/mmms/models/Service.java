/*
 * Declares the operations of an offering: its identity and vendor check, a stored view built from
 * a builder type, a highest record id, import from an InputStream, lookups and edits of its
 * CDRElementObj fields, its formulas, queries and timeslot analytics over its records, pruning,
 * and per-metric blacklists and whitelists. Most data queries declare ActionException;
 * averageElement and the two-argument prune do not. Edits such as updateCDR, deletemetric and
 * remove report through a boolean.
 */
package com.ibm.mmms.models;

import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.view.builders.Builder;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An offering: a metered service with its metric fields, its records and their analytics
 */
public interface Service {
	boolean exists();
	String getName();
	String getServiceId();
	String getDescription();
	String getVendorId();
	boolean vendorAccess(Vendor v);
	void buildViewInProcess(String builderType);
	String getPreparedView();
	void setHighestRecordId(long newHighestId);
	long getHighestRecordId();
	boolean importdata(InputStream in);
	boolean lookupServiceByName(String name, String vpk);
	Vector<CDRElementObj> getCDRElements();
	Vector<CDRElementObj> getCDRElementsForExport();
	CDRElementObj getElement(String name);
	Vector<CDRElementObj> getNumericElements();
	Vector<CDRElementObj> getDateElements();
	Vector<CDRElementObj> getNonNumericElements();
	boolean isNumericField(String field);
	boolean isNonNumericField(String field);
	String getSample();
	boolean updateDescription(String desc);
	boolean updateCDR(String name, String type, String required, String enums);
	boolean deletemetric(String metric);
	boolean remove();
	Vector<Formula> getFormulas();
	/**
	 * Two overloads take the same filters; this one has no Builder, and the next adds one as its
	 * last argument. Both return a Vector of String.
	 */
	Vector<String> getServiceData_Master(Vector<CDRElementObj> elements, Vector<AdvancedLimitObj> limits, int limit,
			String sortBy, String sortOrder, String groupBy, long lastRecordID) throws ActionException;
	Vector<String> getServiceData_Master(Vector<CDRElementObj> elements, Vector<AdvancedLimitObj> limits, int limit,
			String sortBy, String sortOrder, String groupBy, long lastRecordID, Builder builder) throws ActionException;
	/**
	 * countHits filters by a CDRElementObj, while aggregateCountHits takes where and is as Strings
	 * plus a vpk and an admin flag; both take a groupby String and return a long.
	 */
	long countHits(CDRElementObj whereElement, String groupby) throws ActionException;
	long aggregateCountHits(String where, String is, String vpk, boolean admin, String groupby) throws ActionException;
	double averageElement(String element, CDRElementObj whereElement);
	Vector<IPBundleObj> getWeightedIps(String ipElement) throws ActionException;
	Vector<WeightedBundleObj> getWeightedList(String element) throws ActionException;
	/**
	 * Each timeslot method takes a start, an end and a timeslot as longs and returns a Builder;
	 * the first three also take a record id bound, and the aggregate ones take a vpk and an admin
	 * flag and no such bound.
	 */
	Builder hitsPerTimeslot(String datefield, long start, long end, long timeslot, String where, String is, long highestId) throws ActionException;
	Builder sumPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is, long highestId) throws ActionException;
	Builder uniqueHitsPerTimeslot(String uniqueMetric, String datefield, long start, long end, long timeslot, String where, String is, long recordId) throws ActionException;
	Builder uniqueGrowthPerTimeslot(String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;
	Builder aggregateHitsPerTimeslot(String vpk, boolean admin, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;
	Builder aggregateUniqueHitsPerTimeslot(String vpk, boolean admin, String uniqueMetric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;
	Builder aggregateUniqueGrowthPerTimeslot(String vpk, boolean admin, String metric, String datefield, long start, long end, long timeslot, String where, String is) throws ActionException;
	Builder aggregateExportDataMH(String vpk, boolean admin, String groupBy, String where, String is) throws ActionException;
	/**
	 * Only the overload with an end bound declares ActionException; this one takes just a start.
	 */
	int prune(String datefield, long start);
	int prune(String datefield, long start, long end) throws ActionException;
	int pruneByMetric(String metric, String is, String value) throws ActionException;
	/**
	 * Blacklist and whitelist methods form matching pairs keyed by metric and value, and both
	 * listings return a Hashtable from String to Vector of String; isOnWhiteList alone takes just
	 * a metric.
	 */
	boolean blackListMetricValue(String metric, String value);
	boolean deleteBlacklist(String metric, String value);
	boolean isBlackListed(String metric, String value);
	Hashtable<String,Vector<String>> getBlacklistList();
	boolean whiteListMetricValue(String metric, String value);
	boolean deleteWhitelist(String metric, String value);
	boolean isWhiteListed(String metric, String value);
	boolean isOnWhiteList(String metric);
	Hashtable<String,Vector<String>> getWhiteList();
}
