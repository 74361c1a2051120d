/*
 * Background thread that drains ThreadManager's record queue into the database, one transaction
 * per run of queued records. It sends notifications after each batch. A record that cannot be
 * written, or whose batch fails to commit, goes to the shared failed queue. That queue is written
 * to a backup file as SQL INSERT statements every 1000 write failures and once more when the
 * thread is interrupted. The shared alive and error flags in ThreadManager report the thread's
 * state to other code.
 */
package com.ibm.mmms.threads;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.utils.Helper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Record extends Thread {
	
	static final String copyright(){
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mmms\n" + "(C) Copyright Example Vendor Ltd. 2009. All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.\n\n";		
	}
	
	private final static Logger log = Logger.getLogger(Record.class);
	/**
	 * Read once when the class loads, so later log level changes do not affect the debug messages.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/*
	 * Constructors
	 */
	
	public Record() { super("Record"); }
	
	/*
	 * Actual thread entry point
	 */
	
	public void run() {
	    if(isDebug) log.debug("MMMS Record Thread Running");
	    
	    ThreadManager._isRecordThreadAlive = true;
	    ThreadManager._threadErrorStatus = false;
	    
	    RecordObj query;
	    // Counts write failures since the last flush to file.
	    int failed = 0;
	    
	    // an interrupt stops the thread, also one that comes while it waits on the queue
	    while(!isInterrupted()) {
	    	// The queue is created elsewhere. Until it exists, the thread checks again every 5
	    	// seconds.
	    	if(ThreadManager._queue == null) {
	    		try { sleep(5000); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; }
	    		continue;
	    	}
	    	
	    	if(ThreadManager._queue == null || ThreadManager._queue.peek() != null) {
	    		ThreadManager.getInstance().resetRaceCheck();
	    		
	    		// Autocommit is turned off so that every record taken before the queue runs empty
	    		// goes into one transaction, which the commit below finishes.
	    		Database.setAutoCommit(false);
	    		// the records written in this transaction
	    		ArrayList<RecordObj> batch = new ArrayList<RecordObj>();
		    	
		    	do {
		    		// take blocks, but peek has just seen an item, so it normally returns at once.
		    		// On interrupt the flag is set again so the loop condition ends the batch.
		    		try { query = ThreadManager._queue.take();
		    		
			    		if(!writeToDB(query)) {
			    			log.fatal("Database appears to be unreachable or some bad input.");
			    			// The flush runs before the current record is added. After 1000
			    			// failures, the 1001st triggers the flush, is then queued, and the
			    			// count becomes 1.
			    			if(failed == 1000) {
			    				flushFailedToFile();
			    				failed = 0;
			    			}
			    			
			    			log.fatal("Logged failed query away for later");
			    			// If add throws (for example, a full bounded queue), the record is
			    			// only logged and dropped.
			    			try { ThreadManager._failedQueue.add(query); }
			    			catch(Exception e) { log.warn("Failed queue full"); }
			    			
			    			failed++;
			    		} else batch.add(query);
		    		} catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		    		catch(Exception e) { log.error("Error taking from record queue"); }
		    	} while(ThreadManager._queue != null && ThreadManager._queue.peek() != null && !isInterrupted());
	        	
		    	// If the commit fails, every record in the batch is resent to the failed queue.
		    	// Records that failed to write are already there.
		    	try { Database.commit(); } catch(Exception e) {
		    		log.error("Error commiting records, they go to the failed queue", e);
		    		for(RecordObj r : batch) {
		    			try { ThreadManager._failedQueue.add(r); }
		    			catch(Exception ex) { log.warn("Failed queue full"); }
		    		}
		    	}
	        	// The connection is closed after each batch.
	        	Database.closeConnection();
	        	
				ThreadManager tm = ThreadManager.getInstance();
	        	
	        	synchronized(tm) { tm.sendNotifications(); }
	    	} else { try { sleep(5000); } catch(InterruptedException e) { Thread.currentThread().interrupt(); break; } }
	    }
	    
	    try { if(isDebug) log.debug("MMMS Record Thread Shutting Down"); } catch(Exception e) { }
	    
	    // Also runs on the way out after an interrupt, so queued failures reach the backup file.
	    flushFailedToFile(); // we just want to make sure we flush this queue before shutdown
	    ThreadManager._isRecordThreadAlive = false;
	}
	
	// flushes the data queue to the filesystem against total db failure
	private void flushFailedToFile() {
		try {
			if(isDebug) log.debug("Flushing any failed queries to filesystem output");
			
			RecordObj query;
			// The size is read once, so records added during the flush wait for the next one.
			int size = ThreadManager._failedQueue.size();
			for(int i =0; i < size; i++) {
				query = null;
				try {
					query = ThreadManager._failedQueue.poll();
					writeToFile(query);
				} catch(Exception e) {
					log.error("Failed to write to filesystem: " + (query != null ? query.toString() : ""), e);
				}
			}
		} catch(Exception e) { }
	}
	
	// writes query object to filesystem instead of db for db failure recovery
	private void writeToFile(RecordObj query) throws Exception {
		FileWriter fstream = null;
		try {
			// Opened in append mode, so each record adds lines to the same backup file.
			fstream = new FileWriter(Config.getFileBackupPath(), true);
			BufferedWriter out = new BufferedWriter(fstream);
			
			if("modified".equals(Config.structure)) {
				// A row per metric, as the record thread stores a record in this structure: the
				// first row takes the offering's next record id, the others the same id.
				String sid = Helper.buildRecordColumn(query.getServiceId(), "string");
				// One INSERT is written per metric, copying ip and timestamp into every row;
				// either one defaults to NULL if absent. For data ip, timestamp, a, b, the row for
				// a gets COALESCE(MAX(recordId), 0) + 1, the next id for that sid. The row for b
				// gets MAX(recordId), which equals that id once the first row has been replayed.
				// The aggregate SELECT returns one row even when the offering has no data yet, so
				// a first record gets id 1.
				String ip = "NULL", timestamp = "NULL", id = "COALESCE(MAX(recordId), 0) + 1";
				for(CDRElementObj el : query.getData()) {
					if(el.getName().equals("ip") && el.getValue() != null) ip = Helper.buildRecordColumn(el.getValue(), "string");
					// The timestamp is written as given, without buildRecordColumn.
					if(el.getName().equals("timestamp") && el.getValue() != null) timestamp = el.getValue();
				}
				for(CDRElementObj el : query.getData()) {
					if(el.getName().equals("ip") || el.getName().equals("timestamp")) continue;
					out.write("INSERT INTO mmms_offering_data (sid, recordId, cid, ip, timestamp, datakey, datavalue) SELECT " + sid + ", " + id + ", "
							+ Helper.buildRecordColumn(query.getCid(), "string") + ", " + ip + ", " + timestamp + ", " + Helper.buildRecordColumn(el.getName(), "string") + ", "
							+ (el.getValue() == null ? "NULL" : Helper.buildRecordColumn(el.getValue(), "string")) + " FROM mmms_offering_data WHERE sid = " + sid);
					out.newLine();
					id = "MAX(recordId)";
				}
				out.close();
				fstream.close();
				return;
			}
			
			String updateQuery = "";
			// In the other structure, one INSERT per record goes into the offering's own table.
			// recordId is set to default so the database assigns it.
			String q = "INSERT INTO " + Database.buildServiceTableName(query.getServiceId()) + " (cid, recordId, ";
			
			for(int i=0; i < query.getData().length; i++) {
				CDRElementObj el = query.getData()[i];
				q += el.getName() + ", ";
			}
			
			// Removes the trailing ", ". For example, elements a and b give "(cid, recordId, a,
			// b".
			q = q.substring(0, q.length()-2);
			q += ") VALUES('" + query.getCid() + "', default, ";
			
			for(int i=0; i < query.getData().length; i++) {
				updateQuery += Helper.buildRecordColumn(query.getData()[i].getValue(), query.getData()[i].getType()) + ", ";
			}
			
			// Guards the trim when the record has no data elements.
			if(updateQuery.length() > 2)
				updateQuery = updateQuery.substring(0, updateQuery.length()-2);
			
			q += updateQuery + ")";
			
			out.write(q);
			out.newLine();
			
			out.close();
			fstream.close();
		} catch(Exception e) { 
			log.error("Problem saving failed query to file, some big problems.", e);
			ThreadManager._threadErrorStatus = true;
			ThreadManager._isRecordThreadAlive = false; 
			throw new Exception("Lots of problems");
		} finally {
			try {
				if(fstream != null) fstream.close();
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * "traditional" uses the standalone path and any other value uses the modified one. Any
	 * exception is logged and reported as false, which run counts as a failure.
	 */
	private boolean writeToDB(RecordObj query) {
		try {
			if(Config.structure.equals("traditional"))
				Database.prepareRecordStandalone(query);
			else
				Database.prepareRecordModified(query);
			
			return true;
		} catch(Exception e) {
			log.error("DB save error", e);
			return false;
		}
	}
}
