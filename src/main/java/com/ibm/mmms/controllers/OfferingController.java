/*
 * Handles vendor requests that manage offerings, which are the Service records holding a vendor's
 * metric definitions. Each action reads request parameters through getParam and validates them. It
 * then loads and authenticates the Vendor and, where a sid is given, loads the Service and checks
 * vendorAccess before delegating to the Service or Formula model. ServiceView renders both the
 * result and any numbered error. importdataAction builds registration XML, stores it with putParam
 * and runs registerAction on it, and three deprecated actions forward to AnalyzeController. After
 * a successful edit or prune, the cache entries that depend on the sid are cleared.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Formula;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.ActionException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.utils.MD5;
import com.ibm.mmms.view.ServiceView;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every public action returns early with the first failing check's error, so the order of checks
 * decides which code a caller sees when several inputs are bad.
 */
public class OfferingController extends DefaultController {
	
	/**
	 * Returned by identity().
	 */
	public final String self = "Offering";
	private static final Log log = LogFactory.getLog(OfferingController.class);
	/**
	 * Read once when the class loads, so a later change of log level does not affect the debug
	 * guards below.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private ServiceView view;
	
	/**
	 * Built from the same parameter table as this controller and used only by the deprecated
	 * forwarding actions.
	 */
	private AnalyzeController ac = null;
	
	public OfferingController(Hashtable<String,String> params) {
		super(params);
		view = new ServiceView(this);
		ac = new com.ibm.mmms.controllers.AnalyzeController(params);
	}
	
