package com.ibm.mmms.framework;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.managers.ThreadManager;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * Container class to prepare an application context when MMMS is loaded into a servlet container. The methods in this class are called upon loading the war in a servlet container and upon removing the war from the servlet container 
 *
 */
public class ContextListener implements ServletContextListener {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
	private static Log log = LogFactory.getLog(ContextListener.class);

	/**
	 * Stops the threads, the cache and the database connection
	 */
	@Override
	public void contextDestroyed(ServletContextEvent evt) {
		ThreadManager.shutdown();
		CacheManager.shutdown();
		Database.shutdown();
	}

	/**
	 * Initializes the configuration and configures Log4j to log to the console in debug mode or to the configured log file otherwise
	 * @param evt Application context event
	 */
	@Override
	public void contextInitialized(ServletContextEvent evt) {
		ServletContext context = evt.getServletContext();
		Config.init(context.getRealPath("/"));
		
		//Configure log4j
		Properties props = new Properties();
		try {			
			try (InputStream in = context.getResourceAsStream("/WEB-INF/classes/log4j.properties")) {
				props.load(in);
			}			
			if (Config.debug) {
				props.setProperty("log4j.logger.com.ibm.mmms", "DEBUG,CONSOLE");
			}
			else {
				props.setProperty("log4j.logger.com.ibm.mmms", "INFO,FILE");
				props.setProperty("log4j.appender.FILE.file", Config.getLogPath());	
			}
						
			PropertyConfigurator.configure(props);
			
			//Reset the log variable now that log4j has been configured
			log = LogFactory.getLog(this.getClass());
		} catch (Exception ex) {
			log.error("Problem setting log file dir in context", ex);
		}
		Database.onLoad();
		log.info("MMMS Context Loaded :: Log file @ " + Config.getLogPath());	
	}

}
