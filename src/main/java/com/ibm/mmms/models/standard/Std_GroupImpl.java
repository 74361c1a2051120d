package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.GroupLimitObj;
import com.ibm.mmms.models.objects.GroupObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;

import java.sql.ResultSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for storing all data handling that an 
 * abstract group should be.  Groups are created in the system
 * normally representing a group of consumers that have something in common.
 * 
 * @see Group
 */
public class Std_GroupImpl implements Group {
	/**
	 * This holds all the data on a group.
	 * This represents a raw object loaded in from a DB Table
	 */
	private GroupObj g;
	
	/**
	 * A flag that will state if the in code object exists in the
	 * database or not.
	 */
	private boolean _exists;
	
	/**
	 * This will output the copyright notice.
	 * @return The copyright notice
	 */
    static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
	/**
	 * A flag which tells if this object was newly created in the database
	 */
	private boolean _new = false;
	
	/**
     * This determines the output of log statements
     */
    private static final Log log = LogFactory.getLog(Std_GroupImpl.class);
    
    /**
     * Model Factory used to get models
     */
    private ModelFactory modelFactory = new ModelFactory();
	
	/**
	 * This method is responsible for taking all the data which
	 * has been provided by the user and then constructing an in
	 * code representation of the object with that data.
	 * @param name The Name of the group
	 * @param desc The description of the group
	 * @param vpk The id of the vendor binding this group to them
	 * @param gid The id of the group
	 */
	public Std_GroupImpl(String name, String desc, String vpk, int gid) {
		g = new GroupObj();
		g.setName(name);
		g.setDescription(desc);
		g.setVendorId(vpk);
		g.setId(gid);
		
		_exists = true;
	}
	
	/**
	 * This method is responsible for taking all the data which
	 * has been provided by the user and then constructing an in
	 * code representation of the object with that data.
	 * @param name The Name of the group
	 * @param desc The description of the group
	 * @param vpk The id of the vendor binding this group to them
	 */
	public Std_GroupImpl(String name, String desc, String vpk) {
		g = new GroupObj();
		g.setName(name);
		g.setDescription(desc);
		g.setVendorId(vpk);
		
		publish();
	}
	
	/**
	 * This will create a group class based on looking up
	 * an id in the database.
	 * @param gid The group id to look up
	 */
	public Std_GroupImpl(int gid) {
		g = new GroupObj();
		g.setId(gid);
		
		lookupById();
	}
	
	/**
	 * Is this group new or not
	 * @return true if it is new
	 */
	public boolean isNew() { return _new; }
	
	/**
	 * This will determine if the in code object was created (Or exists) in
	 * the Database or not.
	 * @return True if the group exists, False otherwise
	 */
	public boolean exists() { return _exists; }
	
	/**
	 * This will return the id of this Group
	 * @return The id of the group
	 */
	public int getId() { return g.getId(); }
	
	/**
	 * This will return the Name of this Group
	 * @return The name of the group
	 */
	public String getName() { return g.getName(); }
	
	/**
	 * This will return the description of this Group
	 * @return The description of the group
	 */
	public String getDescription() { return g.getDescription(); }
	
	/**
     * This will determine if we have access to an object.
     * @param v The vendor that we are checking against
     * @return True if we have access, False otherwise
     */
    public boolean vendorAccess(Vendor v) {
        return v.getKey().equals(g.getVendorId());
    }
	
	/**
	 * This will return all limits that are associated with this group
	 * @return A vector that contains all limit models associated to this group.
	 */
	public Vector<Limit> getLimits() {
		if (!_exists) return null;
		
		Vector<Limit> limits = new Vector<Limit>();
		String query = "SELECT sid FROM mmms_grouplimits WHERE gid = ?";
    	try {
    		ResultSet rs = Database.query(new SQL(query, new VarcharParamSQL("" + g.getId())), true);
    		while (rs.next()) {
    			String sid = rs.getString("sid");
    			limits.add(modelFactory.getGroupLimitModel(g.getId(), sid));
    		}
    		
    		return limits;
		}
		catch (Exception e) {
			log.error(
					"Error retrieving services for consumer ", 
					e
			);
			return null;
		}
	}
	
	/**
	 * This will add a limit to a particular service
	 * @param sid The id of the service
	 * @param limitType The limit type
	 * @param limitValue The limit value
	 * @return True if added, False if failed
	 */
	public boolean addLimit(String sid, String limitType, String limitValue) {
		Limit l = modelFactory.getGroupLimitModel(g.getId(), sid);
		if (l.exists()) {
			l.remove();
			l = modelFactory.getGroupLimitModel(g.getId(), sid);
		}
		
		if (limitType.equals("unlimited"))
			limitValue = "";
		
		l.setKey(limitType);
		l.setValue(limitValue);
		
		return l.exists();
	}
	
