/*
 * Covers behaviour beyond the per-structure HTTP tests: the schema export tool, the internal call
 * engine loaded in a class loader of its own, each connection source, the WebSphere distributed
 * cache, the geocoder against a local stub service, and table migration between databases. Most
 * tests start from MmmsServer.installed() and reach the database named by the mmms.db.url property
 * with fixed test credentials. Several tests change static Config fields or system properties and
 * restore them in finally blocks, since the server and the other tests share them.
 */
package com.ibm.mmms;

import static com.ibm.mmms.MmmsServer.get;
import static com.ibm.mmms.MmmsServer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.cache.wscache.WSCache;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Migration;
import com.ibm.mmms.framework.InternalControllerEngine;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.plugins.Geocoder;
import com.ibm.websphere.cache.DistributedObjectCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.plus.jndi.Resource;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import geocoding.GeocodingService;

public class OutsideTest {

	/**
	 * Collects, lower-cased, the table names matching mmms_% in the database of url, so two
	 * schemas compare as sets regardless of case or order; in the pattern _ matches any single
	 * character.
	 */
	private static Set<String> tables(String url) throws Exception {
		Set<String> names = new HashSet<String>();
		try (Connection c = DriverManager.getConnection(url, "mmms", "mmms"); ResultSet rs = c.getMetaData().getTables(null, null, "mmms_%", null)) {
			while (rs.next()) names.add(rs.getString("TABLE_NAME").toLowerCase());
		}
		return names;
	}

	@Test
	public void schemaExportScriptMakesTheInstallTables() throws Exception {
		MmmsServer.installed();
		File dir = new File("target/schema-export");
		// Waiting for rm to finish clears the output of an earlier run before the copy below, so
		// the exporter starts from an empty directory.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		new File(dir, "META-INF/config").mkdirs();
		Files.copy(new File("src/main/webapp/META-INF/config/mmms.config.ini").toPath(), new File(dir, "META-INF/config/mmms.config.ini").toPath());
		// Runs the exporter in a separate JVM on the test class path with the directory and
		// dialect mysql, its output going to a log file; only exit code 0 passes.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.ibm.mmms.data.SchemaExporter", dir.getPath(), "mysql")
				.redirectErrorStream(true).redirectOutput(new File("target/schema-export.log")).start();
		assertEquals(0, p.waitFor());
		String script = Files.readString(new File(dir, "META-INF/config/mmms_schema_mysql.sql").toPath());
		String url = System.getProperty("mmms.db.url");
		// Keeps the URL up to and including its last slash, so a URL ending in /mmms_test becomes
		// one for the server itself, where a new database can be created.
		String server = url.substring(0, url.lastIndexOf('/') + 1);
		try (Connection c = DriverManager.getConnection(server, "mmms", "mmms"); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS mmms_test_schema");
			st.execute("CREATE DATABASE mmms_test_schema");
			st.execute("USE mmms_test_schema");
			// The script is split on a semicolon that ends a line, so each statement must end that
			// way; blank pieces, such as the text after the last statement, are skipped.
			for (String sql : script.split(";\n")) if (!sql.isBlank()) st.execute(sql);
		}
		// The tables made by the script must match by name those of the installed database.
		assertEquals(tables(url), tables(server + "mmms_test_schema"));
	}

	/** The body and content type of an internal call of the engine of another class loader */
	private static String[] invoke(Object engine, String url) throws Exception {
		// Reflection is needed because the engine's class comes from another loader and cannot be
		// cast to the test's types; the Hashtable argument is passed as null.
		Object r = engine.getClass().getMethod("invoke", String.class, Hashtable.class).invoke(engine, url, null);
		return new String[] { (String) r.getClass().getMethod("getBody").invoke(r), (String) r.getClass().getMethod("getType").invoke(r) };
	}

