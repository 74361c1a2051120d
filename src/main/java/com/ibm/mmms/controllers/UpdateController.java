package com.ibm.mmms.controllers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.UpdateView;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates the database tables to the newest structure; admin only.
 */
public class UpdateController extends DefaultController {
	public final String self = "Update";

	private static final Log log = LogFactory.getLog(UpdateController.class);

	private UpdateView view = new UpdateView(this);

	public UpdateController(Hashtable<String,String> params) {
		super(params);
	}

	/**
	 * Method <b>updateAction</b><br>
	 * <b>Action</b> (/update) updates the database tables<br>
	 * <b>URL</b> /update<br>
	 * <b>Required Variables</b><br>
	 * name, vpk of an admin vendor<br>
	 * @return Response
	 */
	public Response updateAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");

		if (!Helper.validate(name) || !Helper.validate(vpk)) return view.authFailure();

		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists() || !v.authenticateVendorKey(vpk) || v.getPermission() != 1) return view.authFailure();

		if (!Config.isLoaded() || !Config.installed) return view.error(901);

		try {
			return Database.updateDatabase() ? view.updateSuccess() : view.updateFailure();
		} catch (Exception e) {
			log.error("Error updating the database", e);
			return view.error(902);
		}
	}

	@Override
	public String identity() {
		return self;
	}
}
