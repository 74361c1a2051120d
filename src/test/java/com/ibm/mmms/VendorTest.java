/*
 * Exercises the vendor API end to end over HTTP. Each test calls MmmsServer's get or post with a
 * path whose segments carry the arguments, and tag pulls one named element out of the reply,
 * usually value or vendorKey. All tests share one server and one database, so each test registers
 * vendors under names that no other test uses. One test also reads the vendor table directly over
 * JDBC.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class VendorTest {

	@BeforeClass
	public static void install() throws Exception {
		MmmsServer.installed();
	}

	/**
	 * The email is built from the name and the password is always pw, so the name alone decides
	 * uniqueness; registering a name a second time answers value 102 instead of a key.
	 */
	private static String register(String name) throws Exception {
		return tag(get("/api/vendor/register/name/" + name + "/email/" + name + "@example.com/password/pw"), "vendorKey");
	}

	@Test
	public void registerGivesAKeyOnceAName() throws Exception {
		String vpk = register("reg1");
		assertNotNull(vpk);
		// The same name with another email still answers 102, and leaving out the name segment
		// answers 101.
		assertEquals("102", tag(get("/api/vendor/register/name/reg1/email/x@example.com/password/pw"), "value"));
		assertEquals("101", tag(get("/api/vendor/register/email/x@example.com/password/pw"), "value"));
	}

	@Test
	public void authChecksThePassword() throws Exception {
		String vpk = register("auth1");
		assertEquals(vpk, tag(get("/api/vendor/auth/name/auth1/password/pw"), "vendorKey"));
		assertEquals("119", tag(get("/api/vendor/auth/name/auth1/password/bad"), "value"));
	}

	@Test
	public void passwordsAreStoredSaltedAndOldHashesStillAuthenticate() throws Exception {
		register("salt1");
		register("salt2");
		try (Connection c = DriverManager.getConnection(System.getProperty("mmms.db.url"), "mmms", "mmms"); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT pass FROM mmms_venders WHERE name IN ('salt1', 'salt2', 'admin')");
			Set<String> stored = new HashSet<String>();
			while (rs.next()) {
				assertTrue(rs.getString(1), rs.getString(1).startsWith("pbkdf2$"));
				stored.add(rs.getString(1));
			}
			// Three distinct pbkdf2 values are expected even though salt1 and salt2 both use
			// password pw, which shows that each row got its own salt.
			assertEquals(3, stored.size());
			// a password stored by an older install, as unsalted MD5
			st.execute("UPDATE mmms_venders SET pass = MD5('old') WHERE name = 'salt1'");
		}
		// The MD5 value written above still authenticates with old, while the registered pw now
		// fails with 119.
		assertEquals("110", tag(get("/api/vendor/auth/name/salt1/password/old"), "value"));
		assertEquals("119", tag(get("/api/vendor/auth/name/salt1/password/pw"), "value"));
	}

	@Test
	public void updatepasswordReplacesTheOldPassword() throws Exception {
		register("pw1");
		assertEquals("100", tag(get("/api/vendor/updatepassword/name/pw1/password/pw/newpassword/pw2"), "value"));
		// After the change the old password answers 119, the same as the wrong password in
		// authChecksThePassword.
		assertEquals("119", tag(get("/api/vendor/auth/name/pw1/password/pw"), "value"));
		assertEquals("110", tag(get("/api/vendor/auth/name/pw1/password/pw2"), "value"));
	}

	@Test
	public void listsShowWhatTheVendorOwns() throws Exception {
		String vpk = register("lister");
		String who = "/name/lister/vpk/" + vpk;
		// With no services yet the list answers 121; the later lists are checked only for
		// containing the new id or name.
		assertEquals("121", tag(get("/api/vendor/listservices" + who), "value"));
		String sid = Offerings.register(vpk, "lister", "listed");
		assertTrue(get("/api/vendor/listservices" + who).contains(sid));
		post("/api/consumer/register", "name", "lister", "vpk", vpk, "consumerxml",
				"<ConsumerRegistration><consumer><Name>bob</Name><Email>bob@example.com</Email><Services><service><Key>" + sid
				+ "</Key><Limit><Type>unlimited</Type><Value></Value></Limit></service></Services></consumer></ConsumerRegistration>");
		assertTrue(get("/api/vendor/listconsumers" + who).contains("bob"));
		post("/api/group/register", "name", "lister", "vpk", vpk, "groupxml",
				"<GroupRegistration><group><Name>team</Name><Description>a team</Description></group></GroupRegistration>");
		assertTrue(get("/api/vendor/listgroups" + who).contains("team"));
	}

	@Test
	public void deleteIsForTheAdmin() throws Exception {
		String vpk = register("gone");
		String other = register("notadmin");
		// A delete by a vendor other than admin answers 119; only after the call with admin and
		// MmmsServer.adminKey() does auth for gone answer 107.
		assertEquals("119", tag(get("/api/vendor/delete/adminname/notadmin/adminvpk/" + other + "/vpk/" + vpk), "value"));
		get("/api/vendor/delete/adminname/admin/adminvpk/" + MmmsServer.adminKey() + "/vpk/" + vpk);
		assertEquals("107", tag(get("/api/vendor/auth/name/gone/password/pw"), "value"));
	}
}
