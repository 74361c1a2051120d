/*
 * Builds the database once. The constructor marks the controller inactive when Config.installed is
 * already set. initAction passes the admin name and password to Database.init; each defaults to
 * "admin" when missing or empty. The installed flag is recorded only after Database reports
 * success, so a failed run can be retried.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.InstallView;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installs the database; inactive once installation is done.
 */
public class InstallController extends DefaultController {
	public final String self = "Install";
	
	private static final Log log = LogFactory.getLog(InstallController.class);

	private InstallView view;

	public InstallController(Hashtable<String,String> params) {
		super(params);

		view = new InstallView(this);

		if (Config.installed) setInactive();
	}

	/**
	 * Builds the base db structure for MMMS
	 */
	public Response initAction() {
		log.debug("Installing on "+Config.dbtype);

		//admin username and password
		String adminuser = getParam("adminusername");
		String adminpw = getParam("adminpassword");
		if(!Helper.validate(adminuser)) { adminuser = "admin"; }
		if(!Helper.validate(adminpw)) { adminpw = "admin"; }

		Database.init(adminuser, adminpw, null);

		if(Database.isInstalledSuccessfully()) {
			// Set only after a successful install, so the next construction of this controller
			// makes it inactive.
			Config.installed();

			return view.installSuccess();
		} else {
			return view.installFailure();
		}
	}
}
