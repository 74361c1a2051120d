package com.ibm.mmms.models.objects;

import com.ibm.mmms.data.Config;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the javascript library out of its component pieces
 *    and writes it to the custom js path.
 *    
 */
public class JavascriptObj {

	
	/**
	 * Returns the copyright string for this class.
	 *
	 * @return java.lang.String
	 */
	final static String copyright() {
		return "\n\n" + "Licensed Materials - Property of Northwind Labs" + 
		       "\nPackage: com.ibm.mmms" +
		       "\n(C) Copyright Northwind Labs 2009. All Rights Reserved." +
		       "\nUS Government Users Restricted Rights - Use, duplication or" +
		       "\ndisclosure restricted by GSA ADP Schedule Contract with Northwind Labs." +
		       "\n\n";
	}

	/* log holder */
	private static final Log log = LogFactory.getLog(JavascriptObj.class);

	
	/**
	 * Add a custom event handler
	 */
	public void addCustomHandlers(final String json) {
		/* ensure none of the function defining onscroll are being used, these are verboten */
		if(!json.contains("window.onscroll") && !json.contains("window.onmousedown") && !json.contains("window.onbeforeunload"))
			customonactions = customonactions + json;
	}
	
	/**
	 * Add a custom global var/method in the javascript file
	 */
	public void addCustomeGlobalVars(final String json) {
		customglobalvars = customglobalvars + json;
	}
	
	/**
	 * Add a custom method
	 */
	public void addCustomMethods(final String json) {
		custommethods = custommethods + json;
	}
	
	/**
	 * Add some javascript to the polling handler
	 */
	public void addToPollHook(final String json) {
		hookpoll = hookpoll + json;
	}
	
	/**
	 * Add some javascript to the click handler
	 */
	public void addToClickHook(final String json) {
		hookclick = hookclick + json;
	}
	
	/**
	 * Add some javascript to the handler when it exits 
	 */
	public void addToExitHook(final String json) {
		hookexit = hookexit + json;
	}
	
	/**
	 * Builds the base library out of all the component pieces
	 *
	 * @return java.lang.String
	 */
	public String buildJavascript() {
		String src = "";
		
		src = src + onactions + customonactions + globalvars + customglobalvars + custommethods;

		/* write the polling function */
		src = src + "function MMMSpoll() {";
		src = src + poll + hookpoll;
		src = src + "}";

		/* write the click functdion */
		src = src + "function MMMSprocessClick(e) {";
		src = src + processclick + hookclick;
		src = src + "}";

		/* write the exit hook */
		src = src + "function MMMSprocessExit() {";
		src = src + processexit + hookexit + processexitCall;
		src = src + "}";
		
		/* write the file here */
		String filename = "";
		try {
			filename = writeJsToSystem(src);
		} catch(final Exception e) {
			log.error("Failed to write js file to system", e);
		}
		return filename;
	}
	
	private String writeJsToSystem(final String json) throws Exception {
		final String filename = "mmms_lib_" + System.currentTimeMillis() + ".js";
		log.debug(Config.getCustomJSPath() + filename);
		try {
			final FileWriter fstream = new FileWriter(Config.getCustomJSPath() + filename, false);
			final BufferedWriter out = new BufferedWriter(fstream);
			out.write(json);
			out.newLine();
			
			//close streams
			out.close();
			fstream.close();
			return filename;
		} catch(final IOException ex) {
			log.error("Problem creating custom js library", ex);
		}
		throw new Exception("Lots of problems");
	}
	
	/* onaction stuff */
	private final String onactions = "window.onscroll = MMMSpoll;" + "window.onmousedown = MMMSprocessClick;" + "window.onbeforeunload = MMMSprocessExit;";
	private String customonactions = ""; //placed into onstuff
	/* global var stuff */
	private final String globalvars = "var mmms_start = new Date();" + "var mmms_browser_name = navigator.appName;" + "var mmms_browser_version = navigator.appVersion;" + "var mmms_browser_language = navigator.language;" + "var mmms_user_ip = 'none';" + "var mmms_posx = 0;" + "var mmms_posy = 0;" + "var mmms_saved_height = 0;" + "var mmms_saved_total = 0;" + "var mmms_outLink = 'none';" + "var mmms_current = window.location;" + "var mmms_referrer = (window.document.referrer) ? window.document.referrer : 'none';" + "var mmms_done = 0;";
	private String customglobalvars = "";
	private String custommethods = "";
	
	/* poll stuff below */
	private final String poll = 
		"var mmms_tmpheight = window.pageYOffset + window.innerHeight;" +
		"if(mmms_tmpheight > mmms_saved_height) {" +
		"\tmmms_saved_height=mmms_tmpheight;" +
		"}" +
		"var mmms_st = window.document.body.scrollHeight;" +
		"if(mmms_st > mmms_saved_total) {" +
		"\tmmms_saved_total = mmms_st;" +
		"}";
	private String hookpoll = "";

	/* processclick stuff below */
	private final String processclick = 
			"if (!e) var e = window.event;"+
			"if(!(e.target instanceof HTMLHtmlElement)) {" +
			"\tif (e.pageX || e.pageY) " +
			"\t{" +
			"\t\tmmms_posx = e.pageX;" +
			"\t\tmmms_posy = e.pageY;" +
			"\t}" +
			"\telse if (e.clientX || e.clientY) " +
			"\t{" +
			"\t\tmmms_posx = e.clientX + document.body.scrollLeft + document.documentElement.scrollLeft;" +
			"\t\tmmms_posy = e.clientY + document.body.scrollTop + document.documentElement.scrollTop;" +
			"\t}" +
			"\tmmms_outLink = e.target;" +
			"}\t";
	private String hookclick = "";
	
	/* processexit stuff below */
	private final String processexit = 
			"var customRestfulSyntax = '';" +
			"var customPostSyntax = '';" + 
			"mmms_done = (new Date()).getTime() - mmms_start;" +
			"var mmms_perc = (mmms_saved_total == 0) ? 0 : (mmms_saved_height / mmms_saved_total)*100;";
	private String hookexit = "";
	private final String processexitCall = 
			"var mmms_url = mmms_host+'record/log/timestamp/'+" +
			"(new Date()).getTime()+'/time_on_page/'+mmms_done+'/exit_coordinates/'+mmms_posx+':'" +
			"+mmms_posy+'/page_height/'+mmms_saved_total" +
			"+'/farthest_scrolled/'+mmms_saved_height+'/percent_scrolled/'+mmms_perc" +
			"+'/browser_name/'+mmms_browser_name+'/browser_language/'+mmms_browser_language+'/user_ip/'+" +
			"mmms_user_ip+'/sid/'+mmms_sid+customRestfulSyntax+'?outgoing_link='+mmms_outLink+'&browser_version='+mmms_browser_version" +
			"+'&referrer_link='+mmms_referrer+customPostSyntax;var im = new Image();" +
			"im.src = mmms_url;im = null;";
	
}
