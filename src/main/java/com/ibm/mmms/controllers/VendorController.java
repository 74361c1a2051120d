package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.VendorView;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Defines the actions for the vendor-type controller
 * 
 *
 */
public class VendorController extends DefaultController {
	
	public final String self = "Vendor";
	
	private VendorView view = new VendorView(this);

	/**
	 * Constructor.
	 * 
	 */
	public VendorController(Hashtable<String,String> params) {
		super(params); // call parent constructor
	}
	
	/**
	 * Allows the vendor to register their account
	 */
	public Response registerAction() {
		String name = this.getParam("name"); // name of the vendor being registered
		String email = this.getParam("email"); // email of vendor
		String pass = this.getParam("password"); // the plain text password
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name))
			return this.view.error(101);
		if (!Helper.validate(email))
			return this.view.error(104);
		if (!Helper.validate(pass))
			return this.view.error(103);
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor already exists, exit nicely if so
		if (v.exists())
			return this.view.error(102);
		
		// The account doesn't exist /yet/,  so set the email and password
		v.setEmail(email);
		// No separate create call is made. The vendor counts as registered only if exists()
		// returns true after these setters run; otherwise the result is 199.
		v.setPass(pass);
		
		// Final check that account did register correctly
		if (!v.exists())
			return this.view.error(199);
		
		// If we got this far we're okay.  Return success with the vendor key
		return this.view.registerSuccess(v.getKey());		
	}
	
	/**
	 * Allows a vendor to update their account
	 */
	public Response updatepasswordAction() {
		// The current password must authenticate before the new one is stored. A wrong password
		// returns 119.
		String name = this.getParam("name"); // name of the vendor
		String pass = this.getParam("password"); // the plain text password
		String newpass = this.getParam("newpassword"); // the new plain text password
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name))
			return this.view.error(101);
		if (!Helper.validate(pass))
			return this.view.error(103);
		// Error 0 is used both for a missing new password and for a failed update, so the two
		// cases cannot be told apart.
		if (!Helper.validate(newpass))
			return this.view.error(0);
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists())
			return this.view.error(107);
		
		// Check that the current password is correct
		if (!v.authenticatePassword(pass))
			return this.view.error(119);
		
		// Final check that account did update correctly
		if (!v.updatePassword(newpass))
			return this.view.error(0);
		
		// If we got this far we're okay.  Return success with the vendor key
		return this.view.updatePasswordSuccess(v.getKey());		
	}

	/**
	 * Allows the vendor to authenticate their account
	 */
	public Response authAction() {
		// Checks the password and answers with the vendor key. The list and UI data actions take a
		// vpk instead of a password.
		String name = this.getParam("name"); // name of the vendor
		String pass = this.getParam("password"); // the plain text password
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name)) {
			return this.view.error(101);
		}
		if (!Helper.validate(pass)) {
			return this.view.error(103);
		}
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists()) {
			return this.view.error(107);
		}
		
		// Check that password is correct
		if (!v.authenticatePassword(pass)) {
			return this.view.error(119);
		}
		
		// If we got this far we're okay.  Authenticate the Vendor and return success
		return this.view.authSuccess(v.getKey());		
	}
		
	/**
	 * Allows a vendor to list all of the services that they own
	 */
	public Response listservicesAction() {
		// An unknown vendor gives 107 here, while the UI data actions use 106 for the same case.
		String name = this.getParam("name"); // name of the Vendors
		String vpk = this.getParam("vpk"); // the vendor's private key
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name))
			return this.view.error(101);
		if (!Helper.validate(vpk))
			return this.view.error(105);
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists())
			return this.view.error(107);
		
		// Check if vendor key supplied matches database
		if (!v.authenticateVendorKey(vpk))
			return this.view.error(119);		
		
		// Fetch the services
		Vector<Service> services = v.getServices(true);
		if (services == null)
			return this.view.error(121);
		
		// If ritaurl is absent the result starts with the text "null", since Java string
		// concatenation renders null that way.
		String bulkdataurl = this.getParam("ritaurl") + "/api/record/log";
		
		return this.view.listservicesSuccess(services, bulkdataurl);
	}
	
	/**
	 * Allows a vendor to list all of the consumers that they own
	 */
	public Response listconsumersAction() {
		String name = this.getParam("name"); // name of the Vendor
		String vpk = this.getParam("vpk"); // the vendor's private key
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name))
			return this.view.error(101);
		if (!Helper.validate(vpk))
			return this.view.error(105);
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists())
			return this.view.error(107);
		
		// Check if vendor key supplied matches database
		if (!v.authenticateVendorKey(vpk))
			return this.view.error(119);
		
		// Fetch the consumers
		Vector<Consumer> consumers = v.getConsumers();
		if (consumers == null)
			return this.view.error(131);
		
		return this.view.listconsumersSuccess(consumers);
	}
	
	/**
	 * Allows a vendor to list all of the groups that they own
	 *
	 */
	public Response listgroupsAction() {
		String name = this.getParam("name"); // name of the Vendor
		String vpk = this.getParam("vpk"); // the vendor's private key
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(name))
			return this.view.error(101);
		if (!Helper.validate(vpk))
			return this.view.error(105);
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(name);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists())
			return this.view.error(107);
		
		// Check if vendor key supplied matches database
		if (!v.authenticateVendorKey(vpk))
			return this.view.error(119);
		
		// Fetch the groups
		Vector<Group> groups = v.getGroups();
		if (groups == null)
			return this.view.error(141);
		
		return this.view.listgroupsSuccess(groups);
	}
	
	/**
	 * Action that deletes a vendor. *** requires admin permissions *****
	 * @return Response
	 */
	public Response deleteAction() {
		// Two vendors are involved: the acting admin, identified by name and key, and the target,
		// identified only by key.
		String adminname = this.getParam("adminname"); // name of the Vendor in action
		String adminvpk = this.getParam("adminvpk"); // the adminvendor's private key
		String vpk= this.getParam("vpk"); // the otherVendor's private key
		
		
		// First make sure the request has the information we need and exit if not
		if (!Helper.validate(adminname))
			return this.view.error(101);
		if (!Helper.validate(adminvpk))
			return this.view.error(105);
		// A missing target key returns 105, the same code as a missing admin key.
		if (!Helper.validate(vpk))
			return this.view.error(105);
		
		
		// We're good to go, construct the Vendor model
		Vendor v = super.modelFactory.getVendorModel(adminname);
		
		// Check if vendor exists, exit nicely if not
		if (!v.exists())
			return this.view.error(107);
		
		// Check if vendor key supplied matches database
		if (!v.authenticateVendorKey(adminvpk))
			return this.view.error(119);
		
		// check the user has SU permission:
		if (! (v.getPermission() == 1) )
			return this.view.error(119);
		
		// find the vendor to delete by its key, exit nicely if doesn't exist
		Vendor toDelete= super.modelFactory.getVendorModel((Object) vpk);
		// The (Object) cast above selects the getVendorModel overload taking Object rather than
		// the String one used for names, so the target is found by key.
		if (!toDelete.exists())
			return this.view.error(107);
		
		// Reached only when the admin key matched and the permission equals exactly 1. Any other
		// value returns 119, as a wrong key does. exists() is checked again afterwards, and a
		// vendor still present gives 999.
		toDelete.delete();
		
		// confirm the vendor has indeed been deleted:
		if (toDelete.exists())
			return this.view.error(999);
		
		return this.view.deleteSuccess();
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