	@Test
	public void internalCallsOfAHostAnswerAsHttpDoes() throws Exception {
		MmmsServer.installed();
		// a host of its own classes, whose config is not loaded yet, on the JDBC settings of the webapp's config
		File host = new File("target/internal-host/META-INF/config");
		host.mkdirs();
		Path ini = new File(MmmsServer.WEBAPP, "META-INF/config/mmms.config.ini").toPath();
		// Only the environment line changes from tomcat to test; the JDBC settings stay those of
		// the webapp's config.
		Files.writeString(new File(host, "mmms.config.ini").toPath(), Files.readString(ini).replace("mmms.environment=tomcat", "mmms.environment=test"));
		List<URL> urls = new ArrayList<URL>();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(p).toURI().toURL());
		// With the platform loader as parent, the application's classes, Config and its static
		// state among them, load a second time apart from those of the running server.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Object engine = loader.loadClass(InternalControllerEngine.class.getName()).getConstructor(String.class)
					.newInstance(new File("target/internal-host").getAbsolutePath());
			// A vendor registered through the engine must authenticate through HTTP and through
			// the engine with the same key, proving both reach one database.
			String vpk = tag(invoke(engine, "/vendor/register/name/inside/email/i@example.com/password/pw")[0], "vendorKey");
			assertEquals(vpk, tag(get("/api/vendor/auth/name/inside/password/pw"), "vendorKey"));
			assertEquals(vpk, tag(invoke(engine, "/vendor/auth/name/inside/password/pw")[0], "vendorKey"));
			String sid = Offerings.register(vpk, "inside", "internal");
			get("/api/record/log/sid/" + sid + "/city/paris/plan/gold");
			Offerings.waitForHits(vpk, "inside", sid, 1);
			String[] csv = invoke(engine, "/analyze/export/name/inside/vpk/" + vpk + "/sid/" + sid + "/format/csv");
			// The engine's CSV must equal the HTTP export exactly, and its type must be text/csv.
			assertEquals(get("/api/analyze/export/name/inside/vpk/" + vpk + "/sid/" + sid + "/format/csv"), csv[0]);
			assertEquals("text/csv", csv[1]);
		}
	}

	/** Registers and authenticates a vendor with the connection source env */
	private void vendorThrough(String env, String name) throws Exception {
		// Config.env chooses the connection source; the old value returns even when an assertion
		// fails.
		String before = Config.env;
		Config.env = env;
		try {
			String vpk = tag(get("/api/vendor/register/name/" + name + "/email/e@example.com/password/pw"), "vendorKey");
			assertNotNull(vpk);
			assertEquals(vpk, tag(get("/api/vendor/auth/name/" + name + "/password/pw"), "vendorKey"));
		} finally {
			Config.env = before;
		}
	}

	@Test
	public void eachConnectionSourceReachesTheDatabase() throws Exception {
		MmmsServer.installed();
		vendorThrough("test", "viatest");
		// Binds a MariaDB data source under the JNDI name jdbc/mmmsglobal, and Config.dbname is
		// pointed at that name while the was and wasce sources are tried.
		MariaDbDataSource ds = new MariaDbDataSource(System.getProperty("mmms.db.url") + "?user=mmms&password=mmms");
		new Resource("jdbc/mmmsglobal", ds);
		String name = Config.dbname;
		Config.dbname = "jdbc/mmmsglobal";
		try {
			vendorThrough("was", "viawas");
			vendorThrough("wasce", "viawasce");
		} finally {
			Config.dbname = name;
		}
		// The mashuphub source is given the same database URL through this property, which stays
		// set after the test.
		System.setProperty("mashuphub.db.url", System.getProperty("mmms.db.url"));
		vendorThrough("mashuphub", "viahub");
		// Authentication through the default source then finds the vendor registered through the
		// mashuphub source.
		assertTrue(get("/api/vendor/auth/name/viahub/password/pw").contains("<vendorKey>"));
	}

	/** Lets the cache manager choose its cache again on the next use */
	private static void dropCache() throws Exception {
		// The private field is reset by reflection; without it a cache chosen earlier would stay
		// in use.
		Field cache = CacheManager.class.getDeclaredField("cache");
		cache.setAccessible(true);
		cache.set(CacheManager.getInstance(), null);
	}

	@Test
	public void websphereCacheKeepsAndInvalidatesModels() throws Exception {
		MmmsServer.installed();
		// The DistributedObjectCache is bound under services/cache/mmmsRegion and read directly by
		// the test to see what the server stored.
		DistributedObjectCache objects = new DistributedObjectCache();
		new Resource("services/cache/mmmsRegion", objects);
		System.setProperty("mashuphub.was", "true");
		System.setProperty("mashuphub.db.url", System.getProperty("mmms.db.url"));
		String env = Config.env;
		// The cache is dropped before env and the cache flag change, so getCache chooses anew
		// under the mashuphub settings.
		dropCache();
		Config.env = "mashuphub";
		Config.cache = true;
		try {
			assertTrue(CacheManager.getInstance().getCache() instanceof WSCache);
			String vpk = tag(get("/api/vendor/register/name/cached/email/c@example.com/password/pw"), "vendorKey");
			String sid = Offerings.register(vpk, "cached", "kept");
			get("/api/offering/getdetails/name/cached/vpk/" + vpk + "/sid/" + sid);
			// Reading details must store the offering under the key sid_ followed by its sid.
			assertNotNull(objects.get("sid_" + sid));
			// A second vendor with an offering of the same name checks that the two are kept
			// apart: each export holds only its own city.
			String other = tag(get("/api/vendor/register/name/cached2/email/c@example.com/password/pw"), "vendorKey");
			String sid2 = Offerings.register(other, "cached2", "kept");
			get("/api/record/log/sid/" + sid + "/city/paris/plan/gold");
			get("/api/record/log/sid/" + sid2 + "/city/lima/plan/gold");
			Offerings.waitForHits(vpk, "cached", sid, 1);
			Offerings.waitForHits(other, "cached2", sid2, 1);
			assertTrue(get("/api/analyze/export/name/cached/vpk/" + vpk + "/sid/" + sid + "/format/csv/limit/10").contains("paris"));
			String second = get("/api/analyze/export/name/cached2/vpk/" + other + "/sid/" + sid2 + "/format/csv/limit/10");
			assertTrue(second, second.contains("lima") && !second.contains("paris"));
			get("/api/offering/delete/name/cached/vpk/" + vpk + "/sid/" + sid);
			// Deleting the offering must remove its cached entry.
			assertEquals(null, objects.get("sid_" + sid));
		} finally {
			// Restores the flags and drops the cache again, so later tests choose their own cache.
			Config.cache = false;
			Config.env = env;
			dropCache();
			System.clearProperty("mashuphub.was");
		}
	}

	@Test
	public void geocoderAsksTheGeocodingService() throws Exception {
		// The stub is made with port 0 and a file of answers, and its chosen port is read back;
		// the proxy properties route the geocoder's HTTP requests to it.
		GeocodingService service = new GeocodingService(0, "stubs/geocoding/addresses.txt");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + service.getPort());
		try {
			Geocoder g = new Geocoder("198.51.100.7");
			// Latitude and longitude come back as strings.
			assertEquals("48.85", g.getLat());
			assertEquals("2.35", g.getLong());
			String xml = g.getResponse().getBody();
			assertTrue(xml, xml.contains("<Country>France (FR)</Country>") && xml.contains("<City>Paris</City>"));
			// a service that cannot be reached gives empty values
			service.stop();
			// With the stub stopped, a new lookup gives an empty latitude while the response body
			// still carries the ip.
			g = new Geocoder("198.51.100.7");
			assertEquals("", g.getLat());
			assertTrue(g.getResponse().getBody().contains("<Ip>198.51.100.7</Ip>"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void migrationCopiesTheTablesAndRows() throws Exception {
		MmmsServer.installed("modified");
		// Installs the modified structure, whose tables include mmms_offering_data; one vendor is
		// deleted before the copy, so the data has gone through a deletion as well as inserts.
		String gone = tag(get("/api/vendor/register/name/gone/email/g@example.com/password/pw"), "vendorKey");
		String vpk = tag(get("/api/vendor/register/name/mover/email/m@example.com/password/pw"), "vendorKey");
		get("/api/vendor/delete/adminname/admin/adminvpk/" + MmmsServer.adminKey() + "/vpk/" + gone);
		String sid = Offerings.register(vpk, "mover", "moved");
		get("/api/record/log/sid/" + sid + "/city/paris/plan/gold");
		Offerings.waitForHits(vpk, "mover", sid, 1);
		String url = System.getProperty("mmms.db.url");
		String server = url.substring(0, url.lastIndexOf('/') + 1);
		String[] tables = { "mmms_blacklist", "mmms_cdrelements", "mmms_consumerlimits", "mmms_consumers", "mmms_dlog", "mmms_formulas",
				"mmms_grouplimits", "mmms_groups", "mmms_offering_data", "mmms_services", "mmms_venders" };
		try (Connection c = DriverManager.getConnection(server, "mmms", "mmms"); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS mmms_test_new");
			st.execute("CREATE DATABASE mmms_test_new");
			// CREATE TABLE LIKE copies each source definition, so migrateTables fills existing
			// empty tables.
			for (String t : tables) st.execute("CREATE TABLE mmms_test_new." + t + " LIKE mmms_test." + t);
		}
		// Both connections run with sql_mode ANSI_QUOTES, under which double quotes delimit
		// identifiers instead of strings.
		String ansi = "?sessionVariables=sql_mode=ANSI_QUOTES";
		assertTrue(new Migration(new DataSrc("MYSQL", url + ansi, "mmms", "mmms", "mmms_test"),
				new DataSrc("MYSQL", server + "mmms_test_new" + ansi, "mmms", "mmms", "mmms_test_new")).migrateTables());
		try (Connection c = DriverManager.getConnection(server, "mmms", "mmms"); Statement st = c.createStatement()) {
			for (String t : tables) {
				// Row count and id sum together, e.g. "3/12", show that the same ids were copied,
				// not only the same number of rows; COALESCE turns the null sum of an empty table
				// into 0.
				ResultSet old = st.executeQuery("SELECT COUNT(*), COALESCE(SUM(id), 0) FROM mmms_test." + t);
				old.next();
				String was = old.getString(1) + "/" + old.getString(2);
				ResultSet now = st.executeQuery("SELECT COUNT(*), COALESCE(SUM(id), 0) FROM mmms_test_new." + t);
				now.next();
				assertEquals(t, was, now.getString(1) + "/" + now.getString(2));
			}
			// The recorded city value must arrive in the new data table.
			ResultSet moved = st.executeQuery("SELECT datavalue FROM mmms_test_new.mmms_offering_data WHERE datakey = 'city'");
			assertTrue(moved.next());
			assertEquals("paris", moved.getString(1));
		}
	}
}
