/*
 * Tests storing, retrieving, updating and removing named UI data of the vendor, with or without a
 * dependency name, once per structure. call prefixes each post with the vendor's name and key.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UidataTest extends StructureTest {

	public UidataTest(String structure) {
		super(structure);
	}

	private String call(String action, String... fields) throws Exception {
		// copyOf pads with nulls up to 4 plus the number of fields, which arraycopy then fills;
		// two fields give six entries.
		String[] all = Arrays.copyOf(new String[] { "name", vendor, "vpk", vpk }, 4 + fields.length);
		System.arraycopy(fields, 0, all, 4, fields.length);
		return post("/api/uidata/" + action, all);
	}

	@Test
	public void storeAndRetrieve() throws Exception {
		call("store", "dataname", "layout", "data", "{\"cols\":3}");
		call("store", "dataname", "chart", "data", "bars", "dependency", "dash");
		call("store", "dataname", "table", "data", "rows", "dependency", "dash");
		// Storing an existing name again answers 705; data of 2501 characters is refused with 703.
		assertEquals("705", tag(call("store", "dataname", "layout", "data", "again"), "value"));
		assertEquals("703", tag(call("store", "dataname", "big", "data", "x".repeat(2501)), "value"));
		assertTrue(call("retrieve", "dataname", "layout").contains("{\"cols\":3}"));
		assertTrue(call("retrieve", "dataname", "chart", "dependency", "dash").contains("bars"));
		// Retrieving by dependency alone returns every entry stored under it.
		String all = call("retrieve", "dependency", "dash");
		assertTrue(all, all.contains("bars") && all.contains("rows"));
	}

	@Test
	public void updateAndRemove() throws Exception {
		call("store", "dataname", "a", "data", "one");
		call("store", "dataname", "b", "data", "two", "dependency", "dep");
		call("store", "dataname", "c", "data", "three", "dependency", "dep");
		call("update", "dataname", "a", "data", "uno");
		assertTrue(call("retrieve", "dataname", "a").contains("uno"));
		call("update", "dataname", "b", "data", "dos", "dependency", "dep");
		assertTrue(call("retrieve", "dataname", "b").contains("dos"));
		// Updating a name that was never stored answers 707.
		assertEquals("707", tag(call("update", "dataname", "nosuch", "data", "x"), "value"));
		call("remove", "dataname", "a");
		assertEquals("706", tag(call("retrieve", "dataname", "a"), "value"));
		// Removing by dependency removes every entry under dep, so c then gives 706; removing the
		// already removed a answers 708.
		call("remove", "dependency", "dep");
		assertEquals("706", tag(call("retrieve", "dataname", "c"), "value"));
		assertEquals("708", tag(call("remove", "dataname", "a"), "value"));
	}
}
