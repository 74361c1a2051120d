package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;

/**
 * Offerings of the tests: each has the metrics city (required string), price (decimal),
 * count (int), plan (enumeration gold/silver) and day (date)
 */
public class Offerings {
	public static final String METRICS = "<CDR>"
			+ "<CDRElement><Name>city</Name><Type>string</Type><Required>true</Required><Enumeration></Enumeration></CDRElement>"
			+ "<CDRElement><Name>price</Name><Type>decimal</Type><Required>false</Required><Enumeration></Enumeration></CDRElement>"
			+ "<CDRElement><Name>count</Name><Type>int</Type><Required>false</Required><Enumeration></Enumeration></CDRElement>"
			+ "<CDRElement><Name>plan</Name><Type>string</Type><Required>false</Required><Enumeration>gold,silver</Enumeration></CDRElement>"
			+ "<CDRElement><Name>day</Name><Type>date</Type><Required>false</Required><Enumeration></Enumeration></CDRElement>"
			+ "</CDR>";

	public static String xml(String name) {
		return "<ServiceRegistration><service><ServiceName>" + name + "</ServiceName><Description>" + name
				+ " offering</Description>" + METRICS + "</service></ServiceRegistration>";
	}

	/** Registers an offering of the vendor; its sid */
	public static String register(String vpk, String vendor, String name) throws Exception {
		return tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", xml(name)), "VendorServicePublicKey");
	}

	/** Waits up to 20 s for the record thread to have written n records; the hits then counted */
	public static String waitForHits(String vpk, String vendor, String sid, int n) throws Exception {
		String hits = null;
		for (int i = 0; i < 80; i++) {
			hits = tag(get("/api/analyze/counthits/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid), "hits");
			if (String.valueOf(n).equals(hits)) break;
			Thread.sleep(250);
		}
		return hits;
	}
}