	/**
	 * Registers each service element in offeringxml for the vendor named by name. Services are
	 * handled in document order, and the first failing one ends the request, so later services in
	 * the same document are not processed.
	 */
	public Response registerAction() {
		// Gather the variables to work with
		String name = getParam("name");
		String key = getParam("vpk");
		String cdrdata = getParam("offeringxml");
		
		// Validate the data
	
		if (!Helper.validate(name)) return view.error(101);
		// The key is checked against the vendor only after the vendor is found to exist.
		if (!Helper.validate(key)) return view.error(105);
		if (!Helper.validate(cdrdata)) return view.error(503);
		
		// Look up the the vendor
		
		Vendor v = modelFactory.getVendorModel(name);
		// A missing vendor is reported before authentication is attempted.
		if (!v.exists()) return view.error(107);
		
		// Authenticate the vendor
		if (!v.authenticateVendorKey(key)) return view.error(119);
		
		// Load the XML
		
		Document xml = loadXml(cdrdata);
		
		// A null document from loadXml ends the request with error 0.
		if (xml == null)
			return view.error(0);
		
		// getElementsByTagName searches all descendants, so service elements count wherever they
		// are nested.
		NodeList nl = xml.getElementsByTagName("service");
		int length = nl.getLength();
		
		if (length < 1) {
			return view.error(506);
		} 
		
		Vector<Service> services = new Vector<Service>();
		
		for (int i=0; i<length; i++) {
			// ServiceName, Description and CDR are required in each service: if one is absent,
			// item(0) is null and the call on it throws.
			Element service = (Element)nl.item(i);
			Element servicename = (Element)service.getElementsByTagName("ServiceName").item(0);
			String service_name = servicename.getTextContent();
			// The limit is measured in bytes of the platform charset, but the cut is made in
			// characters. A 300-character ASCII name becomes its first 100 characters. A
			// 90-character name of 3-byte characters (270 bytes) is kept whole, because min(100,
			// 90) is 90.
			if (service_name.getBytes().length > 255) service_name = service_name.substring(0,Math.min(100, service_name.length()));
			Element servicedesc = (Element)service.getElementsByTagName("Description").item(0);
			String desc_name = servicedesc.getTextContent();
			
			// Descriptions follow the same byte test and 100-character cut as service names.
			if (desc_name.getBytes().length > 255) desc_name = desc_name.substring(0,Math.min(100, desc_name.length()));
			
			Element cdr = (Element)service.getElementsByTagName("CDR").item(0);
			// Only CDRElement nodes inside this service's first CDR element are read.
			NodeList cdrlist = cdr.getElementsByTagName("CDRElement");
			int cdrlength = cdrlist.getLength();
			
			// Reused across loop passes and reassigned before each use.
			String cname = "";
			String ctype = "";
			String crequired = "";
			String cenum = "";
			Element c;
			
			// elements holds this service's metric definitions in order, and h holds the metric
			// names already seen, for the duplicate check.
			Vector<CDRElementObj> elements = new Vector<CDRElementObj>();
			Hashtable<String,Integer> h = new Hashtable<String,Integer>();
			
			// Insert a default string at index 0, this field holds the IP
			elements.add(new CDRElementObj("ip:string:true:"));
			
			// Insert a default date at index 1, this field holds the timestamp
			elements.add(new CDRElementObj("timestamp:date:true:"));
			
			// The defaults for ip and timestamp are already at indexes 0 and 1, so declared
			// metrics start at index 2.
			for (int j=0; j<cdrlength; j++) {
				c = (Element)cdrlist.item(j);
				// Name is required, and a CDRElement without it throws.
				cname = c.getElementsByTagName("Name").item(0).getTextContent();
				
				// The reserved names ip, timestamp and cid are dropped silently, so a document may
				// list them without causing an error.
				if (cname.equals("ip") || cname.equals("timestamp") || cname.equals("cid")) 
				{
					continue;
				}
				
				// Type is read before the user check, so an element named user with no Type throws
				// instead of returning 509.
				ctype = c.getElementsByTagName("Type").item(0).getTextContent();				
				
				// A metric named user rejects the whole registration.
				if ("user".equals(cname)) {
					return view.error(509);
				}
				//required and enum can be optional
				crequired = Objects.toString(getElementText(c, "Required"), "");
				// Both optional fields become empty strings when getElementText yields null, so
				// every encoded element keeps four colon-separated parts.
				cenum = Objects.toString(getElementText(c, "Enumeration"), "");
				
				String metricName = cname;
				
				// Two CDRElements with the same Name in one service end the request with 597. The
				// ip, timestamp and cid entries never reach this check.
				if (h.get(metricName) != null) {
					// the same identifying metric name used 
					return view.error(597);
				}
				
				h.put(metricName, 1);
				
				// Encodes the element as name:type:required:enum, with commas in the enumeration
				// turned into @. For example, size, string, true and "a,b" give
				// "size:string:true:a@b".
				elements.add(new  CDRElementObj(cname+":"+ctype+":"+crequired+":"+cenum.replace(",", "@")));
			}

			// The sid is the MD5 of the vendor name, an underscore and the possibly truncated
			// service name. Vendor v1 with service svc hashes "v1_svc", so the same pair always
			// yields the same sid.
			String sid = MD5.hash(name+"_"+service_name);
			// The vendor key is passed along with the sid and the element list, and the returned
			// model's exists() decides success.
			Service s = modelFactory.getServiceModel(service_name, key, sid, elements, desc_name, true);

			// An earlier service in the same document that already passed is still in services,
			// but this return discards the list.
			if (!s.exists()) return view.error(598);
			services.add(s);
		}
		
		
		// URI.create throws if requesturi is null or malformed, and that happens only after every
		// service has been handled.
		URI mine = URI.create(getParam("requesturi"));
		
		// Keeps only the scheme and authority of requesturi, then appends contextpath and the
		// fixed record path, so any path or query on requesturi is dropped.
		String uri = mine.getScheme()+"://"+mine.getAuthority()+getParam("contextpath")+"/api/record/log";
		
		// In this environment the suffix goes after the full requesturi instead.
		if (Config.env.equals("mashuphub")) {
			uri = getParam("requesturi") + "recordExternalService";
		}
		
		return view.registerSuccess(services,uri);
	}
	
