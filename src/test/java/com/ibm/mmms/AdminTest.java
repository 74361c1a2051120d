/*
 * Integration tests of the admin endpoints on a running server: admin authentication on ping and
 * update, the status, restart and flush of the record thread, and recording after a restart. The
 * tables are installed and the admin key fetched once before all tests, and thread builds the
 * thread URLs with that key.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminTest {
	private static String key;

	@BeforeClass
	public static void install() throws Exception {
		MmmsServer.installed();
		key = MmmsServer.adminKey();
	}

	private static String thread(String query) throws Exception {
		return get("/api/admin/thread/name/admin/vpk/" + key + "/" + query);
	}

	@Test
	public void pingOfANormalVendorIsAnAuthenticationFailure() throws Exception {
		// A valid key of a vendor not named admin fails just as a wrong key does, with value 119.
		String vpk = tag(get("/api/vendor/register/name/pinger/email/p@example.com/password/pw"), "vendorKey");
		assertEquals("Admin authentication failure", tag(get("/api/admin/ping/name/pinger/vpk/" + vpk), "message"));
		assertEquals("Admin authentication failure", tag(get("/api/admin/ping/name/admin/vpk/wrong"), "message"));
		assertEquals("119", tag(get("/api/admin/ping/name/admin/vpk/wrong"), "value"));
	}

	@Test
	public void threadStatusFlushAndRestart() throws Exception {
		assertEquals("Thread appears to be healthy.", thread("status/error"));
		String restarted = thread("restart/true");
		assertTrue(restarted, restarted.endsWith("Record thread restarted and ready."));
		assertEquals("Thread is alive.", thread("status/alive"));
		String sid = Offerings.register(key, "admin", "flushed");
		for (String cid : new String[] { "q1", "q2", "q3" }) get("/api/record/log/sid/" + sid + "/cid/" + cid + "/city/x/plan/gold");
		// the record thread may write some of them first: each is flushed or written
		int flushed = thread("flush/queue").split("CID: q", -1).length - 1;
		assertEquals(String.valueOf(3 - flushed), Offerings.waitForHits(key, "admin", sid, 3 - flushed));
		// The first flush emptied the queue, so a second finds nothing.
		assertEquals("", thread("flush/queue"));
		assertEquals("", thread("flush/failed"));
		// An unknown status action answers with value 999.
		assertEquals("999", tag(thread("status/none"), "value"));
	}

	@Test
	public void recordsAreStillWrittenAfterARestart() throws Exception {
		String sid = Offerings.register(key, "admin", "restarted");
		thread("restart/true");
		get("/api/record/log/sid/" + sid + "/city/paris/plan/gold");
		assertEquals("1", Offerings.waitForHits(key, "admin", sid, 1));
	}

	@Test
	public void updateRunsForTheAdminOnly() throws Exception {
		assertEquals("Successfully updated database with new tables", get("/api/update/update/name/admin/vpk/" + key));
		assertEquals("Admin authentication failure", tag(get("/api/update/update/name/admin/vpk/nokey"), "message"));
		assertEquals("119", tag(get("/api/update/update/name/admin/vpk/nokey"), "value"));
	}
}