	/**
	 * This will remove a service limit of this group from the database and the cache
	 * @param sid The id of the service to remove
	 * @return True if success, False on failure
	 */
	public boolean removeServiceAccess(String sid) {
		if (!_exists) return false;
		
		String query = "DELETE FROM mmms_grouplimits WHERE sid = ? AND gid = ?";
		try {
			Database.update(new SQL(query, new VarcharParamSQL(sid), new VarcharParamSQL("" + g.getId())));
			
			GroupLimitObj tmpcl = new GroupLimitObj();
			tmpcl.setGroupId(g.getId());
			tmpcl.setServiceId(sid);
			try { CacheManager.getInstance().getCache().remove(tmpcl); }
			catch (NullCacheException ex) { if (Config.cache) log.warn("Error removing model in cache: " + tmpcl.getIdentityKey() + " " + ex.getMessage()); }
			catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + tmpcl.getIdentityKey(), e); }
			
			return true;
		}
		catch (Exception e) {
			log.error(
					"Error removing a groups's access to service", 
					e
			);
			return false;
		}
	}
	
	/**
	 * This will remove a group from our system.
	 * @return True if this succeeded, False if it fails
	 * @see delete();
	 */
	public boolean remove() { if (!_exists) return false; return delete(); } 
	
	/**
	 * This will create the object with all the data from code it has in
	 * it.  Used to create the object in the database.  It will then load
	 * in all the extra information into the in code representation of this
	 * from new DB data.
	 */
	private void publish() {
		if (_exists) return;
		
		String query = "";
		query = "INSERT INTO mmms_groups VALUES(default, ?, ?, ?)";
		
		try {
			Database.update(
					new SQL(
							query, 
							new VarcharParamSQL(g.getName()), 
							new VarcharParamSQL(g.getDescription()), 
							new VarcharParamSQL(g.getVendorId())
					)
			);
		}
		catch (Exception e) {
			log.error(
					"Error saving group", 
					e
			);
			
			return;
		}
		
		try {
			ResultSet rs = Database.query(
					new SQL(
							"SELECT * FROM mmms_groups WHERE name = ? AND rdesc = ? AND vpk = ? ORDER BY id DESC", 
							new VarcharParamSQL(g.getName()),
							new VarcharParamSQL(g.getDescription()),  
							new VarcharParamSQL(g.getVendorId())
					), 
					true
			);
			if (rs.next()) {
				g.setId(rs.getInt("id"));
			}
		}
		catch (Exception e) {
			log.error(
					"Saved but yet could not find record", 
					e
			);
			
			_exists = false;
			return;
		}
			
		_exists = true;
		_new = true;
		
		try {
			CacheManager.getInstance().getCache().put(g);
		}
		catch (NullCacheException ex) { if (Config.cache) log.warn("Error putting model in cache: " + g.getIdentityKey() + " " + ex.getMessage()); }
		catch (Exception e) { if (Config.cache) log.warn("Error putting model: " + g.getIdentityKey(), e); }
	}
	
	/**
	 * This will lookup the database for an id passed in and
	 * then match this with the record and load the data from the
	 * record into this object
	 */
	private void lookupById() {
		try {
			ResultSet rs = Database.query(new SQL("SELECT * FROM mmms_groups WHERE id = ?", new IntParamSQL(g.getId())), true);

			if (rs.next()) {
				g.setVendorId(rs.getString("vpk"));
				g.setName(rs.getString("name"));
				g.setDescription(rs.getString("rdesc"));
				
				_exists = true;
			}
		}
		catch (Exception e) {
			log.error(
					"Group lookup error", 
					e
			);
		}
	}
	
	/**
	 * This will remove the database entry and then terminate
	 * the in code object as well.
	 * @return True if everything passes, False if something fails
	 */
	private boolean delete() {
		// The limits leave the cache too, and the members leave the group as removegroup leaves them
		Vector<Limit> limits = getLimits();
		for (int i = 0; limits != null && i < limits.size(); i++) limits.get(i).remove();
		try {
			ResultSet rs = Database.query(new SQL("SELECT cid, vpk FROM mmms_consumers WHERE groupId = ?", new IntParamSQL(g.getId())), true);
			while (rs.next()) modelFactory.getConsumerModel(null, null, rs.getString("vpk"), 0, rs.getString("cid"), null).removeGroupAccess();
		}
		catch (Exception e) {
			log.error("Error removing the group's members", e);
			return false;
		}
		try {		
			Database.update(new SQL("DELETE FROM mmms_groups WHERE id = ?", new IntParamSQL(g.getId())));
		}
		catch (Exception e) {
			log.error(
					"Error deleting group", 
					e
			);
			return false;
		}
		
		try {
			Database.update(new SQL("DELETE FROM mmms_grouplimits WHERE gid = ?", new VarcharParamSQL("" + g.getId())));
		}
		catch (Exception e) {
			log.error(
					"Error deleting group limit", 
					e
			);
			return false;
		}
		
		try { CacheManager.getInstance().getCache().remove(g); }
		catch (NullCacheException ex) { if (Config.cache) log.warn("Error removing model in cache: " + g.getIdentityKey() + " " + ex.getMessage()); }
		catch (Exception e) { if (Config.cache) log.warn("Error removing model from cache: " + g.getIdentityKey(), e); }
		
		return true;
	}
}
