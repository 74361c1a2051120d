/*
 * Answers analysis requests on the data records a service has collected: counts, averages,
 * weighted lists, per-timeslot series and exports. Each action method reads its request
 * parameters, checks the vendor name and key, and for single-service actions also checks that the
 * service exists and the vendor may use it. It then hands the query to the Service model and
 * renders the result through AnalyzeView or a Builder's prepared text. The export, hits and sum
 * actions keep their results in an Export model keyed by a name built from the parameters; it
 * stores the last record id seen so a later call can fetch and append only newer records. Failures
 * come back as view.error(code) responses.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Export;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.AdvancedLimitObj;
import com.ibm.mmms.models.objects.AtomData;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.IPBundleObj;
import com.ibm.mmms.models.objects.WeightedBundleObj;
import com.ibm.mmms.models.standard.Std_Export_Atom;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.AnalyzeView;
import com.ibm.mmms.view.builders.Builder;
import com.ibm.mmms.view.builders.BuilderFactory;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AnalyzeController Controller for analyzing data collections/applications
 * 
 */
public class AnalyzeController extends DefaultController {
	
	/**
	 * Returned by identity() as the name this controller answers to.
	 */
	public final String self = "Analyze";
	
	private static final Log log = LogFactory.getLog(AnalyzeController.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not alter what this
	 * flag reports.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Built in the constructor with a reference to this controller; every action returns its error
	 * and success responses through it.
	 */
	private AnalyzeView view;
	
	/**
	 * The parameters go to DefaultController first, so getParam can read them; the view is created
	 * afterwards with the constructed controller.
	 */
	public AnalyzeController( Hashtable<String, String> params){
		super(params);
		this.view = new AnalyzeView(this);
	}
	
	/**
	 * exportAction will retrieve a summary of a data set and supports advanced type specific limits via advanced limit xml: XML structure limit type is one of
	 * int, string, or text Integer Limits xml example: <limit type="int"> <metric>name</metric> <start>1</start> <end>5</end> </limit> String / Text Limits
	 * xml example: <limit type="string"> <metric>name</metric> <match>[regex]</match> </limit>
	 * 
	 * @return Response
	 */
	public Response exportAction(){
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String format = getParam("format", "atom");
		String combine = getParam("combine");
		String count = getParam("count");
		String advancedLimit = getParam("advancedLimitXML");
		String sortBy = getParam("sortBy");
		String sortOrder = getParam("sortOrder");
		String limitTmp = getParam("limit");
		String limitby = getParam("limitBy");
		String start = getParam("start");
		String end = getParam("end");
		String match = getParam("match");
		Export ex;
		// A value of -1 means no limit was given or the given one could not be parsed.
		int limit = -1;
		
		// Any parse failure is swallowed and leaves limit at -1, the same as an absent limit.
		if (limitTmp != null){
			try {
				limit = Integer.parseInt(limitTmp);
			} catch (Exception e) {
			}
		}
		/**
		format is one of "atom,json,csv" (default atom)
		*/
		if (!Helper.validate(format)){
			format = "atom";
		}
		
		// Atom output is capped at 500 rows: no limit or 2000 becomes 500, while 200 stays 200.
		// For other formats the 5000 cap applies only when Config.structure is "modified";
		// otherwise their limit is left as given, including -1.
		if (format.equals("atom") && (limit == -1 || limit > 500)){
			limit = 500;
		}
		else if (Config.structure.equals("modified") && (limit == -1 || limit > 5000)){
			limit = 5000;
		}
		
		// Here the service id is checked before the vendor name and key, so a request missing all
		// three gets 504 rather than 101.
		if (!Helper.validate(sid) ){
			return view.error(504);
		}
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		
		// The vendor must exist before its key is checked, and both checks come before any service
		// lookup.
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		// Authentication precedes the service checks, so a bad key gets 119 without revealing
		// whether the service id exists.
		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}

		
		// For json and csv the service builds its prepared view in the given format while it
		// fetches data; getPreparedView reads it later. Atom is rendered by AnalyzeView instead.
		if (!format.equals("atom")){
			s.buildViewInProcess(format);
		}
		// The cache key joins every request parameter as given, with absent ones written as
		// "null", plus the final limit. Identical requests therefore share one cached export,
		// while a request that differs in any parameter, or in the limit after capping, gets its
		// own.
		String exportName = "Export_" + s.getName() + format + combine + count + advancedLimit + limitby + start + end + match + sortOrder + sortBy + limit;
		// With a limit but no sortBy the export model is asked for descending order; the sortOrder
		// passed to the data query below is not changed by this.
		String ordering = sortOrder;
		if (sortBy == null && limit != -1){
			ordering = "desc";
		}
		ex = this.modelFactory.getExportModel(exportName, sid, format, ordering);
		Boolean CachedExportFound = ex.exists();
		// Seeds the service's high-water mark with the last record id the export stored, so the
		// rest of the request works relative to what is already cached.
		s.setHighestRecordId(ex.getLastRecordID());
		Vector<CDRElementObj> elements = s.getCDRElementsForExport();
		Vector<String> values = null;
		
		// Streaming applies only to uncached requests with no positive limit or one above 1000.
		// For example, csv with limit 2000 streams. Atom is capped at 500, so it streams only if a
		// limit of 0 or less was given. The combine, advanced limit and limitBy options below turn
		// streaming off.
		boolean fullExport = (limit <= 0 || limit > 1000) && !CachedExportFound ;
		/*
		 * Combine and Count are request parameters used to group and aggregate the export result
		 */
		if (Helper.validate(combine)){
			// The grouping column must name a known element of the service, otherwise the request
			// fails with error 0.
			if (s.getElement(combine) == null){
				return this.view.error(0);
			}
			fullExport = false;
			Vector<CDRElementObj> es = new Vector<CDRElementObj>();
			CDRElementObj e;
			// A missing count, or one naming no element, falls back to "*".
			if (!Helper.validate(count) ){
				count = "*";
			}
			else {
				e = s.getElement(count);
				if (e == null){
					count = "*";
				}				
			}						
			// The group column is declared as "name:string" or "name:int" according to the
			// service's view of the field, so the query and atom output treat it with the right
			// type.
			if (s.isNonNumericField(combine)){
				es.add(new CDRElementObj(combine + ":string"));				
			}
			else {
				es.add(new CDRElementObj(combine + ":int"));
			}
			// A known count element gives SUM(count). A missing or unknown one has become "*" and
			// gives COUNT(*). The aggregate column is nicknamed after count, "*" as hits.
			if (!"*".equals(count)){
				e = new CDRElementObj("SUM(" + count + "):int");
			}
			else {
				e = new CDRElementObj("COUNT(" + count + "):int");
			}
			e.setNickname("*".equals(count) ? "hits" : count);
			es.add(e);
			// A combined export returns just two columns: the group value and its aggregate. The
			// service's full element list is replaced.
			elements = es;
		}
		
		
		
		// Collects the filters from both the advanced XML and limitBy; both may apply together and
		// all are passed to the query.
		Vector<AdvancedLimitObj> limits = new Vector<AdvancedLimitObj>();
		if (Helper.validate(advancedLimit)){
			fullExport = false;
			// Unparseable XML gives error 0, and so does XML with no limit elements.
			Document xml = this.loadXml(advancedLimit);
			if (xml == null){
				return this.view.error(0);
			}
			NodeList nl = xml.getElementsByTagName("limit");
			int length = nl.getLength();
			
			if (length < 1){
				return view.error(0);
			}
			Node node = null;
			for (int i=0; i<length; i++){
				node = nl.item(i);
				String type = this.getAttributeText(node, "type");
				String metric = this.getElementText(node, "metric");
				// An int limit is kept only if both start and end are present and valid integers;
				// otherwise that limit is dropped without error. This reuses the start and end
				// variables, but exportName was already built from the request values.
				if (type.equals("int")){
					start = this.getElementText(node, "start");
					end = this.getElementText(node, "end");
					if (Helper.validate(start) && Helper.validate(end) && Helper.validateType(start, "int") && Helper.validateType(end, "int")){
						limits.add(new AdvancedLimitObj(type, metric, Long.parseLong(start), Long.parseLong(end)));
					}
				}
				else if (type.equals("string") || type.equals("text")){
					String regex = this.getElementText(node, "match");
					if (Helper.validate(regex) && Helper.validateType(regex, "string")){
						limits.add(new AdvancedLimitObj(type, metric, regex));
					}
				}
			}
		}
		// limitBy adds one filter on a single element, taken from the start, end and match
		// parameters.
		if (Helper.validate(limitby)){
			if (isDebug) log.debug("Limiting export result set by numeric value(s)");
			fullExport = false;
			
			// sortBy is validated only on this path. It must name an element, and a given
			// sortOrder must be exactly "ASC" or "DESC", in uppercase.
			if (Helper.validate(sortBy)){
				if ( s.getElement(sortBy) == null ){
					return this.view.error(0);
				}
				else if (Helper.validate(sortOrder) && !sortOrder.equals("ASC") && !sortOrder.equals("DESC")){
					return this.view.error(0);
				}
			}
			
			CDRElementObj e = s.getElement(limitby);
			if (e != null && (e.getType().equals("int") || e.getType().equals("decimal") || e.getType().equals("date")) ){
				// Re-read from the request because the advanced limit loop above may have
				// overwritten start and end with values from its XML.
				start = this.getParam("start");
				end = this.getParam("end");
				if (!Helper.validate(start) || !Helper.validate(end) || !Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType()) ){
					return this.view.error(401);
				}				
				// Bounds are parsed as numbers for int, decimal and date elements alike.
				limits.add(new AdvancedLimitObj(e.getType().toString(), limitby, Double.parseDouble(start), Double.parseDouble(end) ));
			}
			else if (e != null && (e.getType().equals("string") || e.getType().equals("text")) ){
				// String and text elements are filtered by the match parameter; both it and the
				// element's type must validate.
				String regex = this.getParam("match");
				if (!Helper.validate(regex) || !Helper.validateType(regex, e.getType())){
					return this.view.error(401);
				}
				limits.add(new AdvancedLimitObj(e.getType().toString(), limitby, regex ));
			}
			else {
				// A missing element, or one of a type with no filter form, gives error 401.
				return this.view.error(401);
			}
		}

