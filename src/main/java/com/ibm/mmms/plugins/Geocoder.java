/*
 * Looks up an IP address's country, city, latitude and longitude through the hostip web service
 * and turns the result into an XML plugin response. Each constructor makes the HTTP call at once.
 * Any failure is only logged and leaves the empty LatLong in place, so the getters then return
 * empty strings. getResponse rebuilds the XML body from the stored values on every call and writes
 * it into the single Response object the instance holds.
 */
package com.ibm.mmms.plugins;

import com.ibm.mmms.framework.models.objects.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Geocoder implements Plugin {
	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private static final Log log = LogFactory.getLog(Geocoder.class);
	
	private String ip;
	// empty values when the geocoding service could not be reached
	private LatLong latlong = new LatLong();
	private Response res = new Response();
		
	public Geocoder(Hashtable<String, String> params) {
		// If the map has no "ip" entry, ip is null and string concatenation puts the text "null"
		// into the request URL.
		ip = params.get("ip");
		try {
			makeUrlCall();
		} catch(Exception e) {
			log.error("Problem getting ips geocoded", e);
		}
	}
	
	public Geocoder(String ip) {
		this.ip = ip;
		try {
			makeUrlCall();
		} catch(Exception e) {
			log.error("Problem getting ips geocoded", e);
		}
	}
	
	public String getLat() { return latlong.getLat(); }
	public String getLong() { return latlong.getLong(); }
	
	private void makeUrlCall() throws IOException {	
		String url = "http://api.hostip.info/get_html.php?ip=" + ip + "&position=true";
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		try {
			// Forces the request to be sent. The status is not checked, but for an error status
			// getInputStream throws IOException, which the constructor logs.
			connection.getResponseCode();
			String res = bufferInputToString(connection.getInputStream());
			latlong = parseResponse(res);
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			connection.disconnect();
		}
	}
	
	/**
	 * Only the root element carries the plugin namespace. Fields that were never filled come out
	 * as empty elements.
	 */
	private void prepareResponse() {
		XMLOutputter outputter = new XMLOutputter();
		Element root = new Element("geocoder", "plugin", "http://localhost/rita/api/1.0");
		
		Element mc = new Element("Ip");
		mc.setText(ip);
		root.addContent(mc);
		
		mc = new Element("Country");
		mc.setText(latlong.getCountry());
		root.addContent(mc);
		
		mc = new Element("City");
		mc.setText(latlong.getCity());
		root.addContent(mc);
		
		mc = new Element("Latitude");
		mc.setText(latlong.getLat());
		root.addContent(mc);
		
		mc = new Element("Longitude");
		mc.setText(latlong.getLong());
		root.addContent(mc);
		
		res.setBody(outputter.outputString(root));
	}
	
	/**
	 * Accepts only a reply of exactly four "Key: value" lines in the fixed order shown. For
	 * example, "Latitude: 47.65" splits at the colon and trims to "47.65". Any other line count
	 * leaves every field empty. A value that contains a colon is cut at its first colon. A line
	 * with no colon throws, and the constructor catches it.
	 */
	private LatLong parseResponse(String response) {
		LatLong ll = new LatLong();
		String[] lines = response.split("\n");
		
		// Country: United States (US)
		// City: Spokane, WA
		// Latitude: 47.65
		// Longitude: -117.49
		
		if(lines.length == 4) {
			String tmp = "";
			String[] parts;
			tmp = lines[0];
			parts = tmp.split(":");
			ll.setCountry(parts[1].trim());
			
			tmp = lines[1];
			parts = tmp.split(":");
			ll.setCity(parts[1].trim());
			
			tmp = lines[2];
			parts = tmp.split(":");
			ll.setLat(parts[1].trim());
			
			tmp = lines[3];
			parts = tmp.split(":");
			ll.setLong(parts[1].trim());			
		}
		
		return ll;
	}
	
	private String bufferInputToString(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[1024];
		// Reads 1024-byte chunks until read returns -1. Each chunk is decoded separately with the
		// platform default charset.
		for(int n; (n = in.read(b)) != -1;) 
			out.append(new String(b, 0, n));
		
		in.close();	
		return out.toString();
	}
	
	public Response getResponse() {
		prepareResponse();
		return res;
	}
	
	/**
	 * Every field starts as an empty string, so a failed lookup never yields nulls. toString gives
	 * only "lat:lon".
	 */
	private class LatLong {
		String lat = "";
		String lon = "";
		String country = "";
		String city = "";
		
		public LatLong() {}
		
		public void setLat(String s) { lat = s; }
		public void setLong(String s) { lon = s; }
		public void setCountry(String s) { country = s; }
		public void setCity(String s) { city = s; }
				
		public String getCountry() { return country; }
		public String getCity() { return city; }
		public String getLat() { return lat; }
		public String getLong() { return lon; }
		
		public String toString() { return lat + ":" + lon; }
	}
}
