/*
 * Integration tests of the analyze endpoints over the four records, run once for each structure
 * given to StructureTest. Each test registers a fresh offering, logs the records and waits until
 * all four are counted. It then checks exports, counts, averages, weighted lists, per-timeslot
 * series and vendor-wide aggregates against values worked out from the records. Under the
 * structure named modified, many endpoints answer with value 996 instead, and the aggregate
 * endpoints do the reverse. The export tests run once with Config.cache off and once with it on,
 * and the cache is switched off after each test.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.data.Config;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Analytics over four records: (cid, city, price, count, plan, day) = (c1, paris, 1.5, 3, gold, 100),
 * (c2, rome, 2.5, 4, silver, 200), (c1, rome, 3, 5, gold, 300), (c3, oslo, 4, 6, gold, 400);
 * the exports also with the export cache on
 */
public class AnalyzeTest extends StructureTest {
	static final String[] RECORDS = { "cid/c1/city/paris/price/1.5/count/3/plan/gold/day/100",
			"cid/c2/city/rome/price/2.5/count/4/plan/silver/day/200", "cid/c1/city/rome/price/3/count/5/plan/gold/day/300",
			"cid/c3/city/oslo/price/4/count/6/plan/gold/day/400" };
	/**
	 * The assertions below expect all records of a test to fall in one slot of this range, so one
	 * slot holds the totals.
	 */
	static final String SLOTS = "/datefield/timestamp/start/0/end/4102444800000/timeslot/100000000000";

	private String sid;

	public AnalyzeTest(String structure) {
		super(structure);
	}

	@Before
	public void records() throws Exception {
		sid = Offerings.register(vpk, vendor, "ana");
		for (String r : RECORDS) get("/api/record/log/sid/" + sid + "/" + r);
		// Records are written by a background thread, so without this wait the exports could miss
		// some.
		Offerings.waitForHits(vpk, vendor, sid, 4);
	}

	@After
	public void noCache() {
		// Config.cache is static, so leaving it on would change the tests that follow.
		Config.cache = false;
	}

	private boolean modified() {
		return structure.equals("modified");
	}