		// A cached export is refreshed only when the service has records beyond the one the cache
		// last saw.
		boolean cacheNeedsUpdate = false;
		try {
			long recID = -1;
			if (CachedExportFound) {
				recID = ex.getLastRecordID();
				long nextRecordId = CacheManager.getInstance().getNextRecordId(s.getServiceId());
				// Example: last cached id 100 and next id 101 means nothing new. Next id 150 means
				// records 101 to 149 are missing from the cache. A next id of -1 is treated as
				// "unknown" and never triggers an update.
				if (nextRecordId > -1 && nextRecordId > recID + 1) {
					cacheNeedsUpdate = true;
				}
				// Only a combined export with no limit and no sortBy takes in the new records; any
				// other is fetched anew, as on a miss.
				if (cacheNeedsUpdate && (!Helper.validate(combine) || Helper.validate(limitTmp) || sortBy != null)) {
					// Clearing the stored values and resetting recID makes the cached export act
					// as a miss: the query restarts from the beginning and the text is rebuilt
					// below.
					CachedExportFound = false;
					cacheNeedsUpdate = false;
					recID = -1;
					ex.getValues().clear();
				}
			}
			// fullExport is only true without a cached export, so recID is -1 here. The streaming
			// builder for the format is handed to the query, and this method returns null for this
			// path.
			if (fullExport) {
				Builder builder = BuilderFactory.getStreamingBuilder(format);
				values = s.getServiceData_Master(elements, limits, limit, sortBy, sortOrder, combine, recID, builder);
			} else if (!CachedExportFound) {
				values = s.getServiceData_Master(elements, limits, limit, sortBy, sortOrder, combine, recID);
			} else if (cacheNeedsUpdate) {
				values = s.getServiceData_Master(elements, limits, limit, sortBy, sortOrder, combine, recID);
			}
		} catch ( ActionException exc ) {
			// Any query failure ends the request with error 996 before the export is touched.
			return view.error(996);
		}
		
