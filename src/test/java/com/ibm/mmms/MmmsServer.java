package com.ibm.mmms;

import com.ibm.mmms.data.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The webapp (web.xml, ContextListener, RestApiControllerEngine) in an embedded Jetty on a
 * loopback port, run from a copy of src/main/webapp under target/, against the database of
 * the JVM setting mmms.db.url (mmms_test), emptied first, with calls of depreciated endpoints
 * logged and the test environment's JDBC settings pointed at the same database. One server serves every test of the JVM.
 */
public class MmmsServer {
	public static final File WEBAPP = new File("target/test-webapp");
	private static String base;
	public static WebAppContext context;

	public static synchronized String base() throws Exception {
		if (base == null) {
			String url = System.getProperty("mmms.db.url");
			try (Connection c = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1), "mmms", "mmms");
					Statement st = c.createStatement()) {
				String db = url.substring(url.lastIndexOf('/') + 1);
				st.execute("DROP DATABASE IF EXISTS " + db);
				st.execute("CREATE DATABASE " + db);
			}
			copy(Paths.get("src/main/webapp"), WEBAPP.toPath());
			copy(Paths.get("target/classes/log4j.properties"), new File(WEBAPP, "WEB-INF/classes/log4j.properties").toPath());
			Path ini = new File(WEBAPP, "META-INF/config/mmms.config.ini").toPath();
			Files.writeString(ini, Files.readString(ini).replace("mmms.log.depreciatedapi=false", "mmms.log.depreciatedapi=true")
					.replace("mmms.test.db.url=jdbc:mariadb://127.0.0.1:3306/mmms", "mmms.test.db.url=" + url));
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			connector.setPort(0);
			server.addConnector(connector);
			WebAppContext ctx = context = new WebAppContext(WEBAPP.getAbsolutePath(), "/");
			ctx.setParentLoaderPriority(true);
			ctx.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
					new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
			server.setHandler(ctx);
			server.start();
			base = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return base;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t);
				else {
					Files.createDirectories(t.getParent());
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Installs the tables afresh in the given structure, with the admin admin/admin */
	public static void install(String structure) throws Exception {
		base();
		Config.structure = structure;
		Config.installed = false;
		get("/api/install/init");
	}

	/** Installs in the given structure with the admin admin/admin, unless it stands so already */
	public static synchronized void installed(String structure) throws Exception {
		base();
		if (!Config.installed || !structure.equals(Config.structure) || adminKey() == null) install(structure);
	}

	public static void installed() throws Exception {
		installed("traditional");
	}

	/** GET of a path under the server; the body of the reply, whatever its status */
	public static String get(String path) throws Exception {
		return read((HttpURLConnection) new URL(base() + path).openConnection());
	}

	/** POST of form fields name, value, name, value... to a path under the server */
	public static String post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (i > 0) form.append('&');
			form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		return b.toString("UTF-8");
	}

	/** The text of the first element tag of an XML reply, or null */
	public static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** The key of the admin vendor */
	public static String adminKey() throws Exception {
		return tag(get("/api/vendor/auth/name/admin/password/admin"), "vendorKey");
	}
}
