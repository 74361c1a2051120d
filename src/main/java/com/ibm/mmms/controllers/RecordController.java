package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.RecordView;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts one record for a service and stores one value per configured CDR field. Every check
 * returns an error response before the store call, so a rejected request writes nothing.
 */
public class RecordController extends DefaultController {

	public final String self = "Record";
	/**
	 * Set to true only when a consumer ID is supplied. Nothing in this class resets it.
	 */
	public boolean limited;
	public boolean consumer = false;
	private static final Log log = LogFactory.getLog(RecordController.class);
	/**
	 * Read once when the class loads, so a later change of log level does not affect the guarded
	 * debug lines.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	private RecordView view = new RecordView(this);

	/**
	 * Constructor
	 * 
	 * @param params
	 */
	public RecordController(Hashtable<String, String> params) {
		super(params); // call parent constructor
	}
	
	/**
	 * Log the data to the database
	 * 
	 * @return
	 */
	public Response logAction() {
		
		String sid = getParam("sid");
		String cid = getParam("cid"); //Consumer ID
		
		//Service ID must always be provided
		if (!Helper.validate(sid))
			return view.error(501);
		
		//Consumer ID is optional
		if (Helper.validate(cid))
			this.limited = true;
		else
			cid = "-1";
		
		//Check that service exists
		Service s = this.modelFactory.getServiceModel(sid);
		if (!s.exists())
			return view.error(505); //No service with that ID
		
		//Get CDR fields for validation of data submission
		Vector<CDRElementObj> cdrElements = s.getCDRElements();
		if (cdrElements == null) {
			//No recognized fields have been set, not possible to store any data
			return view.error(502); //No CDR fields for service
		}
		int size = cdrElements.size();
		// Slots 0 and 1 are kept for timestamp and ip, so the other elements need size slots after
		// them when the service defines neither. Empty slots are left out of the record.
		CDRElementObj[] params = new CDRElementObj[size + 2];
		String tmpIn = null;	
		
		//Check to see if the cid is blacklisted
		if (s.isBlackListed("cid", cid)) {
			if (isDebug)
				log.debug("Blacklisted metric/value combo- Metric: " + "cid" + " Value: " + cid);
			return view.error(404);
		}
		
		String ip = getParam("HOST_IP");
		String host = getParam("HOST");
		// cid holds "-1" here when none was supplied, so a whitelist for cid is checked against
		// that value. A field is restricted only when it has a whitelist; fields without one
		// always pass.
		String [] fields = {"HOST_IP", "HOST", "cid"};
		String [] values = {ip, host, cid};
		for(int i = 0; i < fields.length; i++) {
			if (s.isOnWhiteList(fields[i]) && !s.isWhiteListed(fields[i], values[i])) {
				log.debug("Metric/value combo is not whitelisted: " + fields[i] + " Value: " + values[i]);
				return view.error(406);
			}
		}
		
		//Slots 0 and 1 of the array are reserved for the timestamp and ip fields,
		//all other fields are placed from index 2 onwards
		int arrayCount = 2;
		for (int i = 0; i < size; i++) {
			CDRElementObj e = cdrElements.get(i);
			
			//pull data from the request
			tmpIn = getParam(e.getName());
			if (s.isOnWhiteList(e.getName()) && !s.isWhiteListed(e.getName(), tmpIn)) {
				log.debug("Metric/value combo is not whitelisted: " + e.getName() + " Value: " + tmpIn);
				return view.error(406);
			}
			
			if (s.isBlackListed(e.getName(), tmpIn)) {
				if (isDebug)
					log.debug("Blacklisted metric/value combo- Metric: " + e.getName() + " Value: " + tmpIn);
				return view.error(404);
			}
			
			//When a required field is missing from the data submitted
			if (tmpIn == null && e.isRequired()) {
				if (isDebug) log.debug("Expected a parameter, but didnt get it");
				return view.error(401); //Invalid Request
			
			//Check that data type is correct
			} else if ((tmpIn != null) && !Helper.validateType(tmpIn, e.getType())) {
				if (isDebug) log.debug("Validating type failed for: " +  e.getName()
					   + " Expected type: " + e.getType() + " For value " + tmpIn);
				return view.error(403); //Invalid Data Type
			}
			
			//Reject string values longer than 255 characters
			if ((e.getType().equals("string") || e.getType().equals("text")) && tmpIn != null && tmpIn.length() > 255) {
				// The limit counts characters, so 255 passes and 256 returns 402. This check runs
				// before the blank fill below, which applies only when no value came in.
				return view.error(402);
			}
			
			//If we get nothing from a string field then set it to be blank
			if (tmpIn == null && ((e.getType().equals("string") || e.getType().equals("text"))))
				tmpIn = "";
			
			// A missing field of any type is checked as "".
			if (e.validateEnum(tmpIn == null ? "" : tmpIn) == false) {
				return view.error(405); //invalid enum
			}
			
			// Put the new CDREle into our array of CDR elements
			CDRElementObj requestCDR = new CDRElementObj(e.toString());
			requestCDR.setValue(Helper.unescapeUrlString(tmpIn));
			// timestamp and ip always go to slots 0 and 1, whatever their position in the element
			// list.
			if (e.getName().equals("timestamp")) {
				params[0] = requestCDR;
			} else if (e.getName().equals("ip")) {
				params[1] = requestCDR;
			} else {
				params[arrayCount] = requestCDR;
				arrayCount++;
			}
		}
		
		//feed the record into the CDR table
		this.modelFactory.getRecordModel(sid, params, cid);
		
		//Get view
		return view.recordSuccess();
	}
	
	/**
	 * Defines the identity of this Controller for use by the
	 * view and model factories and elsewhere
	 * 
	 */
	public String identity() {
		return self;
	}
}
