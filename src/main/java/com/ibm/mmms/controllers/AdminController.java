package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.AdminView;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminController extends DefaultController {

	public final String self = "Admin";

	/**
	 * <b>Package</b> com.ibm.mmms.controllers<br/>
	 * <b>Class</b> AdminController<br/>
	 * <b>Usage</b> Provide admin access through API<br/>
	 */
	private static final Log log = LogFactory.getLog(AdminController.class);
	private static boolean isDebug = log.isDebugEnabled();

	private AdminView view = new AdminView(this);

	public AdminController(Hashtable<String, String> params) {
		super(params);
	}

	/**
	 * Method <b>pingAction</b><br>
	 * <b>Action</b> (/ping) method can be used to to ping the service<br>
	 * <b>URL</b> /ping<br>
	 * <b>Required Variables</b><br>
	 * name, we use this to identify your account and validate your account<br>
	 * vpk, we use this as the authentication component to ensure your account
	 * and the request is valid<br>
	 * 
	 * @return Response
	 */
	public Response pingAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");

		if (!Helper.validate(name))
			return view.authFailure();

		if (!Helper.validate(vpk))
			return view.authFailure();

		Vendor v = modelFactory.getVendorModel(name);

		if (!v.exists())
			return view.authFailure();

		if (!v.authenticateVendorKey(vpk))
			return view.authFailure();

		if (v.getPermission() != 1)
			return view.authFailure();

		if (isDebug)
			log.debug("Ping Pong!");

		return view.pingSuccess();

	}

	/**
	 * Method <b>threadAction</b><br>
	 * <b>Action</b> (/thread) used to check statuses of thread. the statuses
	 * are internal so we can check if threads are running or if they have failed
	 * internally<br>
	 * <b>URL</b> /thread<br>
	 * <b>Required Variables</b><br>
	 * name, we use this to identify your account and validate your account<br>
	 * vpk, we use this as the authentication component to ensure your account
	 * and the request is valid<br>
	 * 
	 * status, to check statuses of the threads refer to status variable for your
	 * options
	 * 
	 * restart, to shut down and restart the threads, use this flag (true)
	 * 
	 * flush, to flush queue or failed queue of the threads refer to the options
	 * for this variable
	 * 
	 * @return Response
	 */
	public Response threadAction() {
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");

		if (!Helper.validate(name))
			return view.authFailure();

		if (!Helper.validate(vpk))
			return view.authFailure();

		Vendor v = modelFactory.getVendorModel(name);

		if (!v.exists())
			return view.authFailure();

		if (!v.authenticateVendorKey(vpk))
			return view.authFailure();

		if (v.getPermission() != 1)
			return view.authFailure();

		Response r = new Response();
		// Status Check
		String status = getParam("status"); // (alive|error)
		if (Helper.validate(status)) {
			if (status.equals("error")) {
				if (ThreadManager._threadErrorStatus) {
					r.setBody("Thread is in error state, check DB and consider restarting it.");
					r.setType("text");
					return r;
				} else {
					r.setBody("Thread appears to be healthy.");
					r.setType("text");
					return r;
				}
			} else if (status.equals("alive")) {

				if (ThreadManager.getInstance().isThreadsRunning()) {
					r.setBody("Thread is alive.");
					r.setType("text");
					return r;
				} else {
					r.setBody("Thread is not alive.");
					r.setType("text");
					return r;
				}

			}
		}

		// Reset ThreadManager
		String restart = getParam("restart"); // (true)
		if (Helper.validate(restart))
			if (restart.equals("true")) {
				ThreadManager.getInstance().killThreads();
				ThreadManager.getInstance().startup();
				String s = "Record thread set to shutdown in 5 seconds.";
				if (ThreadManager.getInstance().isThreadsRunning()
						&& !ThreadManager._threadErrorStatus) {
					r.setBody(s + "\nRecord thread restarted and ready.");
					r.setType("text");
					return r;
				}
			}

		// Flush Queues
		String flush = getParam("flush"); // (queue|failed)
		if (Helper.validate(flush))
			if (flush.equals("queue")) {
				r.setBody(ThreadManager.getInstance().flushQueue());
				r.setType("text");
				return r;
			} else if (flush.equals("failed")) {
				r.setBody(ThreadManager.getInstance().flushFailedQueue());
				r.setType("text");
				return r;
			}

		return view.error(999);

	}
}
