/*
 * Checks the group endpoints: registration with service limits, group auth counted over the
 * members' hits, what a deleted group leaves for its members, the cache dropping a deleted group's
 * limits, and service removal. Each test gets a fresh offering, sid, for the inherited vendor.
 * register is static and also serves ConsumerTest and FormulaTest, returning the new GroupId.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.post;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.data.Config;

import org.junit.Before;
import org.junit.Test;

public class GroupTest extends StructureTest {
	/**
	 * Id of the offering registered before each test; group limits and group auth calls target it.
	 */
	private String sid;

	public GroupTest(String structure) {
		super(structure);
	}

	@Before
	public void offering() throws Exception {
		sid = Offerings.register(vpk, vendor, "grp");
	}

	/** Registers a group of the vendor; its id */
	static String register(String vendor, String vpk, String name) throws Exception {
		// The description is derived from the name, e.g. team gives "team group"; the method
		// returns null if the reply has no GroupId element.
		return tag(post("/api/group/register", "name", vendor, "vpk", vpk, "groupxml",
				"<GroupRegistration><group><Name>" + name + "</Name><Description>" + name + " group</Description></group></GroupRegistration>"), "GroupId");
	}

	/**
	 * The vendor's credential path segments followed by the group id.
	 */
	private String who(String gid) {
		return "/name/" + vendor + "/vpk/" + vpk + "/gid/" + gid;
	}

	@Test
	public void registerWithServiceLimits() throws Exception {
		// team gets its 4-hit limit on sid within the registration itself, which listservices
		// confirms.
		String reply = post("/api/group/register", "name", vendor, "vpk", vpk, "groupxml", "<GroupRegistration><group><Name>team</Name>"
				+ "<Description>a team</Description><Services>" + ConsumerTest.service(sid, "hits", "4") + "</Services></group></GroupRegistration>");
		String gid = tag(reply, "GroupId");
		assertTrue(reply, reply.contains("<GroupName>team</GroupName>"));
		assertTrue(get("/api/group/listservices" + who(gid)).contains(sid));
		// a second group of the same name and description gets an id of its own, and a -1 limit
		// lets it in
		reply = post("/api/group/register", "name", vendor, "vpk", vpk, "groupxml", "<GroupRegistration><group><Name>team</Name>"
				+ "<Description>a team</Description><Services>" + ConsumerTest.service(sid, "-1", "") + "</Services></group></GroupRegistration>");
		assertTrue(reply, !gid.equals(tag(reply, "GroupId")));
		assertEquals("310", tag(get("/api/group/auth/sid/" + sid + "/gid/" + tag(reply, "GroupId")), "value"));
	}

	@Test
	public void authCountsTheHitsOfTheGroupsConsumers() throws Exception {
		String gid = register(vendor, vpk, "counted");
		get("/api/group/registerlimit" + who(gid) + "/sid/" + sid + "/limittype/hits/limitvalue/2");
		// The 2-hit limit set by registerlimit reads back as hits.
		assertEquals("2", tag(get("/api/group/auth/sid/" + sid + "/gid/" + gid), "hits"));
		// Both members join through their GroupID element and have no services of their own.
		post("/api/consumer/register", "name", vendor, "vpk", vpk, "consumerxml", "<ConsumerRegistration>"
				+ ConsumerTest.consumer("m1", vendor + "m1", gid, null) + ConsumerTest.consumer("m2", vendor + "m2", gid, null) + "</ConsumerRegistration>");
		get("/api/record/log/sid/" + sid + "/cid/" + vendor + "m1/city/a/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 1);
		String one = get("/api/group/auth/sid/" + sid + "/gid/" + gid);
		// One member's hit shows as used 1 in the group's auth.
		assertEquals(one, "1", tag(one, "used"));
		get("/api/record/log/sid/" + sid + "/cid/" + vendor + "m2/city/b/plan/gold");
		Offerings.waitForHits(vpk, vendor, sid, 2);
		// A hit from the second member brings used to 2, and the code turns to 311, so the hits of
		// all members count together.
		assertEquals("311", tag(get("/api/group/auth/sid/" + sid + "/gid/" + gid), "value"));
	}

	@Test
	public void aGroupWithoutALimitGivesNoAccessAndADeletedOneNoLimits() throws Exception {
		String gid = register(vendor, vpk, "nolimit");
		String cid = vendor + "member";
		post("/api/consumer/register", "name", vendor, "vpk", vpk, "consumerxml", "<ConsumerRegistration>"
				+ ConsumerTest.consumer("member", cid, gid, ConsumerTest.service(sid, "hits", "5")) + "</ConsumerRegistration>");
		// A group with no limit on sid gives 311.
		assertEquals("311", tag(get("/api/group/auth/sid/" + sid + "/gid/" + gid), "value"));
		// While in that group, the member is refused with 211 despite its own 5-hit limit.
		assertEquals("211", tag(get("/api/consumer/auth/sid/" + sid + "/cid/" + cid), "value"));
		get("/api/group/delete" + who(gid));
		String list = get("/api/consumer/listservices/name/" + vendor + "/vpk/" + vpk + "/cid/" + cid);
		assertTrue(list, list.contains(sid));
		// Once the group is deleted, the member keeps its service, and its own limit now gives
		// 210.
		assertEquals("210", tag(get("/api/consumer/auth/sid/" + sid + "/cid/" + cid), "value"));
	}

	@Test
	public void aDeletedGroupsLimitsLeaveTheCache() throws Exception {
		// The embedded server shares Config with the tests, so this turns its cache on; the
		// finally block turns it off even when an assertion fails, so later tests are unaffected.
		Config.cache = true;
		try {
			String gid = register(vendor, vpk, "cached");
			get("/api/group/registerlimit" + who(gid) + "/sid/" + sid + "/limittype/hits/limitvalue/50");
			String cid = vendor + "former";
			post("/api/consumer/register", "name", vendor, "vpk", vpk, "consumerxml", "<ConsumerRegistration>"
					+ ConsumerTest.consumer("former", cid, gid, ConsumerTest.service(sid, "hits", "5")) + "</ConsumerRegistration>");
			assertEquals("310", tag(get("/api/group/auth/sid/" + sid + "/gid/" + gid), "value"));
			// While in the group, the member's auth reports the Group limit type, not its own
			// 5-hit limit.
			assertTrue(get("/api/consumer/auth/sid/" + sid + "/cid/" + cid).contains("<limitType>Group</limitType>"));
			get("/api/group/delete" + who(gid));
			// After deletion, the group's auth gives 311 and the member's reply shows its own
			// Consumer limit of 5, so the group's limits left the cache.
			assertEquals("311", tag(get("/api/group/auth/sid/" + sid + "/gid/" + gid), "value"));
			String own = get("/api/consumer/auth/sid/" + sid + "/cid/" + cid);
			assertTrue(own, own.contains("<limitType>Consumer</limitType><hits>5</hits>"));
		} finally {
			Config.cache = false;
		}
	}

	@Test
	public void removeserviceAndDelete() throws Exception {
		String gid = register(vendor, vpk, "temp");
		get("/api/group/registerlimit" + who(gid) + "/sid/" + sid + "/limittype/unlimited/limitvalue/0");
		assertTrue(get("/api/group/listservices" + who(gid)).contains(sid));
		get("/api/group/removeservice" + who(gid) + "/sid/" + sid);
		assertFalse(get("/api/group/listservices" + who(gid)).contains(sid));
		get("/api/group/delete" + who(gid));
		// After delete, the group no longer appears in the vendor's listgroups.
		assertFalse(get("/api/vendor/listgroups/name/" + vendor + "/vpk/" + vpk).contains("<name>temp</name>"));
	}
}
