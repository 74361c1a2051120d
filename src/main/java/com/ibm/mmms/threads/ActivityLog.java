/*
 * Background thread that drains ThreadManager._depreciatedlog into mmms_dlog, and sets
 * ThreadManager._isActivityThreadAlive so others can see whether it is running. An empty queue
 * makes it sleep five seconds. A non-empty queue is written entry by entry, committed once and the
 * connection closed. An interrupt during the sleep ends the loop.
 */
package com.ibm.mmms.threads;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.DepreciatedLogObj;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import org.apache.log4j.Logger;

/**
 * Writes the queued calls of depreciated API endpoints to mmms_dlog
 */
public class ActivityLog extends Thread {
	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private final static Logger log = Logger.getLogger(ActivityLog.class);
	
	public ActivityLog() { super("ActivityLog"); }
	
	public void run() {
		ThreadManager._isActivityThreadAlive = true;
		try {
			while(!isInterrupted()) {
				// A queue that has not been created yet counts as empty.
				DepreciatedLogObj dl = ThreadManager._depreciatedlog == null ? null : ThreadManager._depreciatedlog.poll();
				if(dl == null) {
					sleep(5000);
					continue;
				}
				// The first entry was already polled above; a failed insert is logged and skipped,
				// so the rest of the batch is still written.
				do {
					try {
						Database.update(new SQL("INSERT INTO mmms_dlog (timestamp, vpk, api) VALUES (?,?,?)",
								new LongParamSQL(dl.getTimestamp()), new VarcharParamSQL(dl.getVpk()), new VarcharParamSQL(dl.getApi())));
					} catch(Exception e) { log.error("Error writing depreciated API log", e); }
				} while((dl = ThreadManager._depreciatedlog.poll()) != null);
				// One commit per drained batch, then the connection is released before the next
				// poll.
				try { Database.commit(); } catch(Exception e) { log.error("Error commiting depreciated API log", e); }
				Database.closeConnection();
			}
		} catch(InterruptedException e) {
			// shut down
		}
		ThreadManager._isActivityThreadAlive = false;
	}
}
