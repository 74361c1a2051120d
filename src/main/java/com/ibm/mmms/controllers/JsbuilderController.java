/*
 * Generates the tracking JavaScript for one service. A fixed script tracks scroll depth, the last
 * click position and target, and browser details. On page unload it builds a logging URL of the
 * form ritaurl/api/record/log/sid/<sid> and requests it through an Image. The predMetrics
 * parameter is a comma-separated list of positional "1" flags that chooses which built-in values
 * become path segments or query parameters. Every other request parameter that is not a framework
 * key becomes a query parameter. The reply is typed text/javascript and carries cache headers.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.JsbuilderView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the tracking JavaScript for a service.
 *
 */
public class JsbuilderController extends DefaultController {
	private static final Log log = LogFactory.getLog(JsbuilderController.class);
	/**
	 * Read once when the class loads, so the debug guards below do not follow later changes to the
	 * log level.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	private JsbuilderView view;

	public JsbuilderController(Hashtable<String,String> params) {
		super(params);

		view = new JsbuilderView(this);
	}

	/**
	 * Creates a custom javascript file for each service
	 */
	public Response buildAction() {
		// Built here rather than by the view so the body and headers can be set directly; only
		// errors go through the view.
		Response r = new Response();
		r.setType("text/javascript");

		String toOutput = "";

		//Service ID
		String sid = getParam("sid");

		String preDefMetricsSelected = getParam("predMetrics");
		if(!Helper.validate(sid)) {
			if(isDebug) log.debug("Service ID was not supplied correctly to generate the JavaScript file.");

			return view.error(522);
		}

		// preDef holds positional flags: 0 time on page, 1 exit coordinates, 2 page height, 3
		// farthest scrolled, 4 percent scrolled, 5 browser name, 6 browser version, 7 language, 8
		// width, 9 height, 10 platform, 11 current page, 12 outgoing link, 13 referrer; fewer than
		// 14 entries gives error 522.
		String[] preDef = preDefMetricsSelected.split(",");
		// A copy of all parameters with the known framework keys removed; whatever is left is
		// treated as user-defined metrics.
		Hashtable<String,String> userDefined = new Hashtable<String,String>(this.getParams());
		userDefined.remove("sid");
		userDefined.remove("predMetrics");
		userDefined.remove("ritaurl");
		userDefined.remove("requesturi");
		userDefined.remove("fullpath");
		userDefined.remove("contextpath");
		userDefined.remove("HOST");
		userDefined.remove("HOST_IP");

		Enumeration<String> userDefMetrics = userDefined.keys();
		// The fixed script: findBrowserName returns the first matching table entry and, as a side
		// effect, sets the search string that findBrowserVersion uses, so the name must be found
		// before the version, as the var order ensures. MMMSprocessExit is left open after
		// computing mmms_perc, for example 600 of 2000 pixels gives 30.
		toOutput += "window.onscroll = MMMSpoll;\n"
			+ "document.onmousedown = MMMSprocessClick;\n"
			+ "window.onunload = MMMSprocessExit;\n"
			+ "\n"
			+ "var browserVersionSearchString = \"\";\n"
			+ "function findBrowserName()\n"
			+ "{\n"
			+ "	var browserData = [\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"Chrome\",\n"
			+ "			browserName: \"Chrome\"\n"
			+ "		},\n"
			+ "		{ 	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"OmniWeb\",\n"
			+ "			versionSearchString: \"OmniWeb/\",\n"
			+ "			browserName: \"OmniWeb\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.vendor,\n"
			+ "			stringToFind: \"Apple\",\n"
			+ "			browserName: \"Safari\",\n"
			+ "			versionSearchString: \"Version\"\n"
			+ "		},\n"
			+ "		{	property: window.opera,\n"
			+ "			browserName: \"Opera\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.vendor,\n"
			+ "			stringToFind: \"iCab\",\n"
			+ "			browserName: \"iCab\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.vendor,\n"
			+ "			stringToFind: \"KDE\",\n"
			+ "			browserName: \"Konqueror\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"Firefox\",\n"
			+ "			browserName: \"Firefox\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.vendor,\n"
			+ "			stringToFind: \"Camino\",\n"
			+ "			browserName: \"Camino\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"Netscape\",\n"
			+ "			browserName: \"Netscape\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"MSIE\",\n"
			+ "			browserName: \"Explorer\",\n"
			+ "			versionSearchString: \"MSIE\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"Gecko\",\n"
			+ "			browserName: \"Mozilla\",\n"
			+ "			versionSearchString: \"rv\"\n"
			+ "		},\n"
			+ "		{	variableName: navigator.userAgent,\n"
			+ "			stringToFind: \"Mozilla\",\n"
			+ "			browserName: \"Netscape\",\n"
			+ "			versionSearchString: \"Mozilla\"\n"
			+ "		}\n"
			+ "	];\n"
			+ "\n"
			+ "	for (var i = 0; i < browserData.length; i++)\n"
			+ "	{\n"
			+ "		var browserVariable = browserData[i].variableName;\n"
			+ "		var browserProperty = browserData[i].property;\n"
			+ "		browserVersionSearchString = browserData[i].versionSearchString || browserData[i].browserName;\n"
			+ "		if (browserVariable)\n"
			+ "		{\n"
			+ "			if (browserVariable.indexOf(browserData[i].stringToFind) != -1)\n"
			+ "				return browserData[i].browserName;\n"
			+ "		} else if (browserProperty)\n"
			+ "			return browserData[i].browserName;\n"
			+ "	}\n"
			+ "}\n"
			+ "function findBrowserVersion()\n"
			+ "{\n"
			+ "	var versionIndex = navigator.userAgent.indexOf(browserVersionSearchString);\n"
			+ "	if (versionIndex != -1)\n"
			+ "		return parseFloat(navigator.userAgent.substring(versionIndex + browserVersionSearchString.length+1));\n"
			+ "	var versionIndex = navigator.appVersion.indexOf(browserVersionSearchString);\n"
			+ "	if (versionIndex != -1)\n"
			+ "		return parseFloat(navigator.appVersion.substring(versionIndex + browserVersionSearchString.length+1));\n"
			+ "	return \"unknown\";\n"
			+ "}\n"
			+ "var mmms_start = new Date();\n"
			+ "var mmms_posx = 0;\n"
			+ "var mmms_posy = 0;\n"
			+ "var mmms_saved_height = 0;\n"
			+ "var mmms_saved_total = 0;\n"
			+ "var mmms_outLink = 'unknown';\n"
			+ "var mmms_done = 0;\n"
			+ "var mmms_browser_name = findBrowserName();\n" 
			+ "var mmms_browser_version = findBrowserVersion();\n"
			+ "var mmms_platform = navigator.platform;\n"
			+ "var mmms_resolution_x = screen.width;\n"
			+ "var mmms_resolution_y = screen.height;\n"
			+ "var mmms_current = document.location;\n"
			+ "var mmms_referrer = (document.referrer != 'undefined' && document.referrer) ? document.referrer : 'unknown';\n"
			+ "var mmms_browser_language = (navigator.language !== undefined) ? navigator.language : 'unknown';\n"
			+ "function MMMSpoll(e) {\n"
			+ "	var scrollY = window.pageYOffset || self.pageYOffset || document.body.scrollTop;\n" 
			+ "	var windowY = window.innerHeight || self.innerHeight || document.body.clientHeight;\n" 
			+ "	var mmms_tmpheight = scrollY + windowY;\n"
			+ "	if((mmms_tmpheight > mmms_saved_height)\n" 
			+ "				|| mmms_saved_height === undefined) {\n"
			+ "		mmms_saved_height=mmms_tmpheight;\n" 
			+ "	}\n" 
			+ "}\n"
			+ "function MMMSprocessClick(e) {\n"
			+ "	if (!e) var e = window.event;\n"
			+ "\n"
			+ "	//capture only outgoing links\n"
			+ "	if(e.target !== undefined /*firefox*/\n"
			+ "		|| e.srcElement !== undefined /*ie*/) {\n"
			+ "		if (e.pageX || e.pageY) 	{\n"
			+ "			mmms_posx = e.pageX;\n"
			+ "			mmms_posy = e.pageY;\n" 
			+ "		}\n" 
			+ "		else if (e.clientX || e.clientY) 	{\n"
			+ "			mmms_posx = e.clientX + document.body.scrollLeft;\n" 
			+ "			mmms_posy = e.clientY + document.body.scrollTop;\n" 
			+ "		}\n"
			+ "		if(e.srcElement !== undefined)\n"
			+ "			mmms_outLink = event.srcElement;\n"
			+ "		else {\n"
			+ "			if(!(e.target instanceof HTMLHtmlElement)) {\n"
			+ "				mmms_outLink = (e.target !== undefined) ? e.target : 'unknown';\n"
			+ "			} else {\n"
			+ "				//clear clicks for FF\n"
			+ "				mmms_posx = 0;\n"
			+ "				mmms_posy = 0;\n"
			+ "			}\n"
			+ "		}\n"
			+ "	}\n"
			+ "};\n"
			+ "function MMMSprocessExit() {\n"
			+ "	mmms_done = (new Date()).getTime() - mmms_start;\n"
			+ "	mmms_saved_total = window.document.body.scrollHeight;\n"
			+ "	if(mmms_saved_height === undefined) mmms_saved_height = 0;\n"
			+ "	var mmms_perc = (mmms_saved_total == 0) ? 0 : (mmms_saved_height / mmms_saved_total)*100;\n";
		//Here, let's go through the passed parameters and decide what to keep/not for this particular service
		boolean NoGetParametersYet = true;
		// NoGetParametersYet decides whether the next query parameter starts with '?' or '&'.
		// Every path flag is checked before any query flag, so no path segment follows the '?'.
		// For example, flags 0 and 12 alone give
		// ...'/sid/'+sid+'/time_on_page/'+mmms_done+'?outgoing_link='+mmms_outLink.
		toOutput += "	var mmms_url = '"+getParam("ritaurl")+"/api/record/log/sid/"+sid+"'";
		try{
			if(preDef[0].equals("1")){
				toOutput += "+'/time_on_page/'+mmms_done";
			}
			if(preDef[1].equals("1")){
				toOutput += "+'/exit_coordinates/'+mmms_posx+':'+mmms_posy";
			}
			if(preDef[2].equals("1")){
				toOutput += "+'/page_height/'+mmms_saved_total";
			}
			if(preDef[3].equals("1")){
				toOutput += "+'/farthest_scrolled/'+mmms_saved_height";
			}
			if(preDef[4].equals("1")){
				toOutput += "+'/percent_scrolled/'+mmms_perc";
			}
			if(preDef[5].equals("1")){
				toOutput += "+'/browser_name/'+mmms_browser_name";
			}
			if(preDef[7].equals("1")){
				toOutput += "+'/browser_language/'+mmms_browser_language";
			}
			if(preDef[8].equals("1")){
				toOutput += "+'/user_resolution_width/'+mmms_resolution_x";
			}
			if(preDef[9].equals("1")){
				toOutput += "+'/user_resolution_height/'+mmms_resolution_y";
			}
			if(preDef[10].equals("1")){
				toOutput += "+'/user_platform/'+mmms_platform";
			}
			// Query parameters follow this order: outgoing_link, browser_version, referrer_link,
			// current_page, then the user-defined ones.
			if(preDef[12].equals("1")){
				if(NoGetParametersYet){
					NoGetParametersYet = false;
					toOutput += "+'?";
				}else{
					toOutput += "+'&";
				}
				toOutput += "outgoing_link='+mmms_outLink";
			}
			if(preDef[6].equals("1")){
				if(NoGetParametersYet){
					NoGetParametersYet = false;
					toOutput += "+'?";
				}else{
					toOutput += "+'&";
				}
				toOutput += "browser_version='+mmms_browser_version";
			}
			if(preDef[13].equals("1")){
				if(NoGetParametersYet){
					NoGetParametersYet = false;
					toOutput += "+'?";
				}else{
					toOutput += "+'&";
				}
				toOutput += "referrer_link='+mmms_referrer";
			}
			if(preDef[11].equals("1")){
				if(NoGetParametersYet){
					NoGetParametersYet = false;
					toOutput += "+'?";
				}else{
					toOutput += "+'&";
				}
				toOutput += "current_page='+mmms_current";
			}
		}catch(ArrayIndexOutOfBoundsException e){
			if(isDebug) log.debug("Something was wrong with the list of pre-defined metrics");
			
			return view.error(522);
		}
		
		
		//User defined metrics
		while(userDefMetrics.hasMoreElements()){
			// Hashtable enumeration order is not defined, so the order of user-defined query
			// parameters can vary.
			String key = userDefMetrics.nextElement();//The name of the variable
			String value = userDefined.get(key);//The JS variable to plug into the variable
			
			//Skip ip and timestamp metrics that carry valid values
			if((key.equals("ip") && isIPAddress(value)) || (key.equals("timestamp") && Helper.validateType(value,"int"))){				
				
			}else{
				if(NoGetParametersYet){
					NoGetParametersYet = false;
					toOutput += "+'?";
				}else{
					toOutput += "+'&";
				}
				// The value is joined unquoted, so the page evaluates it as a JavaScript
				// expression; for example key foo and value myVar give +'&foo='+myVar.
				toOutput += key+"='+"+value;	
			}
		}
		
		// Ends the mmms_url expression and the exit function; assigning the URL to the image src
		// makes the browser request it.
		toOutput += ";\n"
			+ "	var im = new Image();\n"
			+ "	im.src = mmms_url;\n"
			+ "	im.src = null;\n"
			+ "}\n";

		r.setBody(toOutput);
		// Cache-Control allows 216000 seconds (60 hours), while Expires is set to one hour
		// (3600000 ms) from now.
		r.setHeader("Cache-Control", "max-age=216000");
		Date date = new Date(System.currentTimeMillis() + 3600000);
		// An HTTP-style date in GMT, for example "Mon, 01 Jan 2001 00:00:00 GMT".
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String formattedDate = format.format(date);
		r.setHeader("Expires", formattedDate);
		return r;
	}
	
	public boolean isIPAddress(String str){
		return (str.matches("[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}"));
	}
}
