package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.GroupLimitObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.Param;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.sql.ResultSet;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_GroupLimitImpl implements Limit{
	
	private GroupLimitObj limit;
	
	private long _used;
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	//Keeping track of existence
	private boolean _exists = false;
	
	private static final Log log = LogFactory.getLog(Std_GroupLimitImpl.class);
	
	private static boolean isDebug = log.isDebugEnabled();
	
	public Std_GroupLimitImpl(int gid, String sid){
		limit = new GroupLimitObj();
		limit.setGroupId(gid);
		limit.setServiceId(sid);
		lookupLimit();
	}
	
	public void setUsed( long used){
		_used = used;
	}
	
	public long used(){
		return _used;
	}
	
	public boolean exists() {
		return _exists;
	}
	
	public void setKey(String key){
		limit.setKey(key);
		publish();	
	}
	
	public void setValue(String value){
		limit.setValue(value);
		publish();
	}
	
	public void bindConsumerId(String cid){
		limit.setConsumerId(cid);
	}
	
	public String getKey(){
		return limit.getKey();
	}
	
	public String getValue(){
		return limit.getValue();
	}
	
	public String getServiceId(){
		return limit.getServiceId();
	}
	
	public String getConsumerId(){
		return limit.getConsumerId();
	}
	
	public String getId(){
		return limit.getGroupId() + "";
	}
	
	public String getType(){
		return limit.getKey();	
	}
	
	/**
	 * Checks whether the group is still under its limit, aggregating the usage
	 * of all consumers in the group.
	 */
	public boolean hasAccess() {
		// a group without a limit on this service has no access to it
		if(!_exists) return false;
		/*
		 * If unlimited, don't bothr checking anything
		 */
		if("unlimited".equals( limit.getKey() )) {
			_used = 0;
			return true;
		}
		
		//Check for a scheduled group
		if("schedule".equals(limit.getKey())){
			long current = System.currentTimeMillis() / 1000L;
			long lim = (System.currentTimeMillis() / 1000L) + 1L;
			try{
			lim = Long.parseLong(limit.getValue());
			}catch(Exception e){
				log.error("Failed to extract long from value limit");
			}
			if(isDebug) { log.debug("Current date: " + current + " Expires on: " + limit); }
			if ( current < lim){
				return true;
			}
			// the schedule has expired
			return false;
		}
		
		/*
		 * Did not have a unlimited limit, so try and process a number limit.
		 */
		long total = 0;
		long lim = total + 1;
		// default used if the value cannot be parsed
		try {
			// For hits and other possible numbers in the db
			lim = Integer.parseInt(limit.getValue());
		}
		catch(Exception e) {
			log.error("Failed to extract integer from value limit");
		}
		// the limit is unlimited
		if( lim == -1 ) return true;
		
		String q = "SELECT * FROM mmms_consumers WHERE groupId = ?";
		String where = "";
				
		LinkedList<Param> params = new LinkedList<Param>();
		
		try {
			ResultSet rs = Database.query( new SQL(q, new IntParamSQL(limit.getGroupId()) ));
			while(rs.next()) {
				where = where + "cid = ? OR ";
				params.addLast( new VarcharParamSQL(rs.getString("cid")));
			}
			if( where.length() > 4 )
				where = where.substring(0, where.length() - 4 );
		} catch (Exception e) {
			log.error("Problem getting list of consumers in the group", e);
			_used = -1;
			return false;
		}
		
		// group is empty, no consumers
		if("".equals(where)) {
			if(isDebug) { log.debug("No consumers in group to count"); }
			_used = 0;
			return true;
		}
		
		if("hits".equals( limit.getKey() )) {
			q = "SELECT * FROM " + Database.buildServiceTableName( limit.getServiceId() ) + " WHERE " + where;
			try {
				//gather up hits from each of the consumers in the group
				ResultSet rs = Database.query(new SQL(q,params.toArray(new Param[0])));
				while( rs.next() ) {
					total += 1;
				}
			} catch (Exception e) {
				log.error("Problem getting hits for consumers in group", e);
				_used = -1;
				return false;
			}
		}
		// the limit is a numeric one, sum members on the group
		else {
			q = "SELECT * FROM " + Database.buildServiceTableName( limit.getServiceId() ) + " WHERE " + where;
			try {
				ResultSet rs = Database.query(new SQL(q,params.toArray(new Param[0])) );
				while( rs.next() ) {
					total += rs.getLong( limit.getKey() );
				}
			} catch (Exception e) {
				log.error("Problem getting numeric value consumers in group", e);
				_used = -1;
				return false;
			}
		}
		
		if(isDebug) { log.debug("Counted: " + total + " Limit is: " + limit.getValue() ); }
		
		_used = total;
		if( total < lim ) return true; // limit not reached, ok to go on
		else return false;
	}
	
	/**
	 * Returns the usage counted by the last access check.
	 * @return <code>long</code>
	 */
	public long getUsed() {
		return _used;
	}
	
	public int count() {	
		int total = 0;
		
		//Only hits limits are counted
		if("hits".equals( limit.getKey() )) {
			String query = "SELECT * FROM " + Database.buildServiceTableName(limit.getServiceId()) + " WHERE " + "cid = ?";
			try {
				ResultSet rs = Database.query(new SQL(query,new VarcharParamSQL(limit.getConsumerId())));
				
				while( rs.next() ) {
					total++;
				}
			} catch (Exception e) {
				log.error("Error counting rows", e);
				return total;
			}
		}
		
		return total;
	}
	
	public boolean remove() {
		if(_exists){
			return delete();
		}
		return false;
	}

	private boolean delete() {
		String q = "DELETE FROM mmms_grouplimits WHERE gid = ? AND sid = ?";
		
		try {
			Database.update(new SQL(q, new IntParamSQL(limit.getGroupId()), new VarcharParamSQL(limit.getServiceId())));
		} catch (Exception e) {
			log.error("Error deleting group limit", e);
			return false;
		}
		
		try {
			CacheManager.getInstance().getCache().remove(limit);
		} catch(NullCacheException ex) {
			if(Config.cache) {
				log.warn("Error removing model in cache: " +limit.getIdentityKey() + " " + ex.getMessage());
			}
		} catch(Exception ex) {
			if(Config.cache) {
				log.warn("Error removing model: " +limit.getIdentityKey(), ex);
			}
		}
		
		return true;
	}
	
	private void publish() {
		// a stored limit is replaced, not written twice
		if(_exists){
			delete();
		}
		if(limit.isLimited()){
			try {
				//Set and create a limit in db 
				Database.update(new SQL("INSERT INTO mmms_grouplimits VALUES(default, ?, ?, ?)", 
						new VarcharParamSQL(limit.getServiceId()), new IntParamSQL(limit.getGroupId()), 
						new VarcharParamSQL(limit.getKey()+"="+limit.getValue())));
			} catch (Exception e) {
				log.error("Error saving group limit", e);			
				return;
			}
			_exists = true; //limit physically exists in db now
			
			try {
				CacheManager.getInstance().getCache().put(limit);
			} catch(NullCacheException ex) {
				if(Config.cache) {
					log.warn("Error putting model in cache: " +limit.getIdentityKey() + " " + ex.getMessage());
				}
			} catch(Exception e) {
				if(Config.cache) {
					log.warn("Error putting model: " +limit.getIdentityKey(), e);
				}
			}
		}
	}
	
	private void lookupLimit() {
		GroupLimitObj tmp = null;
		
		try {
			tmp = (GroupLimitObj) CacheManager.getInstance().getCache().get(limit);
		} catch(NullCacheException ex) {
			if(Config.cache) {
				log.warn("Error getting model in cache: " +limit.getIdentityKey() + " " + ex.getMessage());
			}
		} catch(Exception e) {
			if(Config.cache) {
				log.warn("Error getting model: " +limit.getIdentityKey(), e);
			}
		}

		/*
		 * If could not get it from the cache, we need to look in the DB
		 */
		if( tmp == null ) {
			ResultSet rs = null;
			String query = "SELECT * FROM mmms_grouplimits WHERE gid = ? AND sid = ?";
			
			try {
				rs = Database.query(new SQL(query, new VarcharParamSQL(""+limit.getGroupId()),
											   new VarcharParamSQL(limit.getServiceId())), true);
				
				if( rs.next() ) {
					//extracting the group limit from its stored limit string
					_exists = true;
					limit.setLimit(rs.getString("rlimit"));
					
					try {
						CacheManager.getInstance().getCache().put(limit);
					} catch(NullCacheException ex) {
						if(Config.cache) {
							log.warn("Error adding model in cache: " +limit.getIdentityKey() + " " + ex.getMessage());
						}
					} catch(Exception e) {
						if(Config.cache) {
							log.warn("Error adding model to cache: " +limit.getIdentityKey(), e);
						}
					}
				}
				
			} catch (Exception e) {
				log.error("Error getting limit Info from db ", e);
				return;
			}
		}
		/*
		 * Already got the limit in from the cache
		 * Replace the limit in this copy with the one we just got.
		 */
		else {
			limit = tmp;
			_exists = true;
		}
	}
	
	public String getLimitType() { return "Group"; }
}
