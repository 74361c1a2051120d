package com.ibm.mmms.data;

import com.ibm.mmms.plugins.loaders.maps.SQLConnectionMap;
import com.ibm.mmms.utils.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a JDBC connection of its own, without a container's DataSource: from a loader's connection
 * map, or from the mmms.test.db.* keys of the config file under a webapp path
 */
public class TempConnectionDriver {
	private String driver;
	private String url;
	private String user;
	private String password;

	public TempConnectionDriver(SQLConnectionMap map) {
		driver = map.getDriver();
		url = map.getUrl();
		user = map.getUser();
		password = map.getPassword();
	}

	public TempConnectionDriver(String basePath) throws Exception {
		PropertiesConfigurator pc = new PropertiesConfigurator();
		pc.readProperties(new FileInputStream(basePath + File.separator + "META-INF" + File.separator + "config" + File.separator + "mmms.config.ini"));
		driver = pc.getProperty("mmms.test.db.driver");
		url = pc.getProperty("mmms.test.db.url");
		user = pc.getProperty("mmms.test.db.user");
		password = pc.getProperty("mmms.test.db.password");
	}

	public Connection getConnection() throws SQLException {
		try {
			if (driver != null && !driver.equals("")) Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + driver, e);
		}
		return DriverManager.getConnection(url, user, password);
	}
}
