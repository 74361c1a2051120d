package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.UiData;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.objects.UiDataObj;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.UidataView;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines the actions for a UI data storage controller.
 */
public class UidataController extends DefaultController {
	
	public final String self = "Uidata";

	private static final Log log = LogFactory.getLog(UidataController.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	private UidataView view = new UidataView(this);
	
	/**
	 * Constructor.
	 * 
	 */
	public UidataController(Hashtable<String,String> params) {
		super(params); // call parent constructor
	}
	
	/**
	 * Action to store some UI data
	 * @return
	 */
	public Response storeAction() {
		
		// Vendor name and key are checked before any data field. An unknown or unauthenticated
		// vendor gets 101, 105, 106 or 119 even when the data is also missing.
		String name = getParam("name"); // name of vendor
		String vpk = getParam("vpk"); // vendor primary key
		String dataName = getParam("dataname"); // name of the data
		String dataDependency = getParam("dependency"); // dependency (it's optional)
		String data = getParam("data"); // the data
		
		Vendor v;
		
		//
		// Run some checks on all of the inputs, first that they are present
		//
		
		// Name of vendor
		if (!Helper.validate(name)) {
			return this.view.error(101);
		}
		
		// Vendor key
		if (!Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		// Check vendor exists, exit nicely if not
		v = super.modelFactory.getVendorModel(name);
		if (!v.exists()) {
			return this.view.error(106);
		}
		
		// Check vendor key, and exit if doesn't match
		if (!v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		// Name of data is missing
		if (!Helper.validate(dataName)) {
			return this.view.error(701);
		}
		
		// Data not provided
		if (!Helper.validate(data)) {
			return this.view.error(702);
		}
		
		// Data too long
		if (data.length() > 2500) {
			// The limit is in characters: 2500 is accepted and 2501 returns 703.
			return this.view.error(703);
		}
		
		//
		// Start pushing the UI Data to the model
		//
		if (isDebug) log.debug("Attempting to store UI data.");
		UiData uiDataModel = super.modelFactory.getUiDataModel();
		
		// Check if data already exists
		if (uiDataModel.retrieve(vpk, dataName) != null) {
			// The duplicate check uses key and name only. A name already stored under one
			// dependency cannot be stored again under another.
			return this.view.error(705);
		}
				
		// Dependency is optional.  If not supplied just set to blank
		if (!Helper.validate(dataDependency)) {
			// An absent dependency is stored as "" rather than null. It is blanked only after the
			// duplicate check, which does not use it.
			dataDependency = "";
		}
		
		if (!uiDataModel.add(vpk, dataName, data, dataDependency)) {
			// A false result from the model means nothing was stored, and the request returns 704.
			return this.view.error(704);
		}
		
		// All seems to have worked, return success
		return this.view.storeSuccess();
	}
	
	/**
	 * Action to retrieve some UI data
	 * @return
	 */
	public Response retrieveAction() {
		// The same vendor checks and error codes as storeAction guard every UI data action.
		String name = getParam("name"); // name of vendor
		String vpk = getParam("vpk"); // vendor primary key
		String dataName = getParam("dataname"); // name of the data
		String dataDependency = getParam("dependency"); // dependency (it's optional)
		
		Vendor v;
		
		//
		// Run some checks on all of the inputs, first that they are present
		//
		
		// Name of vendor
		if (!Helper.validate(name)) {
			return this.view.error(101);
		}
		
		// Vendor key
		if (!Helper.validate(vpk)) {
			return this.view.error(105);
		}
		
		// Check vendor exists, exit nicely if not
		v = super.modelFactory.getVendorModel(name);
		if (!v.exists()) {
			return this.view.error(106);
		}
		
		// Check vendor key, and exit if doesn't match
		if (!v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		//
		// Start retrieving the UI Data from the model
		//
		if (isDebug) log.debug("Attempting to retrieve UI data.");
		UiData uiDataModel = super.modelFactory.getUiDataModel();
		
		// Look up by name and dependency, by name only, or all data with the dependency
		if (Helper.validate(dataDependency) && Helper.validate(dataName)) {
			UiDataObj dataObj = uiDataModel.retrieve(vpk, dataName, dataDependency);
			if (dataObj == null) {
				return this.view.error(706);
			}
			return this.view.retrieveSuccess(dataObj);
		} else if (Helper.validate(dataName)) {
			UiDataObj dataObj = uiDataModel.retrieve(vpk, dataName);
			if (dataObj == null) {
				return this.view.error(706);
			}
			return this.view.retrieveSuccess(dataObj);
		} else if (Helper.validate(dataDependency)) {
			// Only null counts as not found. An empty Vector is returned as a success.
			Vector<UiDataObj> dataObj = uiDataModel.retrieveAllWithDependency(vpk, dataDependency);
			if (dataObj == null) {
				return this.view.error(706);
			}
			return this.view.retrieveSuccess(dataObj);
			
		}
		
		// Reached when neither name nor dependency was given. It returns the same 706 as a failed
		// lookup.
		return this.view.error(706);
	}
	
	/**
	 * Action to update some UI data, optionally restricted to the
	 * given dependency.
	 * 
	 * @return
	 */
	public Response updateAction() {
		String name = getParam("name"); // name of vendor
		String vpk = getParam("vpk"); // vendor primary key
		String dataName = getParam("dataname"); // name of the data
		String dataDependency = getParam("dependency"); // dependency (it's optional)
		String data = getParam("data"); // the data
		
		Vendor v;
		//
		// Run some checks on all of the inputs, first that they are present
		//
		
		// Name of vendor
		if (!Helper.validate(name)) {
			return this.view.error(101);
		}
		// Vendor key
		if (!Helper.validate(vpk)) {
			return this.view.error(105);
		}
		// Check vendor exists, exit nicely if not
		v = super.modelFactory.getVendorModel(name);
		if (!v.exists()) {
			return this.view.error(106);
		}		
		// Check vendor key, and exit if doesn't match
		if (!v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		// Data name is missing
		if (!Helper.validate(dataName)) {
			return this.view.error(701);
		}
		// Data not provided
		if (!Helper.validate(data)) {
			return this.view.error(702);
		}
		
		//
		// Start updating the UI Data in the model
		//
		if (isDebug) log.debug("Attempting to update UI data.");
		UiData uiDataModel = super.modelFactory.getUiDataModel();
		
		// Without a dependency the row is matched by key and name only. A count of 0 or less means
		// nothing matched and returns 707.
		if (!Helper.validate(dataDependency)) {
			if (uiDataModel.update(vpk, dataName, data) <= 0) {
				return this.view.error(707);
			}
		} else {
			// Do update with a dependency
			if (uiDataModel.update(vpk, dataName, data, dataDependency) <= 0) {
				return this.view.error(707);
			}
		}
		
		return this.view.updateSuccess();
	}
	
	/**
	 * Action to remove some UI data. You can either remove a uniquely
	 * named UI data (as stored with storeAction()) or all UI datas that are 
	 * linked to the same dependency.
	 * 
	 * @return
	 */
	public Response removeAction() {
		
		String name = getParam("name"); // name of vendor
		String vpk = getParam("vpk"); // vendor primary key
		String dataName = getParam("dataname"); // name of the data
		String dataDependency = getParam("dependency"); // dependency (it's optional)
		
		Vendor v;
		//
		// Run some checks on all of the inputs, first that they are present
		//
		
		// Name of vendor
		if (!Helper.validate(name)) {
			return this.view.error(101);
		}
		// Vendor key
		if (!Helper.validate(vpk)) {
			return this.view.error(105);
		}
		// Check vendor exists, exit nicely if not
		v = super.modelFactory.getVendorModel(name);
		if (!v.exists()) {
			return this.view.error(106);
		}
		// Check vendor key, and exit if doesn't match
		if (!v.authenticateVendorKey(vpk)) {
			return this.view.error(119);
		}
		
		//
		// Start removing the UI Data from the model
		//
		UiData uiDataModel = super.modelFactory.getUiDataModel();
		
		// A name takes precedence, and any dependency sent with it is ignored. Removing nothing
		// counts as failure, so repeating the same request returns 708.
		if (Helper.validate(dataName)) {
			// Only remove the uniquely referenced data
			if (isDebug) log.debug("Attempting to remove UI data with name=" + dataName);
			if (uiDataModel.remove(vpk, dataName) <= 0) {
				return this.view.error(708);
			}
		} else if (Helper.validate(dataDependency)) {
			// Remove all data with the given dependency
			if (isDebug) log.debug("Attempting to remove ALL UI data with dependency=" + dataDependency);
			if (uiDataModel.removeAllWithDependency(vpk, dataDependency) <= 0) {
				return this.view.error(708);
			}
		} else {
			// Nothing to delete
			return this.view.error(708);
		}
		
		return this.view.removeSuccess();
	}
}