	private String a(String action) throws Exception {
		return get("/api/analyze/" + action + "/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid);
	}

	@Test
	public void exportInEachFormatAndAgainAfterMoreRecords() throws Exception {
		exportsAgainAfterMoreRecords();
	}

	@Test
	public void cachedExportsShowMoreRecords() throws Exception {
		Config.cache = true;
		exportsAgainAfterMoreRecords();
	}

	private void exportsAgainAfterMoreRecords() throws Exception {
		String json = a("export/format/json/limit/10");
		assertTrue(json, json.contains("\"city\": \"paris\"") && json.contains("\"city\": \"oslo\""));
		String csv = a("export/format/csv/limit/10");
		// The CSV starts with a header line that puts recordId, cid, ip and timestamp ahead of the
		// logged fields.
		assertTrue(csv, csv.startsWith("recordId,cid,ip,timestamp,city,price,count,plan,day") && csv.contains(",oslo,"));
		String atom = a("export/format/atom");
		assertTrue(atom, atom.contains("<feed") && atom.contains("<city>rome</city>"));
		// rome sums to 4 + 5 = 9 over its two records.
		if (!modified()) assertTrue(a("export/format/csv/combine/city/count/count").contains("rome,9"));
		// These results are not checked: the calls fill the cache, when it is on, before the fifth
		// record is logged.
		a("export/format/csv/limit/2");
		a("export/format/csv/limitBy/count/start/1/end/10/limit/10");
		if (!modified()) {
			String ascending = a("export/format/csv/sortBy/count/sortOrder/ASC/limit/2");
			// The same export is asked for twice; with the cache on, the second answer may come
			// from the cache and must equal the first.
			assertEquals(ascending, a("export/format/csv/sortBy/count/sortOrder/ASC/limit/2"));
			a("export/format/csv/combine/city/limit/1");
			a("export/format/csv/combine/city/sortBy/city/sortOrder/ASC");
		}
		get("/api/record/log/sid/" + sid + "/cid/c4/city/lyon/count/8/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 5);
		// exports that are not combined, or combined with a limit or a sortBy, hold the same rows as
		// fetched afresh
		assertEquals(3, a("export/format/csv/limit/2").split("\n").length);
		// Counts 3, 4, 5, 6 and 8 all lie in 1 to 10, giving a header plus five rows.
		assertEquals(6, a("export/format/csv/limitBy/count/start/1/end/10/limit/10").split("\n").length);
		json = a("export/format/json/limit/10");
		assertEquals(json, 5, JsonParser.parseString(json).getAsJsonArray().size());
		assertTrue(a("export/format/csv/limit/10").contains(",c4,"));
		assertTrue(a("export/format/atom").contains("<cid>c4</cid>"));
		if (modified()) return;
		String combined = a("export/format/csv/combine/city/count/count");
		assertTrue(combined, combined.contains("rome,9") && combined.contains("lyon,8"));
		// A header plus one combined row.
		assertEquals(2, a("export/format/csv/combine/city/limit/1").split("\n").length);
		// Combined without a count, each city gets hits; lyon sorts first in ascending order and
		// has one record.
		assertTrue(a("export/format/csv/combine/city/sortBy/city/sortOrder/ASC").startsWith("city,hits\nlyon,1"));
	}

	@Test
	public void exportSortedLimitedAndMatched() throws Exception {
		exportsSortedLimitedAndMatched();
	}

	@Test
	public void cachedExportsSortedLimitedAndMatched() throws Exception {
		Config.cache = true;
		exportsSortedLimitedAndMatched();
	}

	private void exportsSortedLimitedAndMatched() throws Exception {
		String ranged = a("export/format/csv/limitBy/day/start/150/end/350");
		// Days 200 and 300 lie in 150 to 350, while days 100 and 400 do not.
		assertTrue(ranged, ranged.contains(",200") && ranged.contains(",300") && !ranged.contains(",100") && !ranged.contains(",400"));
		String sorted = a("export/format/csv/sortBy/count/sortOrder/DESC/limit/2");
		if (modified()) {
			assertEquals("996", tag(sorted, "value"));
			assertEquals("996", tag(a("export/format/json/combine/city/count/count"), "value"));
			return;
		}
		// The highest counts are 6 (oslo) and 5 (rome); paris, with 3, is cut by the limit of 2.
		assertTrue(sorted, sorted.indexOf(",oslo,") > 0 && sorted.indexOf(",oslo,") < sorted.indexOf(",rome,") && !sorted.contains("paris"));
		// a decimal range with fractional bounds
		String priced = a("export/format/csv/limitBy/price/start/1.5/end/2.5");
		// Prices 1.5 (paris) and 2.5 (rome) lie within the inclusive bounds, while rome at 3 and
		// oslo at 4 do not, giving a header plus two rows.
		assertTrue(priced, priced.split("\n").length == 3 && priced.contains(",paris,") && !priced.contains(",oslo,"));
		// exports that differ only in limit, or only in sortBy, are cached apart
		assertEquals(4, a("export/format/csv/sortBy/count/sortOrder/DESC/limit/3").split("\n").length);
		String byCity = a("export/format/csv/sortBy/city/sortOrder/DESC/limit/2");
		// Sorted by city in descending order, the two rome records fill the limit before oslo.
		assertTrue(byCity, byCity.contains(",rome,") && !byCity.contains(",oslo,"));
		String matched = get("/api/analyze/export/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid + "/format/csv?limitBy=city&match=ro%25");
		// match takes a % wildcard, URL-encoded here as %25, so ro% keeps rome only.
		assertTrue(matched, matched.contains("rome") && !matched.contains("paris"));
		String limits = post("/api/analyze/export", "name", vendor, "vpk", vpk, "sid", sid, "format", "csv", "advancedLimitXML",
				"<limits><limit type=\"int\"><metric>count</metric><start>4</start><end>5</end></limit></limits>");
		// Counts 4 and 5 lie within the inclusive bounds and are kept; 3 and 6 are not.
		assertTrue(limits, limits.contains(",4,") && limits.contains(",5,") && !limits.contains(",3,") && !limits.contains(",6,"));
		String combined = a("export/format/json/combine/city/count/count");
		assertTrue(combined, combined.contains("{\"city\": \"rome\", \"count\": 9}"));
		String feed = a("export/format/atom/combine/city/count/count");
		assertTrue(feed, feed.matches("(?s).*<city>rome</city>\\s*<count>9</count>.*"));
		// Without a count, the combined atom entries carry hits, 2 for rome's two records.
		assertTrue(a("export/format/atom/combine/city").matches("(?s).*<city>rome</city>\\s*<hits>2</hits>.*"));
	}

	@Test
	public void counthitsAneAndWeightedLists() throws Exception {
		// All four records are counted; rome and c1 each have two.
		assertEquals("4", tag(a("counthits"), "hits"));
		assertEquals("2", tag(a("counthits/where/city/is/rome"), "hits"));
		assertEquals("2", tag(a("counthits/where/cid/is/c1"), "hits"));
		String grouped = a("counthits/groupby/city");
		// Grouped by city there are three groups: paris, rome and oslo.
		assertEquals(grouped, modified() ? "996" : "3", modified() ? tag(grouped, "value") : tag(grouped, "hits"));
		// (3 + 4 + 5 + 6) / 4 = 4.5; paris has only count 3; c1's counts 3 and 5 average 4.0.
		assertEquals("4.5", tag(a("ane/element/count"), "average"));
		assertEquals("3.0", tag(a("ane/element/count/where/city/is/paris"), "average"));
		assertEquals("4.0", tag(a("ane/element/count/where/cid/is/c1"), "average"));
		String weighted = a("weightedlist/metric/city");
		if (modified()) assertEquals("996", tag(weighted, "value"));
		else assertTrue(weighted, weighted.contains("<value>rome</value><hits>2</hits><weight>10</weight>"));
		// The ip weighted list answers 996 under either structure.
		assertEquals("996", tag(a("weightediplist/ipMetric/ip"), "value"));
	}

	@Test
	public void perTimeslot() throws Exception {
		String hits = a("hits" + SLOTS);
		assertTrue(hits, hits.contains("\"hits\": 4"));
		String sum = a("sum/metric/count" + SLOTS);
		// 3 + 4 + 5 + 6 = 18, and rome alone gives 4 + 5 = 9.
		assertTrue(sum, sum.contains("\"count\": 18"));
		assertTrue(a("sum/metric/count/where/city/is/rome" + SLOTS).contains("\"count\": 9"));
		String unique = a("uniquehits/uniqueMetric/city" + SLOTS);
		String growth = a("uniquegrowth/uniqueMetric/city" + SLOTS);
		// the bounds are of the datefield's type, not of the string metric's
		assertEquals("0", tag(a("uniquegrowth/uniqueMetric/city/datefield/timestamp/start/then/end/now"), "value"));
		if (modified()) {
			assertEquals("996", tag(unique, "value"));
			assertEquals("996", tag(growth, "value"));
		} else {
			// The distinct cities are paris, rome and oslo.
			assertTrue(unique, unique.contains("\"hits\": 3"));
			assertTrue(growth, growth.contains("\"hits\": 3"));
			// a part of a value seen before counts too
			get("/api/record/log/sid/" + sid + "/city/rom/plan/gold");
			Offerings.waitForHits(vpk, vendor, sid, 5);
			assertTrue(a("uniquehits/uniqueMetric/city" + SLOTS).contains("\"hits\": 4"));
			assertTrue(a("uniquegrowth/uniqueMetric/city" + SLOTS).contains("\"hits\": 4"));
		}
	}

	@Test
	public void aggregatesOverTheVendorsOfferings() throws Exception {
		String who = "/name/" + vendor + "/vpk/" + vpk;
		String hits = get("/api/analyze/aggregatecounthits" + who);
		String slots = get("/api/analyze/aggregatehits" + who + SLOTS);
		// The aggregate endpoints are the reverse: 996 for the other structure, and real results
		// under modified.
		if (!modified()) {
			assertEquals("996", tag(hits, "value"));
			assertEquals("996", tag(slots, "value"));
			return;
		}
		assertEquals(hits, "4", tag(hits, "hits"));
		assertEquals("2", tag(get("/api/analyze/aggregatecounthits" + who + "/where/cid/is/c1"), "hits"));
		// Grouped by cid there are three groups: c1, c2 and c3.
		assertEquals("3", tag(get("/api/analyze/aggregatecounthits" + who + "/groupby/cid"), "hits"));
		assertTrue(slots, slots.contains("\"hits\": 4"));
		String unique = get("/api/analyze/aggregateuniquehits" + who + SLOTS + "/uniqueMetric/ip");
		// All records came from the one test client, so there is one unique ip.
		assertTrue(unique, unique.contains("\"hits\": 1"));
		String growth = get("/api/analyze/aggregateuniquegrowth" + who + "/datefield/timestamp/start/0/end/4102444800000/timeslot/daily/uniqueMetric/ip");
		assertTrue(growth, growth.contains("\"hits\": 1"));
	}

	@Test
	public void depreciatedTwinsAnswerWithANoticeAndAreLogged() throws Exception {
		String who = "/name/" + vendor + "/vpk/" + vpk + "/sid/" + sid;
		// The offering endpoints answer like their analyze twins, plus a notice naming the called
		// path.
		String hits = get("/api/offering/counthits" + who);
		assertEquals("4", tag(hits, "hits"));
		assertTrue(hits, tag(hits, "notice").contains("/api/offering/counthits"));
		assertTrue(get("/api/offering/ane" + who + "/element/count").contains("<notice>"));
		assertTrue(get("/api/offering/export" + who + "/format/csv").contains(",oslo,"));
		String url = System.getProperty("mmms.db.url");
		boolean logged = false;
		// The log is written by a background thread, so the count is polled up to 40 times at 250
		// ms each, about ten seconds, until the three calls above are in mmms_dlog.
		for (int i = 0; i < 40 && !logged; i++) {
			Thread.sleep(250);
			try (Connection c = DriverManager.getConnection(url, "mmms", "mmms"); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM mmms_dlog WHERE vpk = '" + vpk + "' AND api LIKE '/api/offering/%'")) {
				rs.next();
				logged = rs.getInt(1) >= 3;
			}
		}
		assertTrue(logged);
	}
}