		if (!fullExport){
			/**
			Format accordingly: either atom or the prepared view
			*/
			if (!CachedExportFound) {
				// For atom, the new rows are stored in the export and the text is rendered from
				// this request's elements and values. For other formats, the text is the service's
				// prepared view.
				if ( format.equals("atom") ){
					ex.appendData(new AtomData(values, elements), combine, count);
					ex.setText((String) this.view.createAtomDocument(elements, values));
				} else {
					ex.setText(s.getPreparedView());
				}
			}
			else if ( CachedExportFound && cacheNeedsUpdate) {
				// On a refresh of an atom export, the new rows are appended and the whole document
				// is re-rendered from the export's accumulated elements and values. The casts rely
				// on atom exports being Std_Export_Atom.
				if (format.equals("atom")){
					ex.appendData(new AtomData(values, elements), combine, count);
					ex.setText((String) this.view.createAtomDocument(((Std_Export_Atom)ex).getElements(), ((Std_Export_Atom)ex).getValues()));
				}
				else{
					// For json and csv, the newly prepared view text is appended to the cached
					// export, together with the combine and count names.
					ex.appendData(s.getPreparedView(), combine, count);
				}
			}
			else if (CachedExportFound && !cacheNeedsUpdate) {
				// An unchanged atom cache is re-rendered from its stored data; json and csv keep
				// their stored text as it is.
				if (format.equals("atom")) {
					ex.setText((String) this.view.createAtomDocument(((Std_Export_Atom)ex).getElements(), ((Std_Export_Atom)ex).getValues()));
				}
			}
			// Moves the export's watermark to the highest record id the service reached during
			// this request.
			ex.setLastRecordID(s.getHighestRecordId());
			
			Response r = new Response();

			String doc = null;

			// Atom keeps the Response's default type; json is sent as "text". csv is sent as
			// "text/csv" with a download header naming export.csv.
			if (format.equals("atom")){
				doc = ex.getTextString();
				r.setBody(doc);
			}
			else if (format.equals("json")){
				doc = ex.getTextString();
				r.setBody(doc.toString());
				r.setType("text");
			}
			else if (format.equals("csv")){
				doc = ex.getTextString();
				r.setType("text/csv");
				r.setHeader("Content-Disposition", "attachment; filename=export.csv");
				r.setBody(doc.toString());
			}
			// Only exports that have seen at least one record, with last id above 0, are written
			// to the cache.
			if (ex.getLastRecordID() > 0 && !fullExport){
				ex.addToCache();
			}
			// doc stays null when the format is none of atom, json or csv, which gives error 997
			// instead of an empty body.
			if (doc == null){
				return this.view.error(997);
			}
			else{
				return r;
			}
		}
		else{
			// A streamed export produces no Response object here.
			return null;
		}
	}
	
	
	/**
	 * counthitsAction Count DB entries (hits)
	 * 
	 * @return Response
	 */
	public Response counthitsAction(){
		// Counts the service's records, optionally filtered by one element equal to a value and
		// optionally grouped.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String where = getParam("where");
		String is = getParam("is");
		String groupby = getParam("groupby");

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		CDRElementObj whereElement = null;
		
		// A where filter needs a known element and a non-empty value. For an enumerated element
		// the value must be one of its allowed values, otherwise error 0.
		if ( Helper.validate(where)){
			whereElement = s.getElement(where);
			if (whereElement == null){
				return this.view.error(0);
			}
			if (!Helper.validate(is)){
				return this.view.error(0);	
			}
			
			//check for enum
			if (whereElement.isEnumerated()){
				if (! whereElement.validateEnum(is)){
					return this.view.error(0);
				}
			}
			// The filter value is carried on the element object itself, which is passed on to
			// countHits.
			whereElement.setValue(is);
		}
		
		// groupby is optional, but when given it must name an element of the service.
		if (Helper.validate(groupby) && s.getElement(groupby) == null){
			return this.view.error(0);
		}
		
		long hits = 0;

		try{
			// Query failures become error 996; the count is returned through the view's hits
			// response.
			hits = s.countHits(whereElement, groupby);
		}catch( ActionException e ){
			return this.view.error( 996 );
		}
		return this.view.getHitsSuccess(hits);
	}
	
	/**
	 * aggregatecounthitsAction Count DB entries (hits)
	 * 
	 * @return Response
	 */
	public Response aggregatecounthitsAction(){
		// Counts hits across services rather than one, so there is no sid and no service existence
		// or access check.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String where = getParam("where");
		String is = getParam("is");
		String groupby = getParam("groupby");

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		// A service model with no id is used. The vendor key and a flag for permission level 1 are
		// passed so the model can choose which services to include. where, is and groupby are
		// passed unchecked.
		Service s = this.modelFactory.getServiceModel();
		long hits = 0;
		try{
			hits = s.aggregateCountHits(where, is, vpk, (v.getPermission() == 1), groupby);
		}catch( ActionException e ){
			return this.view.error( 996 );
		}
		return this.view.getHitsSuccess(hits);
	}
	
	/**
	 * aneAction Retrieves the average of a numeric CDR element
	 * 
	 * @return Response
	 */
	public Response aneAction(){
		// Averages one integer element of a service, with the same optional where and is filter as
		// counthitsAction.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String el = getParam("element");
		String where = getParam("where");
		String is = getParam("is");

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(el) ){
			return this.view.error(0);
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// An unknown element gives 511, and a known element whose type is not "int" gives error 0.
		CDRElementObj e = s.getElement(el);
		if (e == null){
			return this.view.error(511);
		}
		if (!e.getType().equals("int") ){
			return this.view.error(0);				
		}
		
		CDRElementObj whereElement = null;
		
		// The same filter check as in counthitsAction: the element must exist, the value must be
		// present, and an enumerated element must accept the value.
		if ( Helper.validate(where)){
			whereElement = s.getElement(where);
			if (whereElement == null){
				return this.view.error(0);
			}
			if (!Helper.validate(is)){
				return this.view.error(0);	
			}
			
			//check for enum
			if (whereElement.isEnumerated()){
				if (! whereElement.validateEnum(is)){
					return this.view.error(0);
				}
			}
			whereElement.setValue(is);
		}
		

		
		// This call sits outside any try block, and the average is reported under the element's
		// own name.
		double average = s.averageElement(e.getName(), whereElement);
		return this.view.getAverageSuccess(e.getName(), average);
	}
	
	
	/**
	 * weightediplistAction Retrieves IP address bundle (top IPs and their weight)
	 * 
	 * @return Response
	 */
	public Response weightediplistAction(){
		// Returns the top IP values of one element with their weights.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String ipel = getParam("ipMetric");
	
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(ipel) ){
			return this.view.error(0);
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// The IP metric must be a text or string element of the service.
		CDRElementObj el = s.getElement(ipel);
		if (el==null || !(el.getType().equals("text") || el.getType().equals("string")) ){
			return this.view.error(0);
		}		
		
		Vector<IPBundleObj> list = null;
		try{
			list = s.getWeightedIps(ipel);
		} catch( ActionException e ) {
			return this.view.error( 996);
		}
		// A null list from the service is reported as error 0, not as an empty success.
		return ( list != null ? this.view.weightediplistSuccess(list) : view.error( 0 ));
	}
	
	/**
	 * weightedlistAction Retrieves Weighted List for given parameter (metric)
	 * 
	 * @return Response
	 */
	public Response weightedlistAction(){
		// Like weightediplistAction, but for any element type.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String metric = getParam("metric"); 
		
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(metric) ){
			return this.view.error(0);
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// Any element type is accepted; only an unknown name is rejected.
		CDRElementObj el = s.getElement(metric);
		if (el==null){
			return this.view.error(0);		
		}		
		
		Vector<WeightedBundleObj> list = null;
		try{
			list = s.getWeightedList(metric);
		} catch( ActionException e ){
			return this.view.error( 996);	
		}
		return ( list != null ? this.view.weightedlistSuccess(list) : view.error( 0) );
	}
	
	/**
	 * hitsAction Retrieves hits per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response hitsAction(){

		// Counts hits per timeslot between start and end on a date element, caching the series as
		// an export.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String format = getParam("format");
		String where = getParam("where");
		String is = getParam("is");
		Export ex;

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
				
		/**
		 format defaults to json
		 */
		if (!Helper.validate(format)){
			// format only feeds the cache key and the export model; the series text comes from the
			// service's builder.
			format = "json";
		}
		
		if (!Helper.validate(start) || !Helper.validate(end)){
			return this.view.error(0);				
		}
		
		// Timeslots are lengths in milliseconds. For example, "weekly" becomes 604800000 and
		// "3600000" stays as given.
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					// The parsed value is thrown away; this only rejects non-numeric input, since
					// the string is parsed again when the query is made.
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			// Reached when timeslot is missing or "daily".
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// The cache key joins the service name and all query parameters, with absent where and is
		// written as "null".
		String exportName = "Export_" + s.getName() + datefield + start + end + timeslot + format + where + is;
		ex = this.modelFactory.getExportModel(exportName, sid, format);
		Boolean CachedExportFound = ex.exists();
		// Seeds the service's high-water mark from the cached export before the query runs.
		s.setHighestRecordId(ex.getLastRecordID());
		
		CDRElementObj e = s.getElement(datefield);
		if (e == null){
			return this.view.error(0);				 				
		}
		
		// start and end must be valid for the date element's type; they are then parsed as longs
		// for the query.
		if ( !Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType()) ){
			return this.view.error(0);
		}
		Builder builder = null;
		try{
			long r = -1;
			// With a cached series the service is given its highest record id; otherwise -1.
			if (CachedExportFound){
				r = s.getHighestRecordId();
			}
			builder = s.hitsPerTimeslot(datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is, r);
		} catch (ActionException exc) 
		{
			return view.error(996);
		}
        // The watermark is stored even when the builder turns out to be null just below.
        ex.setLastRecordID(s.getHighestRecordId());
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		// A new export takes the prepared text as a whole, while a cached one has the new slots
		// appended, keyed by datefield and "hits".
		if (!CachedExportFound){
			ex.setText(builder.getPrepared());
		}
		else{
			ex.appendData(builder.getPrepared(), datefield, "hits");
		}

        // Only exports that have seen records, with last id above 0, are cached.
        if (ex.getLastRecordID() > 0){
        	ex.addToCache();
        }
		
		Response r = new Response();
		r.setBody(ex.getTextString());
		r.setType("text");
		return r;
	}
	
	/**
	 * sumAction Retrieves the sum of a CDR element per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response sumAction(){
		// Same flow as hitsAction, but each timeslot sums the metric element instead of counting
		// rows.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String metric = getParam("metric");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String format = getParam("format");
		String where = getParam("where");
		String is = getParam("is");
		Export ex;

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
		// The metric name is checked only for presence here; it is not looked up as an element
		// before being passed to sumPerTimeslot.
		if (!Helper.validate(metric) ){
			return this.view.error(0);
		}
		
		/**
		 format defaults to json
		 */
		if (!Helper.validate(format)){
			format = "json";
		}
		
		if (!Helper.validate(start) || !Helper.validate(end)){
			return this.view.error(0);				
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// metric is part of the key, so sums of different elements over the same range are cached
		// separately.
		String exportName = "Export_" + s.getName() + metric + datefield + start + end + timeslot + format + where + is;
		ex = this.modelFactory.getExportModel(exportName, sid, format);
		Boolean CachedExportFound = ex.exists();
		s.setHighestRecordId(ex.getLastRecordID());
		
		CDRElementObj e = s.getElement(datefield);
		if (e == null){
			return this.view.error(0);				 				
		}
		
		if ( !Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType()) ){
			return this.view.error(0);
		}
		Builder builder = null;
		try{
			long r = -1;
			if (CachedExportFound){
				r = s.getHighestRecordId();
			}
			// sumPerTimeslot takes the metric, the date range, the timeslot length, the optional
			// filter and the record id to start from.
			builder = s.sumPerTimeslot(metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is, r);
		} catch (ActionException exc) 
		{
			return view.error(996);
		}
        ex.setLastRecordID(s.getHighestRecordId());
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		if (!CachedExportFound){
			ex.setText(builder.getPrepared());
		}
		else{
			// Appended slots are keyed by datefield and metric, where hitsAction uses "hits".
			ex.appendData(builder.getPrepared(), datefield, metric);
		}

        if (ex.getLastRecordID() > 0){
        	ex.addToCache();
        }
		
		Response r = new Response();
		r.setBody(ex.getTextString());
		r.setType("text");
		return r;
	}
	/**
	 * aggregatehitsAction Retrieves aggregated hits per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response aggregatehitsAction(){
		// Hits per timeslot across the vendor's services, with no sid and no caching.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String format = getParam("format");
		String where = getParam("where");
		String is = getParam("is");

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
				
		/**
		 format defaults to json
		 */
		if (!Helper.validate(format)){
			format = "json";
		}
		
		// Without a service there is no element whose type could be checked, so start and end must
		// validate as "date".
		if (!Helper.validate(start) || !Helper.validate(end) || !Helper.validateType(start, "date") || !Helper.validateType(end, "date")){
			return this.view.error(0);				
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel();
		Builder builder = null;
		try{
			// Receives the vendor key and the permission-1 flag like the other aggregate calls;
			// where and is are passed through unchecked.
			builder = s.aggregateHitsPerTimeslot(vpk, (v.getPermission() == 1), datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is);
		} catch (ActionException e) 
		{
			return view.error(996);
		}
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;
	}
	
	/**
	 * uniquehitsAction Retrieves total COUNT of a unique CDR element over a given date range
	 * 
	 * @return Response
	 */
	public Response uniquehitsAction(){
		// Counts distinct values of uniqueMetric per timeslot for one service, without caching.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String format = getParam("format");
		String uniqueMetric = getParam("uniqueMetric");
		String where = getParam("where");
		String is = getParam("is");
	
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
		
		if (!Helper.validate(uniqueMetric) ){
			return this.view.error(0);
		}
		
		/**
		 format defaults to json
		 */
		if (!Helper.validate(format)){
			format = "json";
		}
		
		if (!Helper.validate(start) || !Helper.validate(end)){
			return this.view.error(0);				
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		// Both the date element and the unique metric must exist in the service; start and end are
		// validated against the date element's type.
		CDRElementObj e = s.getElement(datefield);
		CDRElementObj e2 = s.getElement(uniqueMetric);
		if (e == null){
			return this.view.error(0);				 				
		}
		if (e2 == null){
			return this.view.error(0);				 				
		}
		
		if ( !Helper.validateType(start, e.getType()) || !Helper.validateType(end, e.getType()) ){
			return this.view.error(0);
		}
		Builder builder = null;
		try{
			// r stays -1, so the query always covers the whole range and no cached watermark is
			// involved.
			long r = -1;
			builder = s.uniqueHitsPerTimeslot(uniqueMetric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is, r);
		} catch (ActionException exc) 
		{
			return view.error(996);
		}
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;
	}
	
	/**
	 * aggregateuniquehitsAction Retrieves aggregated unique hits per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response aggregateuniquehitsAction(){
		// Distinct-value counts per timeslot across the vendor's services.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String format = getParam("format");
		String uniqueMetric = getParam("uniqueMetric");
		String where = getParam("where");
		String is = getParam("is");

		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
		if (!Helper.validate(uniqueMetric) ){
			return this.view.error(0);
		}
				
		/**
		 format defaults to json
		 */
		if (!Helper.validate(format)){
			format = "json";
		}
		
		// start and end must validate as "date", since no service element is available to check
		// against.
		if (!Helper.validate(start) || !Helper.validate(end) || !Helper.validateType(start, "date") || !Helper.validateType(end, "date")){
			return this.view.error(0);				
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel();
		Builder builder = null;
		try{
			// The unique metric and datefield are passed by name, without any element lookup.
			builder = s.aggregateUniqueHitsPerTimeslot(vpk, (v.getPermission() == 1), uniqueMetric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is);
		} catch (ActionException e) 
		{
			return view.error(996);
		}
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;
	}
	
	/**
	 * uniquegrowthAction Retrieves the growth of a unique CDR element per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response uniquegrowthAction(){
		// Reports how the set of distinct uniqueMetric values grows per timeslot for one service.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String metric = getParam("uniqueMetric");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String where = getParam("where");
		String is = getParam("is");
        
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(sid) ){
			return this.view.error(504);
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
		
		if (!Helper.validate(start) || !Helper.validate(end)){
			return this.view.error(0);				
		}
		
		// The metric is required and may not be the date field itself.
		if (metric == null || metric.equals(datefield)){
			return view.error(0);
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel(sid);
		if ( ! s.exists()){
			return this.view.error(541);
		}
		
		if (! s.vendorAccess(v)){
			return this.view.error(568);
		}
		
		CDRElementObj e = s.getElement(metric);
		CDRElementObj e2 = s.getElement(datefield);
		if (e == null){
			return this.view.error(0);				 				
		}
		if (e2 == null){
			return this.view.error(0);				 				
		}
		
		// start and end are checked against the type of the date element (e2), not the metric.
		if ( !Helper.validateType(start, e2.getType()) || !Helper.validateType(end, e2.getType()) ){
			return this.view.error(0);
		}
		Builder builder = null;
		try{
			// No starting record id is passed, so each call computes the growth over the full
			// range.
			builder = s.uniqueGrowthPerTimeslot(metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is);
		} catch (ActionException ex) 
		{
			return view.error(996);
		}
		
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;
	}

	/**
	 * aggregateuniquegrowthAction Retrieves the aggregated growth of a unique CDR element per timeslot over a given date range
	 * 
	 * @return Response
	 */
	public Response aggregateuniquegrowthAction(){
		// Growth of distinct values across the vendor's services, with start and end validated as
		// dates.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String metric = getParam("uniqueMetric");
		String datefield = getParam("datefield");
		String start = getParam("start");
		String end = getParam("end");
		String timeslot = getParam("timeslot");
		String where = getParam("where");
		String is = getParam("is");
        
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		if (!Helper.validate(datefield) ){
			return this.view.error(0);
		}
		
		if (!Helper.validate(start) || !Helper.validate(end) || !Helper.validateType(start, "date") || !Helper.validateType(end, "date")){
			return this.view.error(0);				
		}
		
		// As in uniquegrowthAction, the metric must be present and differ from datefield.
		if (metric == null || metric.equals(datefield)){
			return view.error(0);
		}
		
		if (Helper.validate( timeslot ) && !timeslot.equals("daily") ){
			/*
			 * Supported defaults are "daily" (86400000) and "weekly" (604800000); any other
			 * value must be the numeric length of the timeslot
			 */
			if (timeslot.equals("weekly")){
				timeslot = "604800000";
			}
			else {
				try {
					Long.parseLong(timeslot);
				} catch (NumberFormatException e) {
					return this.view.error(0);
				}
			}
		}	
		else {
			timeslot = "86400000";
		}

		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
				
		Service s = this.modelFactory.getServiceModel();
		
		Builder builder = null;
		try{
			// Besides the vendor key and the permission-1 flag, the metric and datefield names are
			// passed through unchecked.
			builder = s.aggregateUniqueGrowthPerTimeslot(vpk, (v.getPermission() == 1), metric, datefield, Long.parseLong(start), Long.parseLong(end), Long.parseLong(timeslot), where, is);
		} catch (ActionException ex) 
		{			
			return view.error(996);
		}
		
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;
	}
	
	/**
	 * aggregateexportAction retrieves an aggregated export of data, optionally grouped and filtered
	 * 
	 * @return Response
	 */
	public Response aggregateexportAction(){
		// Exports data across the vendor's services, optionally grouped and filtered, without
		// caching.
		String name = getParam("name");
		String vpk = getParam("vpk");
		String format = getParam("format");
		String groupBy = getParam("groupBy"); 
		String where = getParam("where");
		String is = getParam("is");
	
		if (!Helper.validate(name) ){
			return this.view.error(101);
		}
		if (!Helper.validate(vpk) ){
			return this.view.error(105);				
		}
		
		/*
		 * format defaults to atom
		 */
		if (!Helper.validate(format)){
			format = "atom";
		}
		
		Vendor v = this.modelFactory.getVendorModel(name);
		if (!v.exists()){
			return this.view.error(106);
		}

		if (!v.authenticateVendorKey(vpk) ){
			return this.view.error(119);				
		}
		
		Service s = this.modelFactory.getServiceModel();
		Builder builder = null;
    	try
    	{
		    // groupBy, where and is go to the service model unchecked; a null builder gives error
		    // 0.
		    builder = s.aggregateExportDataMH(vpk, (v.getPermission() == 1), groupBy, where, is);
    	}
    	catch( ActionException e )
    	{
    		return view.error(996);
    	}
		if( builder == null ) 
		{
			return this.view.error(0);
		}
		
		Response r = new Response();
		r.setBody(builder.getPrepared());
		r.setType("text");
		return r;		
	}
	
	@Override
	public String identity() {
		return self;
	}
}
