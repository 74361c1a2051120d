/*
 * Wraps one consumer record, keyed by consumer id and vendor key, and keeps the mmms_consumers and
 * mmms_consumerlimits tables and a shared cache in step with it. The constructor picks one of
 * three paths by which of its arguments are null, and each path runs lookupConsumer, which tries
 * the cache before the database and sets _exists. Only the first path goes on to publish, which
 * inserts the row when nothing was found. Setters change the held object and then call publish,
 * which validates (including a database check of the vendor key) before it writes an UPDATE or an
 * INSERT. Cache errors are logged as warnings only when Config.cache is set, and they never change
 * a method's result.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.DatabaseException;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.ConsumerLimitObj;
import com.ibm.mmms.models.objects.ConsumerObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.utils.MD5;

import java.sql.ResultSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_ConsumerImpl implements Consumer {
	/**
	 * Replaced by the cached instance when lookupConsumer gets a cache hit, so every getter reads
	 * from whatever object the cache held.
	 */
	private ConsumerObj c;

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n" +
		"(C) Copyright Example Holdings 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
	}
	
	/**
	 * Remembers only a successful vendor-key check, so checkVPK queries the database until the
	 * first success; setVendorKey clears it.
	 */
	private boolean _validVPK = false;
	/**
	 * Set true only by lookupConsumer or by a successful insert in publish; delete does not reset
	 * it.
	 */
	private boolean _exists;
	/**
	 * True only when publish inserted the row during this object's life.
	 */
	private boolean _new = false;
	
	private ModelFactory modelFactory = new ModelFactory();

	private static final Log log = LogFactory.getLog(Std_ConsumerImpl.class);
	
	/**
	 * Read once at class load, so log-level changes made later are not seen here.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	public Std_ConsumerImpl(String name, String email, String vpk, int groupid, String cid, String sid) {
		// Constructor can be used to do multiple things:
		// 1) Look up or create a consumer if name, email and vpk are provided
		// 2) Look up an existing consumer by cid and the vendor of the given
		// service if name, email and vpk are null
		// 3) Look up an existing consumer by cid and vpk if name, email and
		// sid are null
		c = new ConsumerObj();
		// Bound before lookup so that a cache hit can copy this service id onto the cached object.
		if (sid != null) {
			c.bindServiceId(sid);
		}
		if (groupid > 0) {
			c.setGroupId(groupid);
		}
		if ((name != null) && (email != null) && (vpk != null)) {
			c.setName(name);
			if (cid != null) {
				c.setConsumerId(cid);
			}
			else {
				// With no cid, the id comes from the name, so the same name under the same vendor
				// key resolves to the same row.
				c.setConsumerId(MD5.hash(name));
			}
			c.setEmail(email);
			c.setVendorKey(vpk);
			c.setGroupId(groupid);
			// When a row is found, its stored name, email and group replace the values passed in
			// (or the cached object replaces c), and no write follows.
			lookupConsumer();
			if (!_exists) {
				publish();
			}
		}
		else if ((name == null) && (email == null) && (vpk==null) && (cid != null) && (sid != null)) {
			// Look up the consumer using the vendor key of the given service
			c.setConsumerId(cid);
			Service s = modelFactory.getServiceModel(sid);
			c.setVendorKey(s.getVendorId());
			lookupConsumer();
		}
		else if ((name == null) && (email == null) && (sid == null) && (cid != null) && (vpk != null)) {
			// Look up the consumer by id and vendor key
			c.setConsumerId(cid);
			c.setVendorKey(vpk);
			lookupConsumer();
		}
	}
	public boolean isNew() {
		return _new;
	}
	public boolean exists() {
		return _exists;
	}
	/**
	 * After the key changes, the UPDATE in publish matches its WHERE clause on the new key, and
	 * validate checks the new key against the database again.
	 */
	public boolean setVendorKey(String vpk) {
		c.setVendorKey(vpk);
		// a new key is checked anew
		_validVPK = false;
		return publish();
	}
	public boolean setEmail(String email) {
		c.setEmail(email);
		return publish();
	}
	public boolean setGroupId(int groupid) {
		c.setGroupId(groupid);
		return publish();
	}
	public String getConsumerId() {
		return c.getConsumerId();
	}
	public String getEmail() {
		return c.getEmail();
	}
	public String getName() {
		return c.getName();
	}
	public int getGroupId() {
		return c.getGroupId();
	}
	/**
	 * Cheap field checks run first, so the database lookup in checkVPK happens only when all four
	 * fields pass.
	 */
	public boolean validate() {
		if (!Helper.validate(c.getConsumerId())) {
			return false;
		}
		if (!Helper.validate(c.getEmail())) {
			return false;
		}
		if (!Helper.validate(c.getName())) {
			return false;
		}
		if (!Helper.validate(c.getVendorKey())) {
			return false;
		}
		return (checkVPK());
	}
	public boolean vendorAccess(Vendor v) {
		return (v.getKey()).equals(c.getVendorKey());
	}
	/**
	 * Returns null rather than an empty Limit when no limit row exists for this consumer and
	 * service.
	 */
	public Limit authenticateToService(String sid) {
		// Returns the consumer's limit for the given service.
		// If limit for the service does not exist, return null.
		
		Limit l = lookupLimitForService(sid);
		if (!l.exists()) {
			return null;
		}
		return l;
	}
	/**
	 * Returns null when the consumer was not found or the query fails. The consumer's own limits
	 * come first, then the group's limits when groupId is not -1, the value removeGroupAccess
	 * writes for no group.
	 */
	public Vector<Limit> getLimits() {
		// will return all the limits of this consumer
		if (_exists) {
			Vector<Limit> limits = new Vector<Limit>();
			String query = "SELECT sid FROM mmms_consumerlimits WHERE csk = ?";
			try {
				ResultSet rs = Database.query(new SQL(query,new VarcharParamSQL(c.getConsumerId())),true);
				while (rs.next()) {
					String sid = rs.getString("sid");
					limits.add(modelFactory.getConsumerLimitModel(c.getConsumerId(), sid));
				}
			} catch (Exception e) {
				log.error("Error retrieving services for consumer ", e);
				return null;
			}
			if (c.getGroupId() != -1) {
				Group g = modelFactory.getGroupModel(c.getGroupId());
				// If consumer belongs to group, group limits are appended
				Vector<Limit> glimits = g.getLimits();
				for (int i = 0; glimits != null && i < glimits.size(); i++) {
					limits.add(glimits.get(i));
				}
			}
			return limits;
		}
		return null;
	}
	/**
	 * An existing limit is removed and a fresh model fetched before the key and value are set.
	 * "unlimited" stores an empty value. The result reports whether the limit exists after setKey
	 * and setValue.
	 */
	public boolean addLimit(String sid,	String limitType, String limitValue) {
		Limit l = modelFactory.getConsumerLimitModel(c.getConsumerId(), sid);
		if (l.exists()) {
			l.remove();
			l = modelFactory.getConsumerLimitModel(c.getConsumerId(), sid);
		}
		if (limitType.equals("unlimited")) {
			limitValue = "";
		}
		l.setKey(limitType);
		l.setValue(limitValue);
		return l.exists();
	}
	public boolean remove() {
		return delete();
	}
	/**
	 * Works only when a service id was bound at construction. Returns true once the DELETE runs,
	 * even if it matched no row.
	 */
	public boolean removeServiceAccess() {
		if (_exists && ((c.getServiceId() != null) && !"".equals(c.getServiceId()))) {
			String query = "DELETE FROM mmms_consumerlimits WHERE csk = ? AND sid = ?";
			try {
				Database.update(new SQL(query,new VarcharParamSQL(c.getConsumerId()),new VarcharParamSQL(c.getServiceId())));
				ConsumerLimitObj tmpcl = new ConsumerLimitObj();
				tmpcl.setConsumerId(c.getConsumerId());
				tmpcl.setServiceId(c.getServiceId());
				try {
					// A new ConsumerLimitObj carrying the same ids is passed to the cache, so the
					// entry it matches is removed without first fetching it.
					CacheManager.getInstance().getCache().remove(tmpcl);
				}
				catch (NullCacheException ex) {
					if (Config.cache) { log.warn("Error removing model in cache: " + tmpcl.getIdentityKey() + " " + ex.getMessage()); }
				}
				catch ( Exception e ) { 
					if (Config.cache) { log.warn("Error removing model from cache: " + tmpcl.getIdentityKey(), e); } 
				}
				return true;
			} catch (Exception e) {
				log.error("Error removing a consumer's access to service", e);
				return false;
			}
		}
		return false;
	}
	public boolean removeGroupAccess() {
		if (_exists && ((c.getServiceId() != null) || !"".equals(c.getServiceId()))) {
			String query = "UPDATE mmms_consumers SET groupId = ? WHERE cid = ? AND vpk = ?";
			try {
				// The database is changed first; the in-memory group and the cache are updated
				// only after that succeeds.
				Database.update(new SQL(query,new IntParamSQL(-1),new VarcharParamSQL(c.getConsumerId()),new VarcharParamSQL(c.getVendorKey())));
				c.setGroupId(-1);
				try {
					CacheManager.getInstance().getCache().put(c);
				}
				catch (NullCacheException ex) {
					if (Config.cache) { log.warn("Error adding model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
				}
				catch ( Exception e ) { 
					if (Config.cache) { log.warn("Error adding model to cache: " + c.getIdentityKey(), e); } 
				}
				return true;
			} catch (Exception e) {
				log.error("Error removing consumer from group", e);
				return false;
			}
		}
		return false;
	}
	/**
	 * The consumer row goes first. If that fails, the limits are left untouched; if the limits
	 * delete fails, the consumer row is already gone but false is returned.
	 */
	private boolean delete() {
		if (_exists) {
			try {
				Database.update(new SQL("DELETE FROM mmms_consumers WHERE cid = ? AND vpk = ?",new VarcharParamSQL(c.getConsumerId()),new VarcharParamSQL(c.getVendorKey())));
			} catch (Exception e) {
				log.error("Error deleting consumer", e);
				return false;
			}
			try {
				// Filtered on the consumer id alone, so limits for every service of this cid are
				// deleted.
				Database.update(new SQL("DELETE FROM mmms_consumerlimits WHERE csk = ?",new VarcharParamSQL(c.getConsumerId())));
			} catch (Exception e) {
				log.error("Error deleting consumer limit", e);
				return false;
			}
			try {
				CacheManager.getInstance().getCache().remove(c);
			}
			catch (NullCacheException ex) {
				if (Config.cache) { log.warn("Error removing model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
			}
			catch ( Exception e ) { 
				if (Config.cache) { log.warn("Error removing model from cache: " + c.getIdentityKey(), e); } 
			}
			return true;
		}
		return false;
	}
	private Limit lookupLimitForService(String sid) {
		return modelFactory.getConsumerLimitModel(c.getConsumerId(), sid);
	}
	private boolean publish() {
		// saves this instance of consumer into the database
		if (validate()) {// data must be valid to save to database
			// The update changes only this vendor's row of the cid, and the cache is refreshed only
			// when exactly one row changed.
			if (_exists) {// consumer exists in database, just updating
				String update = "UPDATE mmms_consumers SET name = ?, email = ?, groupId = ? WHERE cid = ? AND vpk = ?";
				int result = 0;
				try {
					result = Database.update(new SQL(update,new VarcharParamSQL(getName()),new VarcharParamSQL(getEmail()),new IntParamSQL(getGroupId()),new VarcharParamSQL(getConsumerId()),new VarcharParamSQL(c.getVendorKey())));
				} catch (DatabaseException e) {
					log.error("Error updating consumer", e);
					return false;

				}
				// When zero rows match, publish still returns true but the cache is not refreshed.
				if (result == 1) {
					try {
						CacheManager.getInstance().getCache().put(c);
					}
					catch (NullCacheException ex) {
						if (Config.cache) { log.warn("Error putting model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
					}
					catch ( Exception ex ) { 
						if (Config.cache) { log.warn("Error putting model: " + c.getIdentityKey(), ex); } 
					}
				}
			} else {
				// consumer does not exists in database, must create
				String query = "";
				// vcid is always written as -1 here.
				query = "INSERT INTO mmms_consumers (name,cid,email,vpk,groupId,vcid) VALUES(?,?,?,?,?,?)";
				try {
					Database.update(new SQL(query,new VarcharParamSQL(c.getName()),new VarcharParamSQL(c.getConsumerId()),new VarcharParamSQL(c.getEmail()),new VarcharParamSQL(c.getVendorKey()),new IntParamSQL(c.getGroupId()),new IntParamSQL(-1)));
					// Flags are set only after the insert succeeds, so a failed insert leaves a
					// later publish to try another INSERT.
					_exists = true;
					_new = true;
					try {
						CacheManager.getInstance().getCache().put(c);
					}
					catch (NullCacheException ex) {
						if (Config.cache) { log.warn("Error adding model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
					}
					catch ( Exception e ) { 
						if (Config.cache) { log.warn("Error adding model to cache: " + c.getIdentityKey(), e); } 
					}
				} catch (Exception e) {
					log.error("Error saving consumer", e);
					return false;
				}
			}
			return true;
		} else {
			// nothing was written
			return false;
		}
	}
	/**
	 * A missing row or a query error is not remembered, so the next call queries again.
	 */
	private boolean checkVPK() {
		// Does a database lookup to see if passed vpk is valid
		if (!_validVPK) {
			ResultSet rs = null;
			String query = "SELECT * FROM mmms_venders WHERE vkey = ?";
			try {
				rs = Database.query(new SQL(query,new VarcharParamSQL(c.getVendorKey())),true);
				if (rs.next()) {
					_validVPK = true;
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				if (isDebug) {
					log.debug("Couldnt validate vpk ", e);
				}
				return false;
			}
		} else {
			return _validVPK;
		}
	}
	private void lookupConsumer() {
		// Looks up the consumer by id and vendor key, first in the cache,
		// then in the database.
		// Sets _exists to true if found.
		ConsumerObj tmp = null;
		try {
			// The held object itself is the cache key; a miss or a cache error leaves tmp null and
			// falls through to the database.
			tmp = (ConsumerObj)CacheManager.getInstance().getCache().get(c);
		} 
		catch (NullCacheException ex) { 
			if (Config.cache) { log.warn("Error getting model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
		}	catch ( Exception e ) { 
				if (Config.cache) { log.warn("Error getting model: " + c.getIdentityKey(), e); } 
			}
		if (tmp == null) {
			ResultSet rs = null;
			String query = "SELECT * FROM mmms_consumers WHERE cid = ? AND vpk = ?";
			try {
				rs = Database.query(new SQL(query,new VarcharParamSQL(c.getConsumerId()),new VarcharParamSQL(c.getVendorKey())),true);
				// With no matching row, _exists keeps its value and the fields passed to the
				// constructor are left as they were.
				if (rs.next()) {
					_exists = true;
					c.setName(rs.getString("name"));
					c.setEmail(rs.getString("email"));
					c.setVendorKey(rs.getString("vpk"));
					c.setGroupId(rs.getInt("groupId"));
					try {
						CacheManager.getInstance().getCache().put(c);
					}
					catch (NullCacheException ex) {
						if (Config.cache) { log.warn("Error adding model in cache: " + c.getIdentityKey() + " " + ex.getMessage()); }
					}
					catch ( Exception e ) { 
						if (Config.cache) { log.warn("Error adding model to cache: " + c.getIdentityKey(), e); } 
					}
				}
			} catch (Exception e) {
				log.error("Error getting consumer Info from db ", e);
				return;
			}
		} else {
			// The cached object may carry another service id or none, so the one bound in the
			// constructor is copied over before c is swapped.
			tmp.bindServiceId(c.getServiceId());
			_exists = true;
			c = tmp;
		}
	}

}
