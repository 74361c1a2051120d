package com.ibm.mmms.managers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.objects.DepreciatedLogObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.threads.ActivityLog;
import com.ibm.mmms.threads.Record;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the record and activity log threads and the queues that feed them.
 */
public class ThreadManager implements Manager {
	
	/**
	 * The copyright notice which must appear in the generated class file
	 * 
	 * @return The copyright notice
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}	
	
	/** Singleton instance of this class */
	private static ThreadManager _instance = null;

	public static boolean _isRecordThreadAlive = false;
	public static boolean _isActivityThreadAlive = false;
	public static boolean _threadErrorStatus = false;
	private ActivityLog _activityThread;
	private Record _recordThread;

	private boolean _isRecordThreadRunning = false;
	private boolean _isActivityThreadRunning = false;
	
	public static BlockingQueue<RecordObj> _queue = null;
	public static BlockingQueue<RecordObj> _failedQueue = null;
	public static BlockingQueue<DepreciatedLogObj> _depreciatedlog = null;

	/**
	 * Logger for the application
	 */
	private static final Log log = LogFactory.getLog(ThreadManager.class);

	/**
	 * Whether debug logging is enabled
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	/**
	 * Interrupt then join waits for each thread to end. An interrupted join is ignored and the
	 * flag is reset anyway; a new thread takes the place of each, to be started later. The
	 * activity thread exists only when Config.dlog is set.
	 */
	public synchronized void killThreads() {
		if (_isRecordThreadRunning) {
			_recordThread.interrupt();
		    try {
				_recordThread.join();
			} catch (InterruptedException e) {
			}
		    _isRecordThreadRunning = false;
		    _recordThread = new Record();
		}
		
		if (Config.dlog) {
			if (_isActivityThreadRunning) {
				_activityThread.interrupt();
				try {
					_activityThread.join();
				} catch (InterruptedException e) {
				}
				_isActivityThreadRunning = false;
				_activityThread = new ActivityLog();
			}
		}
	}
	
	public synchronized boolean isThreadsRunning() {
		if (Config.dlog) {
			return (_isRecordThreadRunning || _isActivityThreadRunning);
		} else {
			return _isRecordThreadRunning;
		}
	}

	public synchronized void pushRecord(RecordObj query) {
		if (isDebug)
			log.debug("pushing: " + query);

		// The record thread starts on the first push, and the flag keeps start from being called
		// twice on the same thread.
		if (!_isRecordThreadRunning) {
			_recordThread.start();
			_isRecordThreadRunning = true;
		}
		if (_queue == null)
			_queue = new ArrayBlockingQueue<RecordObj>(50000);
		try {
			// Waits up to 5 seconds for space in the 50000-slot queue. On timeout the record goes
			// to the 5000-slot failed queue, whose add throws once full; that is only logged.
			if (!_queue.offer(query, 5, TimeUnit.SECONDS))
				_failedQueue.add(query);
		}catch (Exception e) {
			log.warn("Record Queue full.  Queue size: " + _queue.size());
		}
	}

	public synchronized void pushLog(DepreciatedLogObj dl) {
		if (Config.dlog) {
			if (isDebug)
				log.debug("pushing depreciated log");
	
			if (!_isActivityThreadRunning) {
				_activityThread.start();
				_isActivityThreadRunning = true;
			}			
			if (_depreciatedlog == null)
				_depreciatedlog = new ArrayBlockingQueue<DepreciatedLogObj>(5000);
	    	try{
	    		// add throws when all 5000 slots are full, and the entry is then dropped after the
	    		// warning.
	    		_depreciatedlog.add(dl);
	    	}catch (Exception e) {
				log.warn("Log queue full, attempting to expand");
			}
		}else{
			if (isDebug)
				log.debug("Logging of deprecated API calls is not enabled.");
		}
	}

	public synchronized String flushQueue() {
		String s = "";
		
		RecordObj r;
		// poll, not take: the record thread may take the last record meanwhile
		while (_queue != null && (r = _queue.poll()) != null) {
			s += r.toString() + "\n";
		}
		// Every record taken is returned above. The queue is then replaced by a new one of 50000.
		_queue = new ArrayBlockingQueue<RecordObj>(50000);
		
		return s;
	}
	
	public synchronized String flushFailedQueue() {
		String s = "";
		
		// Works the same as flushQueue, with the failed queue rebuilt at 5000 slots.
		RecordObj r;
		while (_failedQueue != null && (r = _failedQueue.poll()) != null) {
			s += r.toString() + "\n";
		}
		_failedQueue = new ArrayBlockingQueue<RecordObj>(5000);
		
		return s;
	}

	public static synchronized void shutdown() {
		if (_instance != null)
			_instance.destroy();
	}

	private synchronized void destroy() {
		if (isDebug)
			log.debug("MMMS Thread Manager Issuing Shutdown Command to Threads");
		// Unlike killThreads, the running flags are not checked here. join on a thread that never
		// started returns at once.
		_recordThread.interrupt();

		try {
			_recordThread.join();
		} catch (InterruptedException e) {
		}

		if (Config.dlog) {
			_activityThread.interrupt();
			try {
				_activityThread.join();
			} catch (InterruptedException e) {
			}
		}
		
		if (isDebug)
			log.debug("MMMS Thread Manager Shutdown");
	}

	/**
	 * Sets the record thread going, unless it runs already
	 */
	public synchronized void startup() {
		if (!_isRecordThreadRunning) {
			_recordThread.start();
			_isRecordThreadRunning = true;
		}
	}
	
	/**
	 * Creates a new ThreadManager and populates its queues and threads
	 */
	private ThreadManager() {
		
		if (isDebug)
			log.debug("MMMS Thread Manager start");

		_queue = new ArrayBlockingQueue<RecordObj>(50000);
		_failedQueue = new ArrayBlockingQueue<RecordObj>(5000);
		_recordThread = new Record();
		
		// The activity thread and log queue are created only here, so every use of them is guarded
		// by Config.dlog.
		if (Config.dlog) {
			_depreciatedlog = new ArrayBlockingQueue<DepreciatedLogObj>(5000);		
			_activityThread = new ActivityLog();	
		}
	}

	/**
	 * Returns a singleton instance of ThreadManager
	 * 
	 * @return the singleton ThreadManager instance
	 */
	public synchronized static ThreadManager getInstance() {
		if (_instance == null)
			_instance = new ThreadManager();

		return _instance;
	}

	private static Object callBack;
	private static boolean threadWon = false;
	
	/**
	 * Handshake with sendNotifications: if completion came first, the pending flag is consumed and
	 * false is returned, telling the caller not to wait. Only one callback is held, and a later
	 * call replaces it.
	 */
	public synchronized boolean addNotify(Object clazz) {
		if (threadWon) {
			threadWon = false;
			return false;
		}

		log
				.debug("Adding callback for thread notifications.  Clazz: "
						+ clazz);
		callBack = clazz;
		return true;
	}

	public synchronized void sendNotifications() {
		// notify wait thread we are finished
		if (callBack != null) {
			log
					.debug("Sending thread nofication of completion to clazz: "
							+ callBack);
			// notify needs the monitor of callBack, so the waiting thread must wait on the same
			// object it registered.
			synchronized (callBack) { // synchronize on callBack
				callBack.notify(); // wake the thread waiting on callBack
			}
			callBack = null; // remove callback
			threadWon = false; // reset call 
		}
		else
			threadWon = true; // called first
	}

	/**
	 * Discards a completion that no caller has consumed.
	 */
	public synchronized void resetRaceCheck() {
		threadWon = false;
	}
}
