package com.ibm.mmms.framework.models.objects;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.exception.FrameworkException;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Request class contains the request data that is passed in through the
 * HttpServletRequest object.
 */
public class Request {

	/**
	 * Returns the Copyright header for this source file
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private String _controller;
	private String _action;
	private String _path;
	private Hashtable<String, String> _params = new Hashtable<String, String>();
	private HttpServletRequest _request;

	/**
	 * Logger for the application
	 */
	private static final Log log = LogFactory.getLog(Request.class);
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Normalize the request data
	 * 
	 * @param request
	 *            Raw HttpServletRequest coming from the API entry point
	 * @throws FrameworkException
	 *             When an unknown issue occurs within the framework
	 */
	public Request(HttpServletRequest request) throws FrameworkException {

		// Any Throwable from parsing, including a runtime error on a null request or a malformed
		// path, reaches the caller only as FrameworkException.
		try {
			setRequest(request);
		} catch (Throwable t) {
			throw new FrameworkException(t);
		}
	}

	/**
	 * Normalize the request data of an internal call
	 * 
	 * @param url
	 *            Path of the call, relative to the API entry point
	 * @param post
	 *            Parameters passed directly to the call, may be null
	 * @throws FrameworkException
	 *             When an unknown issue occurs within the framework
	 */
	public Request(String url, Hashtable<String, String> post)
			throws FrameworkException {

		try {
			setInternalRequest(url, post);
		} catch (Throwable t) {
			throw new FrameworkException(t);
		}
	}

	/**
	 * Parse out the desired data for the Request object
	 * 
	 * @param request
	 *            The HttpServletRequest object
	 */
	private void setRequest(HttpServletRequest request) {
		_request = request;
		/*
		 * Get the path of the incoming call
		 */
		_path = request.getRequestURI();
		// Keeps the slash after "api". For "/ctx/api/offering/get", indexOf gives 4 and the cut
		// starts at 8, leaving "/offering/get".
		_path = _path.substring(_path.indexOf("/api/") + 4);
		digest();
	}

	private void setInternalRequest(String url, Hashtable<String, String> post) {
		_path = url;
		internalDigest(post);
	}

	/**
	 * Return the name of the controller addressed by the request
	 * 
	 * @return name of the controller
	 */
	public String getController() {
		return _controller;
	}

	/**
	 * Return the name of the action currently being called on the referenced
	 * controller
	 * 
	 * @return Name of the action
	 */
	public String getMethod() {
		return _action;
	}

	/**
	 * Return the parameters collected from the request
	 * 
	 * @return Table of the parameters sent to the server
	 */
	public Hashtable<String, String> getParameters() {
		return _params;
	}

	/**
	 * Parses the URL for the desired data point
	 */
	private void digest() {

		if (isDebug) {
			log.debug("Request Data");
		}

		/*
		 * Parse out the details of the callback method
		 */
		if (_path == null || _request == null) {
			return;
		}
		if (isDebug) {
			log.debug("URL: " + _path);
		}

		// These are set before the URL is parsed, so "ip" and "timestamp" exist even when no
		// controller is found. A path pair with the same name replaces them.
		_params.put("ip", _request.getRemoteAddr());
		_params.put("timestamp", ("" + System.currentTimeMillis()));

		String apicontext = digestUrl();
		if (apicontext == null) {
			return;
		}

		// get parameters passed to the call
		Enumeration<?> en = _request.getParameterNames();
		// This runs after digestUrl, so a query or form parameter overrides a path pair of the
		// same name.
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			String value = _request.getParameter(key);

			if (isDebug) {
				log.debug("\t" + key + ": " + value);
			}
			_params.put(key, value);
		}

		URI mine = URI.create(_request.getRequestURL().toString());
		String uri = mine.getScheme() + "://" + mine.getAuthority()
				+ _request.getContextPath();

		// These are put last, so they override any client parameter of the same name.
		_params.put("ritaurl", uri);
		_params.put("requesturi", _request.getRequestURL().toString());
		_params.put("contextpath", _request.getContextPath());
		_params.put("fullpath", "/api" + apicontext);
		_params.put("HOST_IP", _request.getRemoteAddr());
		_params.put("HOST", _request.getRemoteHost());
	}

	private void internalDigest(Hashtable<String, String> post) {

		if (isDebug) {
			log.debug("Request Data");
		}

		if (_path == null) {
			return;
		}
		if (isDebug) {
			log.debug(_path);
		}

		_params.put("ip", "Unavailable");
		_params.put("timestamp", ("" + System.currentTimeMillis()));

		String apicontext = digestUrl();
		if (apicontext == null) {
			return;
		}

		// get parameters passed directly to the call
		if (post != null) {
			// These entries replace path pairs of the same name, and the path keys set below
			// replace them in turn.
			Enumeration<String> en = post.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				String value = post.get(key);
				if (isDebug) {
					log.debug("\t" + key + ": " + value);
				}
				_params.put(key, value);
			}
		}

		String path = "/api" + apicontext;
		if (Config.env.equals("mashuphub")) {
			path = "/mashuphub/client/tracking/"; // force this
		}

		_params.put("ritaurl", path);
		_params.put("requesturi", path);
		_params.put("contextpath", path);
		_params.put("fullpath", path);
	}

	private String digestUrl() {
		if (isDebug) {
			log.debug("Request Data");
		}
		// Handle blank parameters
		_path = _path.replace("//", "/@null@/");

		// http://localhost:9080/MMMS-REST-API/api/controller/param1/value1/param2/value2
		String[] all = _path.split("/");

		// no controller segment, invalid call
		if (all.length < 2) {
			// "/" splits to an empty array, since split drops trailing empty strings.
			return null;
		}

		// we'd have controller/action/param/ like this
		// i.e. /offering/getOffering/id/somevalue/location/somevalue

		_controller = all[1].substring(0, 1).toUpperCase()
				+ all[1].substring(1, all[1].length()).toLowerCase()
				+ "Controller";
		if (isDebug) {
			log.debug("\tController: " + _controller);
		}

		if (all.length > 2)
			_action = all[2].toLowerCase() + "Action";
		else
			_action = "defaultAction";
		if (isDebug) {
			log.debug("\tAction: " + _action);
			log.debug("\t-- Parameters --");
		}

		// apicontext keeps the segments' original case, unlike the controller and action names.
		String apicontext = "/" + all[1] + "/";
		if (all.length > 2)
			apicontext += all[2] + "/";

		if (all.length > 3) {

			// we have params, so grab them and send them in
			for (int i = 3; i < all.length; i++) {

				// only complete name/value pairs are taken
				if (all.length > i + 1) {

					// Hashtable rejects null values, so a blank value leaves its name out of the
					// table.
					if ("@null@".equals(all[i + 1])) {
						all[i + 1] = null;
					}
					if (isDebug) {
						log.debug("\t" + all[i] + ": "
								+ (all[i + 1] != null ? all[i + 1] : "null"));
					}

					if (all[i + 1] != null) {
						_params.put(all[i], (all[i + 1]));
					}
					// Together with the loop step this advances by two, so a trailing name with no
					// value is dropped.
					i += 1;
				}
			}
		}

		return apicontext;
	}
}
