/*
 * Checks formula registration, deletion and evaluation against one offering that holds three
 * logged records, in both the traditional and the modified structure. Before each test, records
 * installs the structure, creates a fresh vendor, logs three records and waits for them. register,
 * fid and computed wrap the formula endpoints and pull values out of their replies. The expected
 * numbers are worked out from the three records' price and count fields.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;

/**
 * Formulas over an offering with three records; their values in each structure
 */
public class FormulaTest {
	/**
	 * Counter that makes vendor names unique within the JVM, e.g. formulas1, then formulas2; it
	 * advances on every records call.
	 */
	private static int count = 0;
	private String vendor;
	private String vpk;
	private String sid;
	/**
	 * Defines price times the constant 2, count divided by the hit count, and price times count.
	 */
	private static final String FORMULAS = "<FormulaRegistration>"
			+ "<formula><Name>double</Name><cdr>price</cdr><op>multiply</op><constant>2</constant></formula>"
			+ "<formula><Name>perhit</Name><cdr>count</cdr><op>divide</op><hits/></formula>"
			+ "<formula><Name>product</Name><cdr>price</cdr><op>multiply</op><cdr>count</cdr></formula>"
			+ "</FormulaRegistration>";

	@Before
	public void records() throws Exception {
		// Every test starts in the traditional structure; the value test switches to modified on
		// its own.
		records("traditional");
	}

	/** A new vendor's offering with three records, in the given structure */
	private void records(String structure) throws Exception {
		// Reinstalls only when the server is not installed, is in another structure, or the admin
		// key is missing.
		MmmsServer.installed(structure);
		vendor = "formulas" + (++count);
		vpk = tag(get("/api/vendor/register/name/" + vendor + "/email/" + vendor + "@example.com/password/pw"), "vendorKey");
		sid = Offerings.register(vpk, vendor, "priced");
		get("/api/record/log/sid/" + sid + "/cid/" + vendor + "m/city/paris/price/1.5/count/4/plan/gold");
		get("/api/record/log/sid/" + sid + "/city/rome/price/2.5/count/2/plan/gold");
		get("/api/record/log/sid/" + sid + "/city/rome/price/3/count/6/plan/gold");
		// Only the first record carries a cid, vendor+m, which the value test later puts in a
		// group. The wait ensures all three records count as hits before any formula is evaluated.
		Offerings.waitForHits(vpk, vendor, sid, 3);
	}

	private String register(String xml) throws Exception {
		return post("/api/formula/register", "name", vendor, "vpk", vpk, "sid", sid, "formulaxml", xml);
	}

	private String fid(String name) throws Exception {
		String list = get("/api/offering/listformulas/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid);
		// Starts 20 characters before the last occurrence of the name and takes the next id
		// element from there. If the name is not listed, lastIndexOf gives -1, the start is
		// negative and substring throws.
		String rest = list.substring(list.lastIndexOf("<name>" + name + "</name>") - 20);
		return rest.substring(rest.indexOf("<id>") + 4, rest.indexOf("</id>"));
	}

	@Test
	public void registerListAndDelete() throws Exception {
		// Two formulas are renamed so that the reply can be checked by the new names; registration
		// answers 530.
		String reply = register(FORMULAS.replace("double", "twice").replace("perhit", "avg"));
		assertEquals("530", tag(reply, "value"));
		assertTrue(reply, reply.contains("<name>twice</name>") && reply.contains("<name>avg</name>"));
		String fid = fid("twice");
		// The first delete answers 510, and deleting the same id again answers 562.
		assertEquals("510", tag(get("/api/formula/delete/name/" + vendor + "/vpk/" + vpk + "/fid/" + fid), "value"));
		assertFalse(get("/api/offering/listformulas/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid).contains("<name>twice</name>"));
		assertEquals("562", tag(get("/api/formula/delete/name/" + vendor + "/vpk/" + vpk + "/fid/" + fid), "value"));
	}

	@Test
	public void registerRefusesWhatItCannotSave() throws Exception {
		// A missing formulaxml gives 533, an empty registration 536, and an unknown sid 541.
		assertEquals("533", tag(post("/api/formula/register", "name", vendor, "vpk", vpk, "sid", sid), "value"));
		assertEquals("536", tag(register("<FormulaRegistration></FormulaRegistration>"), "value"));
		assertEquals("541", tag(post("/api/formula/register", "name", vendor, "vpk", vpk, "sid", "nosuch", "formulaxml", FORMULAS), "value"));
		// A formula without a Name is answered with the value 0.
		assertEquals("0", tag(register("<FormulaRegistration><formula><cdr>price</cdr></formula></FormulaRegistration>"), "value"));
		// a name that is no metric of the offering
		assertEquals("0", tag(register("<FormulaRegistration><formula><Name>bad</Name><cdr>nosuch</cdr></formula></FormulaRegistration>"), "value"));
		// The formula with the unknown metric must not have been saved.
		assertFalse(get("/api/offering/listformulas/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid).contains("<name>bad</name>"));
	}

	/** The value after the reply's code */
	private static String computed(String reply) {
		// Searches only after the closing code tag, so a value element inside or before the code
		// is skipped.
		return tag(reply.substring(reply.indexOf("</code>")), "value");
	}

	@Test
	public void valueComputesOverTheRecordsInEachStructure() throws Exception {
		// The first pass uses the traditional setup from @Before; records then rebuilds everything
		// with a new vendor in the modified structure for the second pass.
		valueComputesOverTheRecords();
		records("modified");
		valueComputesOverTheRecords();
	}

	private void valueComputesOverTheRecords() throws Exception {
		register(FORMULAS);
		String who = "/api/offering/value/name/" + vendor + "/vpk/" + vpk + "/fid/";
		// double: (1.5 + 2.5 + 3) × 2 = 14; perhit: (4 + 2 + 6) / 3 hits = 4; double for rome:
		// (2.5 + 3) × 2 = 11.
		assertEquals("14", computed(get(who + fid("double"))));
		assertEquals("4", computed(get(who + fid("perhit"))));
		assertEquals("11", computed(get(who + fid("double") + "/key/city/value/rome")));
		String cities = get(who + fid("double") + "/key/city");
		// Keyed by city, the values split into paris 1.5 × 2 = 3 and rome 11.
		assertTrue(cities, cities.contains("<groupId>paris</groupId><value>3</value>") && cities.contains("<groupId>rome</groupId><value>11</value>"));
		String gid = GroupTest.register(vendor, vpk, "payers");
		// Puts consumer vendor+m, the cid of the paris record, into the new group.
		post("/api/consumer/register", "name", vendor, "vpk", vpk, "consumerxml",
				"<ConsumerRegistration>" + ConsumerTest.consumer("m", vendor + "m", gid, null) + "</ConsumerRegistration>");
		// The group's only member record has price 1.5, so double gives 3.
		assertEquals("3", computed(get(who + fid("double") + "/key/gid/value/" + gid)));
		// each metric summed on its own over the group's members
		assertEquals("6", computed(get(who + fid("product") + "/key/gid/value/" + gid)));
		String json = get(who + fid("double") + "/format/json");
		// JSON output writes the value as a bare number after a colon and a space. The keyed JSON
		// below is parsed with Gson's adapter and must hold two entries in values, one per city.
		assertTrue(json, json.contains("\"value\": 14"));
		json = get(who + fid("double") + "/key/city/format/json");
		// read strictly: every member name quoted
		assertEquals(json, 2, new Gson().getAdapter(JsonElement.class).fromJson(json).getAsJsonObject().getAsJsonArray("values").size());
	}
}
