/*
 * Runs each subclass test twice, as traditional and as modified, installing that structure and
 * registering a new vendor before every test.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.tag;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each test in the traditional and in the modified structure, each with a vendor of its own
 */
@RunWith(Parameterized.class)
public abstract class StructureTest {
	@Parameters(name = "{0}")
	public static Collection<Object[]> structures() {
		return Arrays.asList(new Object[][] { { "traditional" }, { "modified" } });
	}

	/**
	 * Static, so vendor names stay unique over all runs of every subclass, e.g. recordtest3.
	 */
	private static int count = 0;
	protected final String structure;
	protected String vendor;
	protected String vpk;

	protected StructureTest(String structure) {
		this.structure = structure;
	}

	@Before
	public void installAndRegisterAVendor() throws Exception {
		MmmsServer.installed(structure);
		vendor = getClass().getSimpleName().toLowerCase() + (++count);
		// vpk is the key from the registration reply, sent with vendor on every call of the
		// subclasses.
		vpk = tag(get("/api/vendor/register/name/" + vendor + "/email/" + vendor + "@example.com/password/pw"), "vendorKey");
	}
}
