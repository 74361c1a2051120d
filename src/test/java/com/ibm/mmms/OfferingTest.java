/*
 * Exercises the offering endpoints of a running server over HTTP, once per structure inherited
 * from StructureTest, with a vendor registered fresh before each test. Each test registers its own
 * offerings through Offerings and changes them through register, edit, delete, list, prune and
 * import calls. It then checks the effect by posting records through record and by reading back
 * details, hit counts or exports. Records are stored by a background thread, so tests that read
 * stored rows first wait on Offerings.waitForHits.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.data.Config;

import org.junit.Test;

public class OfferingTest extends StructureTest {

	public OfferingTest(String structure) {
		super(structure);
	}

	/**
	 * Builds the path suffix naming vendor, key and offering that every offering call here
	 * appends; who("s1") gives "/name/" + vendor + "/vpk/" + vpk + "/sid/s1".
	 */
	private String who(String sid) {
		return "/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid;
	}

	/**
	 * Sends one record as alternating metric/value path segments and returns only the value tag of
	 * the reply, so callers compare result codes such as "400".
	 */
	private String record(String sid, String values) throws Exception {
		return tag(get("/api/record/log/sid/" + sid + "/" + values), "value");
	}

	@Test
	public void registerAnswersTheSidAndRefusesBadMetrics() throws Exception {
		// A successful registration answers value 500 together with the new sid and the record
		// endpoint.
		String reply = post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", Offerings.xml("reg"));
		assertEquals("500", tag(reply, "value"));
		assertNotNull(tag(reply, "VendorServicePublicKey"));
		assertTrue(tag(reply, "RecordAPIEndpoint").endsWith("/api/record/log"));
		// Registering the same service name a second time is refused with 598.
		assertEquals("598", tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", Offerings.xml("reg")), "value"));
		String details = get("/api/offering/getdetails" + who(tag(reply, "VendorServicePublicKey")));
		// The number of pieces minus one is the number of matches, so city must be listed exactly
		// once; the -1 limit keeps trailing empty pieces, so a match at the very end still counts.
		assertEquals(details, 1, details.split("<name>city</name>", -1).length - 1);
		// Prepends a second city element to the standard metrics, so the offering names city twice
		// and is refused with 597.
		String dup = Offerings.xml("dup").replace("<CDR>", "<CDR><CDRElement><Name>city</Name><Type>string</Type></CDRElement>");
		assertEquals("597", tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", dup), "value"));
		// Adding a metric named user to the standard ones is refused with 509.
		String user = Offerings.xml("usr").replace("<CDR>", "<CDR><CDRElement><Name>user</Name><Type>string</Type></CDRElement>");
		assertEquals("509", tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", user), "value"));
		// an enumeration without a Required element stays
		String tier = Offerings.xml("tier").replace("<CDR>", "<CDR><CDRElement><Name>tier</Name><Type>string</Type><Enumeration>a,b</Enumeration></CDRElement>");
		// The sid comes straight from the registration reply; tier value c is outside a,b, so the
		// record is refused with 405, showing the enumeration was kept.
		assertEquals("405", record(tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", tier), "VendorServicePublicKey"), "city/x/plan/gold/tier/c"));
	}

	@Test
	public void editChangesDescriptionAndAddsMetrics() throws Exception {
		// Edit takes an xml without a service name; the first edit changes the description and
		// adds the optional int metric extra.
		String sid = Offerings.register(vpk, vendor, "ed");
		String xml = "<ServiceRegistration><service><Description>changed</Description><CDR><CDRElement><Name>extra</Name>"
				+ "<Type>int</Type><Required>false</Required><Enumeration></Enumeration></CDRElement></CDR></service></ServiceRegistration>";
		assertEquals("500", tag(post("/api/offering/edit", "name", vendor, "vpk", vpk, "sid", sid, "offeringxml", xml), "value"));
		String details = get("/api/offering/getdetails" + who(sid));
		assertEquals("changed", tag(details, "description"));
		assertTrue(details, details.contains("<name>extra</name>"));
		// extra is optional and numeric, so a record giving it 7 is accepted.
		assertEquals("400", record(sid, "city/x/plan/gold/extra/7"));
		// an element takes none of the Type, Required or Enumeration of the one before it
		xml = "<ServiceRegistration><service><CDR><CDRElement><Name>size</Name><Type>int</Type><Required>true</Required>"
				+ "<Enumeration>1,2</Enumeration></CDRElement><CDRElement><Name>note</Name><Type>string</Type></CDRElement></CDR></service></ServiceRegistration>";
		assertEquals("500", tag(post("/api/offering/edit", "name", vendor, "vpk", vpk, "sid", sid, "offeringxml", xml), "value"));
		// size is now required with values 1 and 2, so the record gives size 2; note gets a free
		// string and the record is still accepted.
		assertEquals("400", record(sid, "city/x/plan/gold/extra/7/size/2/note/hello"));
	}

	@Test
	public void detailsElementsAndLookup() throws Exception {
		String sid = Offerings.register(vpk, vendor, "look");
		// Details render each metric in lowercase tags with its type, required flag and
		// enumeration, in the order of the registration xml.
		assertTrue(get("/api/offering/getdetails" + who(sid)).contains("<name>plan</name><type>string</type><required>false</required><enumeration>gold,silver</enumeration>"));
		String numeric = get("/api/offering/listelements" + who(sid) + "/type/numeric");
		// The numeric filter lists both price (decimal) and count (int) but not the string city.
		assertTrue(numeric, numeric.contains(">price<") && numeric.contains(">count<") && !numeric.contains(">city<"));
		assertTrue(get("/api/offering/listelements" + who(sid) + "/type/date").contains(">day<"));
		assertEquals(sid, tag(get("/api/offering/lookupsid/name/" + vendor + "/vpk/" + vpk + "/servicename/look"), "ServicePublicKey"));
		// An unknown sid answers 541 instead of details.
		assertEquals("541", tag(get("/api/offering/getdetails" + who("nosuch")), "value"));
	}

	@Test
	public void deletemetricForgetsTheMetric() throws Exception {
		String sid = Offerings.register(vpk, vendor, "dm");
		get("/api/offering/deletemetric" + who(sid) + "/metric/day");
		assertFalse(get("/api/offering/getdetails" + who(sid)).contains("<name>day</name>"));
		// also without the ip and timestamp metrics
		get("/api/offering/deletemetric" + who(sid) + "/metric/ip");
		get("/api/offering/deletemetric" + who(sid) + "/metric/timestamp");
		// With day, ip and timestamp removed, a record of only city and plan is still accepted,
		// and a hit count of "1" shows it reached storage.
		assertEquals("400", record(sid, "city/x/plan/gold"));
		assertEquals("1", Offerings.waitForHits(vpk, vendor, sid, 1));
	}

	@Test
	public void deleteRemovesTheOfferingAndItsData() throws Exception {
		String sid = Offerings.register(vpk, vendor, "del");
		// A stored row exists before deletion, so removal is tested with data present.
		record(sid, "city/x/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 1);
		// delete answers 510; afterwards details (541) and records (505) both treat the sid as
		// unknown.
		assertEquals("510", tag(get("/api/offering/delete" + who(sid)), "value"));
		assertEquals("541", tag(get("/api/offering/getdetails" + who(sid)), "value"));
		assertEquals("505", record(sid, "city/x/plan/gold"));
	}

	@Test
	public void blacklistAndWhitelistStayInForce() throws Exception {
		String sid = Offerings.register(vpk, vendor, "lists");
		get("/api/offering/blacklist" + who(sid) + "/identifyingMetric/city/value/oslo");
		// While oslo is blacklisted for city, records with that city are refused with 404; after
		// the entry is deleted the same record passes.
		assertTrue(get("/api/offering/getblacklist" + who(sid)).contains("<metric>city</metric><value>oslo</value>"));
		assertEquals("404", record(sid, "city/oslo/plan/gold"));
		get("/api/offering/deleteblacklist" + who(sid) + "/identifyingMetric/city/value/oslo");
		assertEquals("400", record(sid, "city/oslo/plan/gold"));

		get("/api/offering/whitelist" + who(sid) + "/identifyingMetric/city/value/rome");
		// While rome is whitelisted, any other city is refused with 406 and rome passes; deleting
		// the only entry lets paris through again.
		assertTrue(get("/api/offering/getwhitelist" + who(sid)).contains("<metric>city</metric><value>rome</value>"));
		assertEquals("406", record(sid, "city/paris/plan/gold"));
		assertEquals("400", record(sid, "city/rome/plan/gold"));
		get("/api/offering/deletewhitelist" + who(sid) + "/identifyingMetric/city/value/rome");
		assertEquals("400", record(sid, "city/paris/plan/gold"));
	}

	@Test
	public void rulesStayInForceWithTheCache() throws Exception {
		// Config.cache is a static flag of the whole server, so the finally block turns it off
		// again for later tests.
		Config.cache = true;
		try {
			String sid = Offerings.register(vpk, vendor, "cachedlists");
			get("/api/offering/blacklist" + who(sid) + "/identifyingMetric/city/value/oslo");
			get("/api/offering/lookupsid/name/" + vendor + "/vpk/" + vpk + "/servicename/cachedlists");
			// The lookup of the same offering in between, with the cache on, must not lose the
			// blacklist added just before, so this record is still refused.
			assertEquals("404", record(sid, "city/oslo/plan/gold"));
			// a whitelist emptied stops applying
			get("/api/offering/whitelist" + who(sid) + "/identifyingMetric/city/value/rome");
			assertEquals("406", record(sid, "city/paris/plan/gold"));
			get("/api/offering/deletewhitelist" + who(sid) + "/identifyingMetric/city/value/rome");
			assertEquals("400", record(sid, "city/paris/plan/gold"));
		} finally {
			Config.cache = false;
		}
	}

	@Test
	public void pruneRemovesTheRecordsItNames() throws Exception {
		String sid = Offerings.register(vpk, vendor, "pr");
		// Each record's city names its day, e.g. c200 has day 200, so the export later shows which
		// records survived.
		for (String day : new String[] { "100", "200", "300", "400" })
			record(sid, "city/c" + day + "/plan/gold/day/" + day);
		Offerings.waitForHits(vpk, vendor, sid, 4);
		// The window 150 to 350 covers days 200 and 300, so two records are pruned.
		String prune = get("/api/offering/prune" + who(sid) + "/datefield/day/start/150/end/350");
		// In the modified structure both prune calls answer 996 instead of a count, and the test
		// ends there.
		if (structure.equals("modified")) {
			assertEquals("996", tag(prune, "value"));
			assertEquals("996", tag(get("/api/offering/prunebymetric" + who(sid) + "/metric/city/is/e/value/c100"), "value"));
			return;
		}
		assertEquals("2", tag(prune, "RecordsPruned"));
		// Pruning where city equals c100 removes one more record, leaving only c400.
		assertEquals("1", tag(get("/api/offering/prunebymetric" + who(sid) + "/metric/city/is/e/value/c100"), "RecordsPruned"));
		String csv = get("/api/analyze/export" + who(sid) + "/format/csv");
		assertTrue(csv, csv.contains("c400") && !csv.contains("c100") && !csv.contains("c200") && !csv.contains("c300"));
		// An unknown comparison, bad, answers value 0 instead of a count.
		assertEquals("0", tag(get("/api/offering/prunebymetric" + who(sid) + "/metric/city/is/bad/value/c400"), "value"));
	}

	@Test
	public void importdataCopiesAnotherOfferingWithItsRows() throws Exception {
		String sid = Offerings.register(vpk, vendor, "source");
		// The two source records fill different optional metrics; the second leaves count and day
		// out.
		record(sid, "city/paris/price/1.5/plan/gold/count/2/day/9");
		record(sid, "city/rome/price/2.5/plan/silver");
		Offerings.waitForHits(vpk, vendor, sid, 2);
		// importdata fetches the element list and the JSON export from these URLs, so they are
		// built on the running server's base address.
		String base = MmmsServer.base();
		String reply = post("/api/offering/importdata", "name", vendor, "vpk", vpk,
				"listelements", base + "/api/offering/listelements" + who(sid),
				"jsonexport", base + "/api/analyze/export" + who(sid) + "/format/json",
				"offeringname", "copy", "offeringdescription", "a copy");
		assertEquals("Offering data imported successfully", tag(reply, "message"));
		// The copy is found by its service name under the same vendor.
		String copy = tag(get("/api/offering/lookupsid/name/" + vendor + "/vpk/" + vpk + "/servicename/copy"), "ServicePublicKey");
		String csv = get("/api/analyze/export" + who(copy) + "/format/csv");
		// the records in the source's order
		String source = get("/api/analyze/export" + who(sid) + "/format/csv");
		// Comparing the two booleans with == requires rome and paris to stand in the same relative
		// order in the copy's export as in the source's.
		assertTrue(csv, csv.contains("paris") && csv.indexOf("rome") < csv.indexOf("paris") == source.indexOf("rome") < source.indexOf("paris"));
		// each field keeps its own enumeration
		assertEquals("400", record(copy, "city/lima/plan/gold/day/5"));
		// only the hosts of mmms.import.hosts are read from
		String hosts = Config.importHosts;
		// Config.importHosts is static; the URLs built from MmmsServer.base() do not name
		// localhost, so the import fails, and the finally block restores the old value for other
		// tests.
		Config.importHosts = "localhost";
		try {
			reply = post("/api/offering/importdata", "name", vendor, "vpk", vpk, "listelements", base + "/api/offering/listelements" + who(sid),
					"jsonexport", base + "/api/analyze/export" + who(sid) + "/format/json", "offeringname", "other", "offeringdescription", "o");
			assertEquals("Offering data imported failed", tag(reply, "message"));
		} finally {
			Config.importHosts = hosts;
		}
	}

	@Test
	public void updateKeepsTheRecords() throws Exception {
		String sid = Offerings.register(vpk, vendor, "updated");
		record(sid, "city/paris/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 1);
		get("/api/update/update/name/admin/vpk/" + MmmsServer.adminKey());
		// The admin update action runs before this export; the CSV must still hold the recorded ip
		// column value and the city paris.
		String csv = get("/api/analyze/export" + who(sid) + "/format/csv/limit/10");
		assertTrue(csv, csv.contains(",127.0.0.1,") && csv.contains("paris"));
	}
}
