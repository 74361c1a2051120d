/*
 * Loads one consumer's usage limit for one service, from the cache first and then from the
 * mmms_consumerlimits table, when the object is built. It checks that limit against usage counted
 * from the service's own table. The limit is held in a ConsumerLimitObj keyed by consumer id and
 * service id. Each setter writes the whole limit back at once by deleting the stored row and
 * inserting a new one, and it refreshes the cache entry. The _exists flag tracks whether a stored
 * row is known, and it steers remove() and publish().
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.ConsumerLimitObj;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_ConsumerLimitImpl implements Limit {
	
	/**
	 * Holds the consumer id, service id, key and value; lookupLimit may swap it for the object
	 * returned by the cache.
	 */
	public ConsumerLimitObj limit;
	
	/**
	 * Set by hasAccess() to the counted total, or to 0 for an unlimited key, so it is only
	 * meaningful after a check.
	 */
	private long _used;

	static final String copyright() { 

		return 
		"\n\nLicensed Materials - Property of Example Corp\n" +
		"Package: com.ibm.mmms\n"+
		"(C) Copyright Example Corp. 2009. All Rights Reserved.\n"+
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private boolean _exists=false;

	private static final Log log = LogFactory.getLog(Std_ConsumerLimitImpl.class);
	/**
	 * Read once when the class loads, so a later change of log level does not turn debug output on
	 * or off here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	public Std_ConsumerLimitImpl(String cid, String sid)
	{
		this.limit = new ConsumerLimitObj();
		this.limit.setConsumerId(cid);
		this.limit.setServiceId(sid);
		// The lookup runs inside the constructor, so exists() and the key and value show stored
		// state from construction time.
		lookupLimit();
	}
	
	public void setUsed(long used)
	{
		this._used = used;
	}
	
	public long used()
	{
		return this._used;
	}
	
	public boolean exists()
	{
		return this._exists;
	}
	
	public void bindConsumerId(String cid)
	{

	}

	public void setKey(String key) 
	{ 
		this.limit.setKey(key);
		// Each setter persists at once, so setting key then value writes an intermediate limit
		// that holds the new key with the old value.
		publish();
	}
	
	public void setValue(String value) 
	{ 
		limit.setValue(value);
		publish();
	}

	public String getKey()
	{ 
		return limit.getKey(); 
	}
	
	public String getValue() 
	{ 
		return this.limit.getValue(); 
	}
	
	public String getServiceId() 
	{ 
		return this.limit.getServiceId(); 
	}

	public String getConsumerId() 
	{ 
		return this.limit.getConsumerId(); 
	}

	public String getId() 
	{ 
		return this.limit.getConsumerId(); 
	}

	/**
	 * For the key "schedule" the value is an expiry in epoch seconds, e.g. value 1000 at current
	 * time 999 grants access and at 1000 denies it.
	 */
	public boolean hasAccess() 
	{
		if("schedule".equals(limit.getKey()))
		{
			//validate schedule
			long current = System.currentTimeMillis()/1000;
			// If the value does not parse, lim stays one second ahead of now, so the schedule
			// check passes.
			long lim = (System.currentTimeMillis()/1000) + 1;
			try
			{
				lim = Long.parseLong(limit.getValue());
			}
			catch(Exception e)
			{
				log.error("Failed to extract long from value limit");
			}
			if(isDebug)log.debug("Current date: " + current + " Expires on: " + limit);
			if(current < lim)
			{
				return true;
			}
		}
		else
		{
			//validate hits or numeric
			long total = 0;
			// If the value does not parse, lim stays 1, so access holds only while the counted
			// total is 0.
			long lim = total + 1;
			try
			{
				lim = Integer.parseInt(this.limit.getValue());
			}
			catch(Exception e)
			{
				log.error("Failed to extract integer from value limit");
			}
			// A value of -1 grants access without counting and leaves _used unchanged.
			if(lim == -1) return true;
			if("unlimited".equals(this.limit.getKey()))
			{
				this._used = 0;
				return true;
			}
			// With key "hits" each row for this consumer counts once, e.g. value "100" allows 99
			// rows and denies at 100.
			if("hits".equals(this.limit.getKey()))
			{
				String query = "SELECT * FROM " + Database.buildServiceTableName(this.limit.getServiceId()) + " WHERE " + "cid = ?";  
				try
				{
					ResultSet rs = Database.query(new SQL(query, new VarcharParamSQL(this.limit.getConsumerId())));
					while(rs.next())
					{
						total++;
					}
				}
				catch(Exception e)
				{
					log.error("error getting hit total ", e);
					return false;
				}
			}
			else
			{
				// Any other key is taken as a column name, and that column is summed over the
				// consumer's rows.
				String query = "SELECT * FROM " + Database.buildServiceTableName(this.limit.getServiceId()) + " WHERE " + "cid = ?";  
				if(isDebug)log.debug(limit.getKey());
				try
				{
					ResultSet rs = Database.query(new SQL(query, new VarcharParamSQL(this.limit.getConsumerId())));
					while(rs.next())
					{
						total += rs.getInt(this.limit.getKey());
					}
				}
				catch(Exception e)
				{
					log.error("error getting a numeric total ", e);
					return false;
				}
			}
			if(isDebug)log.debug("Counted: " + total + " Limit is: " + this.limit.getValue());
			this._used = total;
			if(total < lim) return true;
		}
		return false;
	}
	
	public long getUsed() 
	{
		return this._used;
	}

	public String getType() 
	{
		return this.limit.getKey();
	}

	/**
	 * Rows are counted only for the key "hits", so every other key gives 0, and a query error also
	 * gives 0.
	 */
	public int count() 
	{
		int total = 0;
		if("hits".equals(this.limit.getKey()))
		{
			String query = "SELECT * FROM " + Database.buildServiceTableName(this.limit.getServiceId()) + " WHERE " + "cid = ?";  
			try
			{
				ResultSet rs = Database.query(new SQL(query, new VarcharParamSQL(this.limit.getConsumerId())));
				while(rs.next())
				{
					total++;
				}
			}
			catch(Exception e)
			{
				log.error("Error counting rows ", e);
				return 0;
			}
		}
		return total;
	}

	public boolean remove() 
	{
		// Nothing is deleted unless a stored row is known.
		if(_exists)
		{
			return delete();
		}
		return false;
	}
	
	private boolean delete()
	{
		String q = "DELETE FROM mmms_consumerlimits WHERE csk = ? AND sid = ?";
		try {
			Database.update(new SQL(q,new VarcharParamSQL(this.limit.getConsumerId()),new VarcharParamSQL(this.limit.getServiceId())));
			
			//remove the record from cache
			try {
				// The cache entry goes only after the database delete succeeds, and cache errors
				// are logged only when caching is configured.
				CacheManager.getInstance().getCache().remove(limit);
			}catch(NullCacheException ex){
				if(Config.cache)log.warn("Error removing model in cache: " + limit.getIdentityKey() + " " + ex.getMessage());
			}catch(Exception e){
				if(Config.cache)log.warn("Error removing model from cache: " + limit.getIdentityKey(),e);
			}
		}catch(Exception e){
			log.error("Error deleting consumer limit",e);
			return false;
		}
		// Reached only if the database delete did not throw, so a failed delete keeps _exists
		// true.
		_exists = false;
		return true;
	}
	
	private void publish()
	{
		// a stored limit is replaced, not written twice
		if(_exists)
		{
			delete();
		}
		// An unlimited limit is left unstored once the earlier row is gone.
		if(!this.limit.isLimited())
		{
			//nothing to store
			return;
		}
		try{
			// The rlimit column stores key and value joined by "=", e.g. "hits=100".
			Database.update(new SQL("INSERT INTO mmms_consumerlimits (sid,csk,rlimit) VALUES(?,?,?)", 
					new VarcharParamSQL(this.limit.getServiceId()),
					new VarcharParamSQL(this.limit.getConsumerId()), 
					new VarcharParamSQL( this.limit.getKey() + "=" +limit.getValue()) ));
			this._exists = true;
			
			//create the new record in cache!
			try {
				CacheManager.getInstance().getCache().put(limit);
			}catch(NullCacheException ex){
				if(Config.cache)log.warn("Error adding model in cache: " + limit.getIdentityKey() + " "+ ex.getMessage());
			}catch(Exception e){
				if(Config.cache)log.warn("Error adding model to cache: " + limit.getIdentityKey(),e);
			}
		}catch(Exception e){
			log.error("Error saving consumer limit",e);
		}
	}
	
	private void lookupLimit()
	{
		
		ConsumerLimitObj tmp = null;
		
		try {
			// The cache is probed with the half-filled limit, so the consumer id and service id
			// set in the constructor must already be present.
			tmp = (ConsumerLimitObj) CacheManager.getInstance().getCache().get(limit);
		}catch(NullCacheException ex){
			if(Config.cache)log.warn("Error getting model in cache: " + limit.getIdentityKey() + " " + ex.getMessage());
		}catch(Exception e){
			if(Config.cache)log.warn("Error getting model: " + limit.getIdentityKey(), e);
		}
		
		if(tmp == null){
		
			ResultSet rs = null;
				
			String query = "SELECT * FROM mmms_consumerlimits WHERE csk = ? AND sid = ?";
			try
			{
				rs = Database.query(new SQL(query, new VarcharParamSQL(this.limit.getConsumerId()),new VarcharParamSQL(this.limit.getServiceId())));
				if(rs.next())
				{
					_exists = true;
					// Only the first matching row is read.
					this.limit.setLimit(rs.getString("rlimit"));
					
					try {
						CacheManager.getInstance().getCache().put(limit);
					}catch(NullCacheException ex){
						if(Config.cache)log.warn("Error adding model in cache: " + limit.getIdentityKey() + " " + ex.getMessage());
					}catch(Exception e){
						if(Config.cache)log.warn("Error adding model to cache: " + limit.getIdentityKey(),e);
					}
				}
			}catch(Exception e)
			{
				log.error("Error getting consumer Info from db",e);
			}
			
		}else{
		
			//we did get a hit in cache
			limit = tmp;
			this._exists = true;
			
		}
	}

	public String getLimitType() 
	{
		return "Consumer";
	}
}
