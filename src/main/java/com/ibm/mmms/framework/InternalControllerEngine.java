package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Request;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.framework.models.objects.ThreadLocalResponse;
import com.ibm.mmms.models.exception.FrameworkException;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles an internal request by parsing the URL and parameters to delegate to the proper class that will perform the action requested
 *
 */
public class InternalControllerEngine {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private String path = "";
	private static final Log log = LogFactory.getLog(InternalControllerEngine.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	public InternalControllerEngine(String appPath) {
		this.path = appPath;
	}
	
	public Response invoke(String url, Hashtable<String, String> post){
		Response api = new Response();
		try{
			//Set up time log for action
			long start = System.currentTimeMillis();
			
			Config.init(this.path);
			Request r = new Request(url, post);			
			
			//If MMMS is not installed return and error
			if(Config.isLoaded() && !Config.installed && !r.getController().equals("InstallController")) {						
				api.setType("text");
				api.setBody("MMMS has not been installed yet.");
				return api;
			}
				
			MockHttpServletResponse response = new MockHttpServletResponse();
			ThreadLocalResponse.setResponse(response);			
			api = (Response) ClassConstructor.invoke( r.getController(), r.getMethod(), r.getParameters() );
			
			//Log the time if debug is enabled
			long runtime = System.currentTimeMillis() - start;
			if (isDebug) {log.debug("ICE Runtime: " + runtime);}
			
			//Get string buffer to output
			if (ThreadLocalResponse.wasSent()) {
				api = new Response();
				api.setBody(((MockServletOutputStream) response.getOutputStream()).getOutput());
				api.setType(response.getContentType());
			}
			
			
		}
		catch(FrameworkException ex){
			log.error("Error parsing request", ex);
			api = addError(api, "Error parsing request");
		}
		//For any unknown exceptions
		catch(Exception ex){
			log.error("Unknown exception occured", ex);
			api = addError(api, "Unknown exception occured");
		}
		//For any errors that was possibly thrown by the system
		catch(Throwable t){
			log.error("Unknown error thrown by system", t);
			api = addError(api, "Unknown error thrown by system");
		}
		
		finally {
			Database.closeConnection();
		}
		return api;
	}
	/**
	 * Sets up the response as a plain text error message
	 * @param res Response object to be filled
	 * @param msg Error message
	 */
	public Response addError(Response res, String msg){		
		res.setType("text");
		res.setBody(msg);
		return res;
	}
}
