/*
 * Checks the script builder endpoint: the built script posts to the offering's record URL and is
 * served with cache headers, logging through that URL counts a hit, and a missing sid or a short
 * metric flag list answers 522.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class JsbuilderTest {

	@Test
	public void theScriptRecordsThroughItsUrl() throws Exception {
		MmmsServer.installed();
		String vpk = tag(get("/api/vendor/register/name/scripter/email/s@example.com/password/pw"), "vendorKey");
		String sid = Offerings.register(vpk, "scripter", "tracked");
		// predMetrics is given 14 comma-separated flags; the city segment names cityName, which
		// appears in the script's URL line.
		HttpURLConnection c = (HttpURLConnection) new URL(MmmsServer.base() + "/api/jsbuilder/build/sid/" + sid
				+ "/predMetrics/1,0,0,0,0,0,0,0,0,0,0,0,0,0/city/cityName").openConnection();
		String script;
		try (InputStream in = c.getInputStream()) {
			script = new String(in.readAllBytes(), "UTF-8");
		}
		// 216000 seconds of caching, which is 60 hours.
		assertEquals("max-age=216000", c.getHeaderField("Cache-Control"));
		assertNotNull(c.getHeaderField("Expires"));
		String url = MmmsServer.base() + "/api/record/log/sid/" + sid;
		assertTrue(script, script.contains("var mmms_url = '" + url + "'+'/time_on_page/'+mmms_done+'?city='+cityName;"));
		// The same record path is called with query parameters instead of path segments, and
		// logging answers 400.
		assertEquals("400", tag(get(url.substring(MmmsServer.base().length()) + "?city=paris&plan=gold"), "value"));
		// waitForHits returns the hit count as a string, here 1.
		assertEquals("1", Offerings.waitForHits(vpk, "scripter", sid, 1));
	}

	@Test
	public void aMissingSidOrAShortFlagListAnswers522() throws Exception {
		MmmsServer.installed();
		// A request without a sid, and one with sid abc and only two flags, both answer 522.
		assertEquals("522", tag(get("/api/jsbuilder/build/predMetrics/1,0"), "value"));
		assertEquals("522", tag(get("/api/jsbuilder/build/sid/abc/predMetrics/1,0"), "value"));
	}
}
