/*
 * Exercises the consumer endpoints of the running server over HTTP: registration by XML, service
 * limits, auth checks, groups, deletion, import from another database and the separation between
 * vendors. Each test builds request XML with the consumer and service helpers, sends it through
 * MmmsServer's get and post, and reads single values out of the XML replies with tag. Before each
 * test a fresh offering is registered for the inherited vendor and vpk, and limits and auth calls
 * refer to its id, sid. Hits are logged through the record endpoint, and waitForHits runs before
 * any auth check that depends on them.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

public class ConsumerTest extends StructureTest {
	/**
	 * Id of the offering registered before each test; limits and auth calls of this class target
	 * it unless a test registers another offering.
	 */
	private String sid;

	public ConsumerTest(String structure) {
		super(structure);
	}

	@Before
	public void offering() throws Exception {
		// Runs before every test, so each test gets its own offering named con under the same
		// vendor.
		sid = Offerings.register(vpk, vendor, "con");
	}

	/**
	 * Path segments carrying the vendor's credentials, appended to the management endpoints that
	 * take name and vpk in the URL.
	 */
	private String who() {
		return "/name/" + vendor + "/vpk/" + vpk;
	}

	static String consumer(String name, String cid, String group, String services) {
		return "<consumer><Name>" + name + "</Name><Email>" + name + "@example.com</Email>"
				+ (cid == null ? "" : "<ConsumerID>" + cid + "</ConsumerID>")
				+ (group == null ? "" : "<GroupID>" + group + "</GroupID>")
				+ (services == null ? "" : "<Services>" + services + "</Services>") + "</consumer>";
	}

	/**
	 * One service element with a single limit; the value may be empty, as it is for the unlimited
	 * type.
	 */
	static String service(String sid, String type, String value) {
		return "<service><Key>" + sid + "</Key><Limit><Type>" + type + "</Type><Value>" + value + "</Value></Limit></service>";
	}

	/**
	 * Wraps the consumer elements in the given root, e.g. ConsumerRegistration or
	 * ConsumerServiceRegistration, and posts them as the consumerxml form field together with the
	 * vendor's name and vpk.
	 */
	private String register(String root, String consumers) throws Exception {
		return post("/api/consumer/register", "name", vendor, "vpk", vpk, "consumerxml", "<" + root + ">" + consumers + "</" + root + ">");
	}

	/**
	 * Auth takes no vendor credentials, only the offering id and the consumer id.
	 */
	private String auth(String cid) throws Exception {
		return get("/api/consumer/auth/sid/" + sid + "/cid/" + cid);
	}

	@Test
	public void registerSeveralConsumers() throws Exception {
		// bob gets an explicit cid and a 5-hit limit; ann has no cid, so her entry in the reply is
		// checked by her name instead.
		String reply = register("ConsumerRegistration", consumer("bob", vendor + "bob", null, service(sid, "hits", "5"))
				+ consumer("ann", null, null, null));
		assertEquals("200", tag(reply, "value"));
		assertTrue(reply, reply.contains("<cid>" + vendor + "bob</cid>") && reply.contains("<name>ann</name>"));
		// Registering bob's cid a second time gives 202 instead of 200.
		assertEquals("202", tag(register("ConsumerRegistration", consumer("bob", vendor + "bob", null, null)), "value"));
		// A service key that names no offering makes the reply code 210.
		assertEquals("210", tag(register("ConsumerRegistration", consumer("cy", null, null, service("nosuch", "hits", "1"))), "value"));
	}

	@Test
	public void serviceRegistrationAddsServicesToAConsumer() throws Exception {
		String other = Offerings.register(vpk, vendor, "other");
		// dee starts with an unlimited limit on sid; the service registration below adds a hit
		// limit on a second offering.
		register("ConsumerRegistration", consumer("dee", vendor + "dee", null, service(sid, "unlimited", "")));
		String reply = register("ConsumerServiceRegistration", "<consumer><ConsumerID>" + vendor + "dee</ConsumerID><Services>"
				+ service(other, "hits", "3") + "</Services></consumer>");
		assertEquals("200", tag(reply, "value"));
		String list = get("/api/consumer/listservices" + who() + "/cid/" + vendor + "dee");
		// Both offerings must be listed, so a service registration adds to a consumer's services
		// rather than replacing them.
		assertTrue(list, list.contains(sid) && list.contains(other));
	}

	@Test
	public void authRefusesOnceTheHitsReachTheLimit() throws Exception {
		String cid = vendor + "lim";
		register("ConsumerRegistration", consumer("lim", cid, null, service(sid, "hits", "2")));
		// Hits logged under this different offering must not count against the consumer's limit on
		// sid.
		String other = Offerings.register(vpk, vendor, "elsewhere");
		get("/api/record/log/sid/" + other + "/cid/" + cid + "/city/a/plan/gold");
		get("/api/record/log/sid/" + other + "/cid/" + cid + "/city/b/plan/gold");
		// Waits until both hits are counted, so the auth check cannot run ahead of the logging.
		Offerings.waitForHits(vpk, vendor, other, 2);
		String ok = auth(cid);
		assertEquals("210", tag(ok, "value"));
		// hits is the limit of 2, and used stays 0 because both hits went to the other offering.
		assertEquals("2", tag(ok, "hits"));
		assertEquals("0", tag(ok, "used"));
		get("/api/record/log/sid/" + sid + "/cid/" + cid + "/city/a/plan/gold");
		get("/api/record/log/sid/" + sid + "/cid/" + cid + "/city/b/plan/gold");
		// Two hits on sid bring used up to the limit of 2, and the code turns from 210 to 211.
		Offerings.waitForHits(vpk, vendor, sid, 2);
		assertEquals("211", tag(auth(cid), "value"));
	}

	@Test
	public void anUnlimitedLimitNeverRefuses() throws Exception {
		String cid = vendor + "free";
		register("ConsumerRegistration", consumer("free", cid, null, service(sid, "unlimited", "")));
		get("/api/record/log/sid/" + sid + "/cid/" + cid + "/city/a/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 1);
		// One logged hit under an unlimited limit still gives 210.
		assertEquals("210", tag(auth(cid), "value"));
		// A cid that was never registered gives 204.
		assertEquals("204", tag(auth("nobody"), "value"));
		// A limit type of -1 with no value is handled like unlimited and gives 210.
		register("ConsumerRegistration", consumer("minus", vendor + "minus", null, service(sid, "-1", "")));
		assertEquals("210", tag(auth(vendor + "minus"), "value"));
	}

	@Test
	public void registerlimitAndRemoveservice() throws Exception {
		String cid = vendor + "rl";
		register("ConsumerRegistration", consumer("rl", cid, null, null));
		// A consumer registered with no services gets 211 from auth.
		assertEquals("211", tag(auth(cid), "value"));
		get("/api/consumer/registerlimit" + who() + "/cid/" + cid + "/sid/" + sid + "/limittype/hits/limitvalue/9");
		// registerlimit adds a 9-hit limit, which auth reads back as hits.
		assertEquals("9", tag(auth(cid), "hits"));
		get("/api/consumer/removelimit" + who() + "/cid/" + cid + "/sid/" + sid);
		// After removelimit, auth falls back to 211, as for a consumer with no service.
		assertEquals("211", tag(auth(cid), "value"));
		get("/api/consumer/registerlimit" + who() + "/cid/" + cid + "/sid/" + sid + "/limittype/hits/limitvalue/4");
		get("/api/consumer/removeservice" + who() + "/cid/" + cid + "/sid/" + sid);
		// removeservice takes the offering off the consumer's list entirely, even after a 4-hit
		// limit was set on it again.
		assertFalse(get("/api/consumer/listservices" + who() + "/cid/" + cid).contains(sid));
	}

	@Test
	public void groupsOfAConsumer() throws Exception {
		String cid = vendor + "grp";
		register("ConsumerRegistration", consumer("grp", cid, null, service(sid, "unlimited", "")));
		assertTrue(get("/api/consumer/listservices" + who() + "/cid/" + cid).contains(sid));
		// Groups come from GroupTest's static helper, which returns the new GroupId.
		String g1 = GroupTest.register(vendor, vpk, "g1");
		String g2 = GroupTest.register(vendor, vpk, "g2");
		get("/api/consumer/registergroup" + who() + "/cid/" + cid + "/gid/" + g1);
		// Each group change is checked through getgroup's GroupName element.
		assertTrue(get("/api/consumer/getgroup" + who() + "/cid/" + cid).contains("<GroupName>g1</GroupName>"));
		get("/api/consumer/changegroup" + who() + "/cid/" + cid + "/oldgid/" + g1 + "/newgid/" + g2);
		assertTrue(get("/api/consumer/getgroup" + who() + "/cid/" + cid).contains("<GroupName>g2</GroupName>"));
		get("/api/consumer/removegroup" + who() + "/cid/" + cid + "/gid/" + g2);
		assertFalse(get("/api/consumer/getgroup" + who() + "/cid/" + cid).contains("g2"));
		// The consumer's own service survives all the group changes.
		assertTrue(get("/api/consumer/listservices" + who() + "/cid/" + cid).contains(sid));
	}

	@Test
	public void twoVendorsKeepTheirConsumersApart() throws Exception {
		// A second vendor, named after the first with an o prefix, is registered fresh and given
		// an offering of its own.
		String other = "o" + vendor;
		String ovpk = tag(get("/api/vendor/register/name/" + other + "/email/o@example.com/password/pw"), "vendorKey");
		String osid = Offerings.register(ovpk, other, "theirs");
		String cid = vendor + "shared";
		// The other vendor registers the shared cid first, with a 1-hit limit on its own offering.
		post("/api/consumer/register", "name", other, "vpk", ovpk, "consumerxml",
				"<ConsumerRegistration>" + consumer("theirs", cid, null, service(osid, "hits", "1")) + "</ConsumerRegistration>");
		// The same cid is then registered under this vendor, with a 5-hit limit on sid.
		register("ConsumerRegistration", consumer("ours", cid, null, service(sid, "hits", "5")));
		// limits are set on the vendor's own, existing offerings only
		String mine = "<consumer><ConsumerID>" + cid + "</ConsumerID><Services>";
		// A limit on the other vendor's offering is refused with 568.
		assertEquals("568", tag(register("ConsumerServiceRegistration", mine + service(osid, "hits", "9") + "</Services></consumer>"), "value"));
		// An unknown offering key gives 210.
		assertEquals("210", tag(register("ConsumerServiceRegistration", mine + service("nosuch", "hits", "9") + "</Services></consumer>"), "value"));
		// The other vendor's 1-hit limit on its offering is unchanged.
		assertEquals("1", tag(get("/api/consumer/auth/sid/" + osid + "/cid/" + cid), "hits"));
		// a change of the vendor's consumer leaves the other vendor's one with the same cid
		get("/api/consumer/registergroup" + who() + "/cid/" + cid + "/gid/" + GroupTest.register(vendor, vpk, "ours"));
		// Queries the mmms.db.url database directly for the other vendor's row with this cid; its
		// groupId must still be -1 after this vendor's consumer joined a group.
		try (Connection c = DriverManager.getConnection(System.getProperty("mmms.db.url"), "mmms", "mmms"); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT groupId FROM mmms_consumers WHERE cid = '" + cid + "' AND vpk = '" + ovpk + "'")) {
			assertTrue(rs.next());
			assertEquals(-1, rs.getInt(1));
		}
	}

	@Test
	public void deleteRemovesTheConsumer() throws Exception {
		String cid = vendor + "del";
		register("ConsumerRegistration", consumer("del", cid, null, service(sid, "hits", "3")));
		get("/api/consumer/delete" + who() + "/cid/" + cid);
		// After deletion, auth answers 204, as it does for a cid that was never registered.
		assertEquals("204", tag(auth(cid), "value"));
		assertFalse(get("/api/vendor/listconsumers" + who()).contains(cid));
	}

	@Test
	public void importReadsConsumersFromAnotherDatabase() throws Exception {
		String url = System.getProperty("mmms.db.url");
		String server = url.substring(0, url.lastIndexOf('/') + 1);
		try (Connection c = DriverManager.getConnection(server, "mmms", "mmms"); Statement st = c.createStatement()) {
			// The source table is created if needed and then emptied, so every run starts from the
			// same two rows.
			st.execute("CREATE DATABASE IF NOT EXISTS mmms_test_import");
			st.execute("CREATE TABLE IF NOT EXISTS mmms_test_import.people (fullname VARCHAR(100), mail VARCHAR(100))");
			st.execute("DELETE FROM mmms_test_import.people");
			st.execute("INSERT INTO mmms_test_import.people VALUES ('" + vendor + "zed', 'zed@example.com'), ('" + vendor + "yan', 'yan@example.com')");
		}
		// Every imported consumer gets an unlimited limit on sid. SourceInfo and SourceMap are
		// key=value lines separated by newlines, and the map ties name and email to the query's
		// columns fullname and mail.
		String xml = "<ImportDefinition>" + service(sid, "unlimited", "") + "<connection>"
				+ "<ConsumerPluginLoaderClass>loaders/consumer/SQL</ConsumerPluginLoaderClass>"
				+ "<SourceInfo>driver=org.mariadb.jdbc.Driver\nurl=" + server + "mmms_test_import\nuser=mmms\npassword=mmms\n"
				+ "query=SELECT fullname, mail FROM people</SourceInfo>"
				+ "<SourceMap>name=fullname\nemail=mail</SourceMap></connection></ImportDefinition>";
		String reply = post("/api/consumer/import", "name", vendor, "vpk", vpk, "importDefinitionXML", xml);
		assertEquals(reply, "200", tag(reply, "value"));
		String list = get("/api/vendor/listconsumers" + who());
		assertTrue(list, list.contains(vendor + "zed") && list.contains(vendor + "yan"));
		// The first cid in the import reply authenticates against sid with 210, so the limit from
		// the definition was applied.
		assertEquals("210", tag(auth(tag(reply, "cid")), "value"));
	}
}