	/**
	 * Updates an existing service's description and metric definitions from offeringxml. Unlike
	 * registration, it reads only the first service element.
	 */
	public Response editAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cdrdata = getParam("offeringxml");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(cdrdata)) return view.error(503);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);

		// Load the XML
		Document xml = loadXml(cdrdata);
		if (xml == null) return view.error(0);
	
		NodeList nl = xml.getElementsByTagName("service");
		int length = nl.getLength();
		
		// Any service elements after the first are ignored.
		if (length < 1) return view.error(506);

		Element service = (Element)nl.item(0);
		Element servicedesc;
		String desc_name;

		//description can be optional
		try {
			// A missing Description makes servicedesc null, and the exception is swallowed,
			// leaving the stored description unchanged. An empty one fails Helper.validate and is
			// skipped the same way.
			servicedesc = (Element)service.getElementsByTagName("Description").item(0);
			desc_name = servicedesc.getTextContent();
			
			if (Helper.validate(desc_name)) {
				
				// The model is updated only when the text differs from the stored description, and
				// a failed update returns 508 from inside the try.
				if (!desc_name.equals(s.getDescription())) {
					if (!s.updateDescription(desc_name))
						return view.error(508);
				}
				
			}
		} catch (Exception e) {
			//ignore
		}
			

		Element cdr;
		NodeList cdrlist;
		int cdrlength;
		
		String cname = "";
		String ctype = "";
		String crequired = "";
		String cenum = "";
				
		Element c;

		//CDR definition can be optional
		try {
			// With no CDR element, cdr is null and the throw lands in the catch below.
			cdr = (Element)service.getElementsByTagName("CDR").item(0);
			cdrlist = cdr.getElementsByTagName("CDRElement");
			cdrlength = cdrlist.getLength();
			
			for (int j=0; j<cdrlength; j++) {
				c = (Element)cdrlist.item(j);
				// A CDRElement without Name throws. Because the CDR block exists, the catch turns
				// that into 507.
				cname = c.getElementsByTagName("Name").item(0).getTextContent();
				
				// each element's own Type, Required and Enumeration, or none
				ctype = Objects.toString(getElementText(c, "Type"), "");
				// An absent Type, Required or Enumeration is passed to updateCDR as an empty
				// string.
				crequired = Objects.toString(getElementText(c, "Required"), "");
				cenum = Objects.toString(getElementText(c, "Enumeration"), "");
				
				// Elements go to updateCDR one at a time in document order. A false result stops
				// with 507, and this method does not undo the elements already updated.
				if (!s.updateCDR(cname,ctype,crequired,cenum.replace(",", "@"))) return view.error(507);
			}
		} catch (Exception e) {
			// with no CDR block the metrics stay; a block that fails partway is an error
			if (service.getElementsByTagName("CDR").getLength() > 0) return view.error(507);
		}

		// Cached results for this sid are cleared after the updates. A failure here is logged only
		// when caching is enabled, and the edit still reports success.
		try {
			CacheManager.getInstance().getCache().removeAllWithDependency(sid);
		} catch (Exception e) {
			if (Config.cache) {
				log.warn("Error removing all offerings from cache with sid="+sid, e);
			}
		}
		
		return view.editSuccess();
			
	}
	
	/**
	 * Fetches a field list from the listelements URL, turns it into registration XML for
	 * offeringname, and registers it through registerAction. It then streams the jsonexport URL
	 * into the new service's importdata.
	 */
	public Response importdataAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String elementlist = getParam("listelements");
		String external = getParam("jsonexport");
		String newname = getParam("offeringname");
		String newdesc = getParam("offeringdescription");
		
		boolean result = false;
		
		// Validate the data
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(elementlist)) return view.error(0);
		if (!Helper.validate(external)) return view.error(0);
		if (!Helper.validate(newname)) return view.error(0);
		if (!Helper.validate(newdesc)) return view.error(0);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		HttpURLConnection connection = null;
		//first get list of mandatory metrics
		try {
			URL url = new URL(elementlist);
			// Both URLs must pass importAllowed before any connection is opened.
			if (!importAllowed(url) || !importAllowed(new URL(external))) return view.importdataFailure();
	        connection = (HttpURLConnection) url.openConnection();
			// With redirects off, a redirect response is read as it stands and not followed to
			// another host.
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			// This sends the request. The status is not inspected, but getInputStream throws for
			// error statuses, and the catch turns that into importdataFailure.
			int code = connection.getResponseCode();
			
			// If the parser does not support one of these features, setFeature throws, and the
			// request ends in importdataFailure.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the remote document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();

	    	Document response = builder.parse(new InputSource(connection.getInputStream()));

	    	// Each field element's text is a metric name, with required type and required
	    	// attributes and an optional enumeration attribute.
	    	NodeList nl = response.getElementsByTagName("field");
			int length = nl.getLength();
			// A list with no field elements returns error 0 before anything is registered.
			if (length < 1) return view.error(0);
			String metric = "";
			String type = "";
			String required = "";
			String enums = "";
			Node n;
			
			// Values are escaped so that the text registerAction parses back matches the source
			// values.
			StringBuffer content = new StringBuffer();
			content.append("<ServiceRegistration><service><ServiceName>");
			content.append(Helper.escapeXMLString(newname));
			content.append("</ServiceName><Description>");
			content.append(Helper.escapeXMLString(newdesc));
			content.append("</Description><CDR>");
			
			for (int i=0;i<length;i++) {
				n = nl.item(i);
				metric = n.getTextContent();
				
				// recordId and cid are left out. registerAction would drop cid on its own anyway.
				if ("recordId".equals(metric)) continue;
				if ("cid".equals(metric)) continue;
				NamedNodeMap nnm = n.getAttributes();
				// A field missing type or required makes getNamedItem return null, which throws
				// into the outer catch and ends in importdataFailure.
				type = nnm.getNamedItem("type").getTextContent();
				required = nnm.getNamedItem("required").getTextContent();
				// A missing enumeration attribute throws here, and the empty string is used
				// instead.
				try {
					enums = nnm.getNamedItem("enumeration").getTextContent();
				} catch (Exception e) {
					enums = "";
				}
				
				content.append("<CDRElement><Name>"+Helper.escapeXMLString(metric)+"</Name><Type>"+Helper.escapeXMLString(type)+"</Type><Required>"+Helper.escapeXMLString(required)+"</Required>");
				// Leaving out an empty Enumeration has the same effect as an empty one, because
				// registerAction turns a missing element into "".
				if (!"".equals(enums)) {
					content.append("<Enumeration>"+Helper.escapeXMLString(enums)+"</Enumeration>");
				}
				content.append("</CDRElement>");
				
			}
			
			content.append("</CDR></service></ServiceRegistration>");
			
			// Overwrites offeringxml so that registerAction reads the generated XML, while it
			// reuses this request's name and vpk parameters.
			putParam("offeringxml",content.toString());
			// The response is not used. Success is judged by whether a service named newname can
			// be found afterwards. A newname over 255 bytes is stored truncated, so that lookup
			// fails and the import reports failure.
			registerAction();
			
			// A blank model that lookupServiceByName fills when the name matches.
			Service s = modelFactory.getServiceModel();
			
			if (!s.lookupServiceByName(newname,vpk)) {
				return view.importdataFailure();
			}
						
			// The first connection is closed here, because the variable is about to be reused and
			// the finally block only sees the second connection.
			connection.disconnect();
			
			url = new URL(external);
	        connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			code = connection.getResponseCode();
			
			
			// importdata consumes the export stream, and its boolean chooses the success or
			// failure view.
			result = s.importdata(connection.getInputStream());
			
			if (result) {
				return view.importdataSuccess();
			} else {
				return view.importdataFailure();
			}
						
		} catch (Exception e) {
			// Any exception from the URLs, the fetches, the parsing or the import is logged and
			// reported as importdataFailure.
			log.error("Import offering data error",e);
			return view.importdataFailure();
		} finally {
			if (connection != null) connection.disconnect();
		}
		
	}
	
	/**
	 * importdata reads only over http or https, from the hosts that the setting mmms.import.hosts
	 * lists
	 */
	private static boolean importAllowed(URL url) {
		// The host list is split on commas with any surrounding whitespace, and the host must
		// match an entry exactly. With "alpha, beta", host beta passes, while host Beta and host
		// gamma do not. The port is not checked.
		return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
			&& Arrays.asList(Config.importHosts.split("\\s*,\\s*")).contains(url.getHost());
	}
	
	/**
	 * Removes one metric definition from a service the vendor can access.
	 */
	public Response deletemetricAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		String metric = getParam("metric");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(metric)) return view.error(0);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		// The metric must already be defined on the service, or the action returns error 0 without
		// calling deletemetric.
		CDRElementObj e = s.getElement(metric);
		
		if (e == null) return view.error(0);
		
		return s.deletemetric(metric) ? view.removemetricSuccess() : view.error(0);
	
	}
	
	
	@Deprecated
	public Response exportAction() {
		// Each deprecated action marks the call through depreciate and then returns the
		// AnalyzeController action's response unchanged.
		ac.depreciate();
		if (isDebug) log.debug("Forwarded internal API from offering to analyze: exportAction");
		return ac.exportAction();
	}
	
	@Deprecated
	public Response counthitsAction() {
		ac.depreciate();
		if (isDebug) log.debug("Forwarded internal API from offering to analyze: counthitsAction");
		return ac.counthitsAction();
	}
	
	@Deprecated
	public Response aneAction() {
		ac.depreciate();
		if (isDebug) log.debug("Forwarded internal API from offering to analyze: aneAction");
		return ac.aneAction();
	}
	
	/**
	 * Removes the service after the same vendor and access checks as the other sid-based actions.
	 */
	public Response deleteAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		return !s.remove() ? view.error(519) : view.deleteSuccess();
		
	}
	
	/**
	 * Evaluates formula fid for the vendor, optionally for one key, and renders the result as JSON
	 * or in the default format.
	 */
	public Response valueAction() {
		
		String vname = getParam("name");
		String vpk = getParam("vpk");
		String fid = getParam("fid");
		
		// Validate the data
		
		if (!Helper.validate(vname)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(fid)) return view.error(561);
		
		
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(vname);
		if (!v.exists()) return view.error(106);
	
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// A non-numeric fid makes Integer.parseInt throw NumberFormatException out of this method.
		Formula f = modelFactory.getFormulaModel(Integer.parseInt(fid));
		
		if (!f.exists()) return view.error(562);
		// Load the service
		Service s = modelFactory.getServiceModel(f.getServiceId());
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);

		
		// A custom value is requested only when key is present and non-empty.
		boolean customValue = true;
		
		String key = getParam("key");
		
		if (key == null || "".equals(key)) {
			customValue = false;
		}
		
		String keyValue = null;
		
		if (customValue) {
			keyValue = getParam("value");
			
			// An empty value is passed on as null, the same as a missing one.
			if ("".equals(keyValue)) { //value parameter is present, but empty
				keyValue = null;
			}
		}
		
		Hashtable<String,String> value = null;
		
		if (customValue)
			value = f.value(key, keyValue);
		else
			value = f.value(null, null);
		
			
		// A null result gives 567, and an empty table gives 566.
		if (value == null) {
			return view.error(567);
		}
		
		if (value.size() == 0) {
			return view.error(566);
		}
		
		String format = getParam("format");
		
		if (isDebug) log.debug("FORMAT: "+format);
		
		// JSON is chosen only when format is exactly json. An empty key reaches valueJsonSuccess
		// as an empty string even though f.value was called with nulls.
		if ("json".equals(format)) {
			if (key != null) {
				return view.valueJsonSuccess(s, key, value);
			} else {
				return view.valueJsonSuccess(s,null, value);
			}
		}
		
		return view.valueSuccess(value);
	
	}
	
	/**
	 * Lists the service's formulas. Only a null vector is an error, so an empty list renders
	 * normally.
	 */
	public Response listformulasAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		Vector<Formula> fs = s.getFormulas();
		
		if (fs == null) {
			return view.error(565);
		}
		
		return view.listFormulasResponse(fs);
	}
	
	/**
	 * Returns the service details along with the record URL that the caller should use.
	 */
	public Response getdetailsAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		String u = "/api/record/log";
		if (Config.env.equals("mashuphub")) u = "recordExternalService";
		
		// ritaurl is not validated, so if it is absent the string concatenation starts the URL
		// with the text null.
		return view.getdetailsSuccess(s,getParam("ritaurl")+u);
	}
	
	/**
	 * Lists a subset of the service's metric definitions chosen by type.
	 */
	public Response listelementsAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		String type = getParam("type");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		Vector<CDRElementObj> returnFields = null;
		
		// A missing or unrecognised type falls through to getCDRElementsForExport.
		if ("nonnumeric".equals(type)) returnFields = s.getNonNumericElements();
		else if ("numeric".equals(type)) returnFields = s.getNumericElements();
		else if ("date".equals(type)) returnFields = s.getDateElements();
		else returnFields = s.getCDRElementsForExport();
		
		return view.listElementsResponse(sid, returnFields);
	}
	
	/**
	 * Finds a service by name under the vendor key and returns its sid and name.
	 */
	public Response lookupsidAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String servicename = getParam("servicename");
				
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(servicename)) return view.error(0);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel();
		
		// The lookup uses vpk, and vendorAccess is then checked on the service found.
		if (!s.lookupServiceByName(servicename,vpk)) return view.error(0);
		
	
		if (!s.vendorAccess(v)) return view.error(568);
		
		return view.lookupSIDSuccess(s.getServiceId(),s.getName());
	}
	
	/**
	 * Deletes records whose date metric is at or after start, or between start and end when end is
	 * given, and returns the count removed.
	 */
	public Response pruneAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String start = getParam("start");
		String datefield = getParam("datefield");
		String end = getParam("end");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(start)) return view.error(0);
		if (!Helper.validate(datefield)) return view.error(0);
		// end is optional but must pass both the int check and, later, the date check. Both start
		// and end are then read as long values.
		if (end!=null) { 
			if (!Helper.validateType(end,"int")) return view.error(0);
		}
		
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		// Make sure start is a valid date
		if (!Helper.validateType(start, "date")) return view.error(0);
		
		// Make sure end is a valid date
		if (end!=null) { 
			if (!Helper.validateType(end, "date")) return view.error(0);
		}
		
		CDRElementObj el = s.getElement(datefield);
		
		// The chosen field must exist on the service and have type date.
		if (el == null || !el.getType().equals("date")) return view.error(0);
		int removed = 0;
		try {
			// The two-argument prune is used when end is absent and the three-argument prune when
			// it is present. An ActionException from either becomes 996.
			if (end==null) removed = s.prune(datefield, Long.parseLong(start));
			else removed = s.prune(datefield, Long.parseLong(start), Long.parseLong(end));
		} catch (ActionException e) {
			return view.error(996);
		}
		
		// Cached results for the sid are cleared after pruning, and a failure is logged only when
		// caching is enabled.
		try {
			CacheManager.getInstance().getCache().removeAllWithDependency(sid);
		} catch (Exception e) {
			if (Config.cache) {
				log.warn("Error removing all offerings from cache with sid="+sid, e);
			}
		}
		
		return view.pruneSuccess(removed);
	}
	
	/**
	 * Deletes records whose metric matches value under the comparison named by is.
	 */
	public Response prunebymetricAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String metric = getParam("metric");
		String is = getParam("is");
		// is is lower-cased before validation, so GTE and gte both become >=.
		if (is != null) is = is.toLowerCase();
		String value = getParam("value");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(metric)) return view.error(0);
		if (!Helper.validate(is)) return view.error(0);
		if (!Helper.validate(value)) return view.error(0);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		// The metric must exist on the service before any comparison is mapped.
		CDRElementObj el = s.getElement(metric);
		
		if (el == null) return view.error(0);
		
		// Validate the "is"... we accept "e", "lt", "gt", "lte", "gte", "ne" and "like"
		if ("e".equals(is)) is = "=";
		else if ("lt".equals(is)) is = "<";
		else if ("gt".equals(is)) is = ">";
		else if ("lte".equals(is)) is = "<=";
		else if ("gte".equals(is)) is = ">=";
		else if ("ne".equals(is)) is = "!=";
		else if ("like".equals(is)) is = "LIKE";
		else return view.error(0);

		int removed = 0;
		try {
			// An ActionException from pruneByMetric becomes 996. On success, the cache entries for
			// the sid are cleared as in pruneAction.
			removed = s.pruneByMetric(metric, is, value);
		} catch (ActionException e) {
			return view.error(996);
		}
		
		try {
			CacheManager.getInstance().getCache().removeAllWithDependency(sid);
		} catch (Exception e) {
			if (Config.cache) {
				log.warn("Error removing all offerings from cache with sid="+sid, e);
			}
		}
		
		return view.pruneSuccess(removed);
	}

	/**
	 * Adds value to the blacklist for identifyingMetric, which must be a defined metric. A false
	 * result from the model gives 581.
	 */
	public Response blacklistAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String blkmetric = getParam("identifyingMetric");
		String blklimit = getParam("value");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(blkmetric)) return view.error(0);
		if (!Helper.validate(blklimit)) return view.error(0);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		CDRElementObj el = s.getElement(blkmetric);
		
		if (el == null) return view.error(0);
		
		return s.blackListMetricValue(blkmetric,blklimit) ? view.blacklistSuccess() : view.error(581);
	}

	/**
	 * Returns the service's blacklist entries after the usual vendor and access checks.
	 */
	public Response getblacklistAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		return view.getblacklistSuccess(s.getBlacklistList());
	}

	/**
	 * Removes one blacklist entry for the metric and value pair, returning 519 if the model
	 * reports failure. Unlike blacklistAction, it does not first check that the metric exists.
	 */
	public Response deleteblacklistAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		String metric = getParam("identifyingMetric");
		String value = getParam("value");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(metric)) return view.error(0);
		if (!Helper.validate(value)) return view.error(0);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		return !s.deleteBlacklist(metric,value) ? view.error(519) : view.deleteblacklistSuccess();
	}
	
	
	/**
	 * Adds value to the whitelist for identifyingMetric, which must be a defined metric. A false
	 * result from the model gives 581.
	 */
	public Response whitelistAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String blkmetric = getParam("identifyingMetric");
		String blklimit = getParam("value");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(blkmetric)) return view.error(0);
		if (!Helper.validate(blklimit)) return view.error(0);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		CDRElementObj el = s.getElement(blkmetric);
		
		if (el == null) return view.error(0);
		
		return s.whiteListMetricValue(blkmetric,blklimit) ? view.whitelistSuccess() : view.error(581);
	}

	/**
	 * Returns the service's whitelist entries after the usual vendor and access checks.
	 */
	public Response getwhitelistAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		return view.getwhitelistSuccess(s.getWhiteList());
	}

	/**
	 * Removes one whitelist entry for the metric and value pair, returning 519 if the model
	 * reports failure.
	 */
	public Response deletewhitelistAction() {
		String sid = getParam("sid");
		String name = getParam("name");
		String vpk = getParam("vpk");
		String metric = getParam("identifyingMetric");
		String value = getParam("value");
		
		// Validate the data
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(metric)) return view.error(0);
		if (!Helper.validate(value)) return view.error(0);
		
		// Look up the vendor
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		
		
		// Validate the vendor
		if (!v.authenticateVendorKey(vpk)) return view.error(119);
		
		// Load the service
		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		
		// Validate the vendor may access the service
		if (!s.vendorAccess(v)) return view.error(568);
		
		return !s.deleteWhitelist(metric,value) ? view.error(519) : view.deletewhitelistSuccess();
	}
	
	@Override
	public String identity() {
		return self;
	}

}
