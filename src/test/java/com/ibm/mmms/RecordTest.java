/*
 * Checks the record log endpoint, once per structure, against a fresh offering registered into sid
 * before each test. log sends metric/value pairs for that sid and returns the result code. Stored
 * rows are checked through hit counts, exports or direct SQL once the background writer has caught
 * up.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

public class RecordTest extends StructureTest {
	private String sid;

	public RecordTest(String structure) {
		super(structure);
	}

	@Before
	public void offering() throws Exception {
		sid = Offerings.register(vpk, vendor, "rec");
	}

	/**
	 * Uses whatever sid holds at call time, so a test may register another offering into sid
	 * before calling it.
	 */
	private String log(String values) throws Exception {
		return tag(get("/api/record/log/sid/" + sid + "/" + values), "value");
	}

	@Test
	public void aValidRecordReachesTheTable() throws Exception {
		// another offering's records, and an export before the first record, leave its record id 1
		String other = Offerings.register(vpk, vendor, "other");
		get("/api/record/log/sid/" + other + "/city/rome/plan/gold");
		Offerings.waitForHits(vpk, vendor, other, 1);
		// The reply of this export is not checked; it runs before any record of this offering so
		// that a record id of 1 later shows the export took no id.
		String export = "/api/analyze/export/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid + "/format/json/limit/10";
		get(export);
		assertEquals("400", log("city/paris/price/1.5/count/3/plan/gold/day/1700000000"));
		assertEquals("1", Offerings.waitForHits(vpk, vendor, sid, 1));
		String json = get(export);
		// The JSON export is matched with one space after each colon.
		assertTrue(json, json.contains("\"city\": \"paris\"") && json.contains("\"plan\": \"gold\"") && json.contains("\"recordId\": 1,"));
	}

	@Test
	public void eachCheckAnswersItsCode() throws Exception {
		// No sid gives 501 and an unknown sid 505; a missing required city gives 401, a
		// non-numeric count or price 403, a 256-character city 402, and bronze, outside plan's
		// enumeration, 405.
		assertEquals("501", tag(get("/api/record/log/city/paris"), "value"));
		assertEquals("505", tag(get("/api/record/log/sid/nosuch/city/paris"), "value"));
		assertEquals("401", log("plan/gold"));
		assertEquals("403", log("city/paris/plan/gold/count/many"));
		assertEquals("403", log("city/paris/plan/gold/price/cheap"));
		assertEquals("402", log("city/" + "x".repeat(256) + "/plan/gold"));
		assertEquals("405", log("city/paris/plan/bronze"));
	}

	@Test
	public void aMissingEnumeratedNumberIsCheckedAsEmpty() throws Exception {
		// count may be left out (an empty first part), day may not
		String xml = Offerings.xml("enum").replace("int</Type><Required>false</Required><Enumeration>", "int</Type><Required>false</Required><Enumeration>,3,4")
				.replace("date</Type><Required>false</Required><Enumeration>", "date</Type><Required>false</Required><Enumeration>5,6");
		// Day 5 without count passes because count's values begin with an empty one; count 3
		// without day fails with 405 because 5,6 holds no empty value.
		sid = tag(post("/api/offering/register", "name", vendor, "vpk", vpk, "offeringxml", xml), "VendorServicePublicKey");
		assertEquals("400", log("city/paris/plan/gold/day/5"));
		assertEquals("405", log("city/paris/plan/gold/count/3"));
	}

	@Test
	public void aRecordTheDatabaseRefusesIsWrittenToTheBackupFile() throws Exception {
		boolean modified = structure.equals("modified");
		String url = System.getProperty("mmms.db.url");
		// Renaming the table away makes the insert fail; the modified structure shares
		// mmms_offering_data among offerings, the traditional one has mmms_offeringtable_ plus the
		// sid.
		String table = modified ? "mmms_offering_data" : "mmms_offeringtable_" + sid;
		try (Connection c = DriverManager.getConnection(url, "mmms", "mmms"); Statement st = c.createStatement()) {
			st.execute("RENAME TABLE " + table + " TO mmms_offering_away");
		}
		File backup = new File(MmmsServer.WEBAPP, "META-INF/data_backup/failedqueries.sql");
		// The text searched for in the backup: the quoted sid inside inserts to the shared table,
		// or the head of the insert to the per-offering table.
		String insert = modified ? "'" + sid + "'" : "INSERT INTO mmms_offeringtable_" + sid;
		try {
			assertEquals("400", log("city/lost/plan/gold"));
			String key = MmmsServer.adminKey();
			// Up to 40 rounds of half a second, restarting the record thread through the admin
			// action each round, until the backup file holds the statement.
			for (int i = 0; i < 40 && !(backup.exists() && Files.readString(backup.toPath()).contains(insert)); i++) {
				Thread.sleep(500);
				get("/api/admin/thread/name/admin/vpk/" + key + "/restart/true");
			}
		} finally {
			// The table gets its name back even when the wait fails, since later tests write to
			// it.
			try (Connection c = DriverManager.getConnection(url, "mmms", "mmms"); Statement st = c.createStatement()) {
				st.execute("RENAME TABLE mmms_offering_away TO " + table);
			}
		}
		String written = Files.readString(backup.toPath());
		assertTrue(written, written.contains(insert) && written.contains("'lost'"));
		// the written statements store the record, with its missing numbers
		try (Connection c = DriverManager.getConnection(url, "mmms", "mmms"); Statement st = c.createStatement()) {
			// Replays the matching lines against the database, so the export then shows the lost
			// record.
			for (String line : written.split("\n")) if (line.contains(insert)) st.execute(line);
		}
		String csv = get("/api/analyze/export/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid + "/format/csv");
		assertTrue(csv, csv.contains(",lost,"));
	}
}
