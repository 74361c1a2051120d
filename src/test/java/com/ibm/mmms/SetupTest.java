/*
 * Covers installation and routing: calls refused before install, a single install with a chosen
 * admin, the admin ping and unknown paths.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.data.Config;

import org.junit.Test;

public class SetupTest {

	@Test
	public void callsAreRefusedBeforeInstallAndInstallOnlyOnce() throws Exception {
		MmmsServer.base();
		// Clearing the static flag makes the server act as not installed, so auth is refused with
		// plain text.
		Config.installed = false;
		assertEquals("MMMS has not been installed yet.", get("/api/vendor/auth/name/admin/password/admin").trim());
		assertEquals("Successfully installed MMMS database tables", get("/api/install/init/adminusername/boss/adminpassword/secret"));
		assertNotNull(tag(get("/api/vendor/auth/name/boss/password/secret"), "vendorKey"));
		// A second init answers 998.
		assertEquals("998", tag(get("/api/install/init"), "value"));
	}

	@Test
	public void adminPingAnswersPong() throws Exception {
		MmmsServer.installed();
		String reply = get("/api/admin/ping/name/admin/vpk/" + MmmsServer.adminKey());
		assertTrue(reply, reply.contains("<message>Pong</message>"));
	}

	@Test
	public void unknownControllerOrActionAnswers999() throws Exception {
		MmmsServer.installed();
		// An unknown controller and an unknown action of a known controller both answer 999.
		assertEquals("999", tag(get("/api/nosuch/x"), "value"));
		assertEquals("999", tag(get("/api/vendor/nosuch"), "value"));
	}
}
