package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.framework.models.objects.Request;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.framework.models.objects.ThreadLocalResponse;
import com.ibm.mmms.models.exception.FrameworkException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the HTTP request and parses the URL, and attributes to delegate to the proper class that will perform the action requested
 *
 */
public class RestApiControllerEngine extends HttpServlet {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(RestApiControllerEngine.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * This overrides the HTTPServlet doGet call and directs all traffic to the doPost method
	 * @param request Incoming servlet request
	 * @param response Outgoing servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	/**
	 * Parses the incoming HTTP request, dispatches it to the appropriate controller and writes the controller's response
	 * @param request Incoming servlet request
	 * @param response Outgoing servlet response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		Response api = new Response();				
		try{
			//Set up time log for action
			long start = System.currentTimeMillis();
						
			Request r = new Request(request);
			
			if(r ==  null) {
				api = addError(api, "Internal System Error");
			}
			//If MMMS is not installed return and error
			else if(Config.isLoaded() && !Config.installed && !r.getController().equals("InstallController")) {						
				api = addError(api, "MMMS has not been installed yet.");
			}
			else {
				//Make the servlet response available to the controller
				ThreadLocalResponse.setResponse(response);
				api = (Response) ClassConstructor.invoke( r.getController(), r.getMethod(), r.getParameters() );

				//Log the time if debug is enabled
				long runtime = System.currentTimeMillis() - start;
				if (isDebug) {log.debug("RACE Runtime: " + runtime);}
				
				//If the response was already been written to we do not need to re-write it to the output stream
				if (ThreadLocalResponse.wasSent()) {
					return;
				}
				
				if(api == null) {
					api = addError(new Response(), "Internal System Error");
				}
			}
			
		}
		catch(FrameworkException ex){
			log.error("Error parsing request", ex);
			sendError(response, "Error parsing API request");
			return;
		}
		//For any unknown exceptions
		catch(Exception ex){
			log.error("Unknown exception occured", ex);	
			sendError(response, "Unknown exception occured");
			return;
		}
		//For any errors that was possibly thrown by the system
		catch(Throwable t){
			log.error("Unknown error thrown by system", t);
			sendError(response, "Unknown error thrown by system");
			return;
		}
		finally {
			Database.closeConnection();
		}
				
		try {
			//Copy headers and set response type
			Hashtable<String,String> headers = api.getHeaders();
			if(headers != null) {
				Enumeration<String> e = headers.keys();
				String key = null;
				String value = null;
				while(e.hasMoreElements()) {
					key = e.nextElement();
					value = headers.get(key);
					response.setHeader(key, value);
				}
			}
			response.setContentType(api.getType());
			response.setStatus(api.getStatus());
			bufferOutput(response.getOutputStream(), api.getBody().getBytes());
		}
		catch(Throwable t) {
			log.error("Unknown error thrown by system", t);
			sendError(response, "Unknown error thrown by system");
		}
	}
	/**
	 * Sends the error message out to the servlet response writer
	 * @param res Servlet response object
	 * @param msg Message to be returned
	 */
	private void sendError(HttpServletResponse res, String msg) {
		try {
			res.setContentType("text");
			PrintWriter out = res.getWriter();
			out.println(msg);
		}
		catch(Exception e) {
			log.error("Error creating error message for output", e);
		}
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
	
	/**
	 * Writes the byte array to the OutputStream in chunks of 1024 bytes
	 * 
	 * @param out java.io.OutputStream
	 * @param ba byte[]
	 * 
	 */
	private void bufferOutput(OutputStream out, byte[] ba){
		try {
			int len = ba.length;
			int off = 0;
			int buffer = 1024;
			
		    // if whole array is below buffer size
		    if (buffer > len) {
		        out.write(ba, 0, len);
		        return;
		    }		
		    
		    // send array in chunks
		    do {
		      out.write(ba, off, buffer);
		      off += buffer;
		    } while ((off + buffer) <= len);		 
		    
		    // write the remaining bytes
		    if ((off + buffer) > len) {
		    	out.write(ba, off, (len - off));
		    }
			
			out.flush();
			out.close();
        }catch (Exception e){
        	try {
        		out.flush();
    			out.close();
        	}
        	catch(Exception f) {}
        }
	}
	
	public void destroy(){  
    	log.debug("RACE destroyed");  
    }  

}
