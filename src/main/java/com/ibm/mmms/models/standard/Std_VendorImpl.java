/*
 * Wraps a VendorObj and keeps it in step with the mmms_venders table and the model cache. Each
 * constructor seeds the object with a name or a key and then calls vendorLookup, which reads the
 * cache first and the database second, and sets _exists when a row is found. The setters call
 * publish, which inserts the vendor only once name, email and password are all set. Delete and the
 * password update write to the database first and then change the cache. The list getters return
 * null unless the vendor exists, and they use the permission value to choose between a filtered
 * query and an unfiltered one.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.managers.CacheManager;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.ModelFactory;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.VendorObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.PasswordHash;

import java.sql.ResultSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_VendorImpl implements Vendor {
	
	/**
	 * Holds the vendor's state; vendorLookup may replace it with the cached instance, so other
	 * holders of that cached object share its changes.
	 */
	public VendorObj v;
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	//Keeping track of existence
	private boolean _exists = false;
	
	/**
	 * Builds the Service, Consumer and Group models that the list getters return.
	 */
	private ModelFactory modelFactory;
	
	private static final Log log = LogFactory.getLog(Std_VendorImpl.class);
	
	/**
	 * Constructor used to look up or create new vendor
	 * @param name
	 */
	public Std_VendorImpl(String name){
		// The factory must exist before the lookup, because the getters use it on any path.
		this.modelFactory = new ModelFactory();
		v = new VendorObj();
		v.setName(name);
		vendorLookup();
	}
	
	/**
	 * Constructor to lookup a vendor using his vendor key.
	 * @param vpk
	 */
	public Std_VendorImpl(Object vpk){
		// The caller must pass a String, or this cast throws ClassCastException.
		this.modelFactory = new ModelFactory();
		v = new VendorObj();
		v.setKey((String) vpk);
		vendorLookup();
	}
	
	public boolean exists() {
		return _exists;
	}
	
	public void setEmail(String email){
		v.setEmail(email);
		publish();
	}
	
	/**
	 * The hash is stored, never the plain text; authenticatePassword depends on this when it
	 * checks a password.
	 */
	public void setPass(String pass){
		v.setPass(PasswordHash.hash(pass));
		publish();
	}
	
	public String getKey(){
		return v.getKey();
	}
	
	public int getPermission(){
		return v.getPermission();
	}

	/**
	 * With withCDRInfo false this returns the plain list, which may be empty. With it true, it
	 * returns null when no service was found.
	 */
	public Vector<Service> getServices(boolean withCDRInfo) {
		
		if(_exists){
			Vector<Service> services = null;
			Vector<Service> detailedServices = null;
			ResultSet rs = null;
			String query = "";
			SQL sql = null;
			
			//First check for permissions and based on them choose proper querying.
			//Remember Admin sees all, where there would be no paramter to query for
			if(v.getPermission()==1){
				// Permission 1 lists every service; any other value lists only the services whose
				// vid equals this vendor's key.
				query = "SELECT * FROM mmms_services";
				sql = new SQL(query);
			}else{
				query = "SELECT * FROM mmms_services WHERE vid = ?";
				sql = new SQL(query, new VarcharParamSQL(v.getKey()));
			}
			
			// Counts the rows read, so the detailed path can tell "no services" apart from an
			// empty result.
			int count = 0;
			try{
				 rs = Database.query(sql, true);
				 String desc = "";
				 services = new Vector<Service>();
				 detailedServices = new Vector<Service>();
				
				while(rs.next()) {
					 String name = rs.getString("name");
					 String sid = rs.getString("sid");
					 desc = rs.getString("rdesc");
					 services.add(
							modelFactory.getServiceModel(name, rs.getString("vid"), sid, 
									 new Vector<CDRElementObj>(), desc, false));
					 
					 count++;
				}
									
				// Drops the first result set so the loop below can reuse rs for each service's CDR
				// query.
				rs = null;
				
				if (!withCDRInfo) {
					return services;	//No need to query for Seperate CDR details
				}
				int sizeofs = services.size();
				// Issues one CDR query per service, so three services mean three further queries.
				for(int i=0; i<sizeofs; i++){					
					Service s = services.get(i);
					//Now you need to populate detailedServices, containing all details
					//First obtain CDR info
					rs = Database.query(new SQL("SELECT * FROM mmms_cdrelements WHERE sid = ?", 
							new VarcharParamSQL(s.getServiceId())), true);
					
					Vector<CDRElementObj> elements = new Vector<CDRElementObj>();
					while(rs.next()){
						CDRElementObj e = new CDRElementObj();
						e.setName(rs.getString("name"));
						e.setType(rs.getString("cdrtype"));
						// Only the string "1" marks a required element; null or any other value
						// means not required.
						if("1".equals(rs.getString("required"))){
							e.setRequired(true);
						}else{
							e.setRequired(false);
						}
						// Enums are set only when the column holds text, so an empty column leaves
						// the object's default.
						String enums = rs.getString("enums");
						if(enums!=null && !"".equals(enums))
							e.setEnum(enums);
						elements.add(e);
					}
					
					detailedServices.add(
							modelFactory.getServiceModel(s.getName(), s.getVendorId(), s.getServiceId(), 
								elements, s.getDescription(), false));
				}
			}catch (Exception e) {
				log.error("Error getting vender Info from db ", e);
				return null;
			}
			
			// A zero count from the first query gives null here instead of an empty vector.
			if(count==0){
				return null;
			}
			
			return detailedServices;
		}else{
			return null;
		}
		
	}

	public Vector<Consumer> getConsumers() {
		
		if(_exists){
			Vector<Consumer> c = new Vector<Consumer>();
			String query = "";
			SQL sql = null;
			
			// Permission 0 is filtered by vpk. Any other value, not only 1, returns every
			// consumer.
			if(v.getPermission()==0){
				query = "SELECT cid, vpk FROM mmms_consumers WHERE vpk = ?";
				sql = new SQL(query, new VarcharParamSQL(v.getKey()));
			}else{
				query = "SELECT * FROM mmms_consumers";
				sql = new SQL(query);
			}
			
			try{
				ResultSet rs = Database.query(sql, true);
				
				while(rs.next()){
					// The consumer model gets only vpk and cid; the other arguments are null or 0.
					c.add(modelFactory.getConsumerModel(null, null, 
							rs.getString("vpk"), 0, rs.getString("cid"), null));
				}
				
				return c;
			}catch (Exception e) {
				log.error("Error getting consumers of a vender ", e);
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Return all the groups for this vendor
	 */
	public Vector<Group> getGroups() {
		
		if(_exists){
			Vector<Group> g = new Vector<Group>();
			String query = "";
			SQL sql = null;
			
			//Remember Admin sees all, where there would be no paramter to query for
			if(v.getPermission()==0){
				// As in getConsumers, only permission 0 is filtered by vendor key.
				query = "SELECT * FROM mmms_groups WHERE vpk = ?";
				sql = new SQL(query, new VarcharParamSQL(v.getKey()));
			}else{
				query = "SELECT * FROM mmms_groups";
				sql = new SQL(query);
			}
			
			try{
				ResultSet rs = Database.query(sql, true);
				
				while(rs.next()){
					g.add(modelFactory.getGroupModel(rs.getString("name"), 
							rs.getString("rdesc"), rs.getString("vpk"), rs.getInt("id")));
				}
				
				return g;
			}catch (Exception e) {
				log.error("Error getting consumers of a vender ", e);
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * The new hash is set on v before the update runs. If the update fails, v keeps the new hash
	 * while the row keeps the old one.
	 */
	public boolean updatePassword(String newpw) {		
		v.setPass(PasswordHash.hash(newpw));
		String query = "UPDATE mmms_venders SET pass = ? WHERE vkey = ?";		
		SQL sql = new SQL(query, new VarcharParamSQL(v.getPassword()), new VarcharParamSQL(v.getKey()));
		
		try{
			Database.update(sql);		
			// Puts the changed object back into the cache so cached reads see the new hash. A
			// cache failure is only logged, and the method still returns true.
			try {
				CacheManager.getInstance().getCache().put(v);
			} catch(NullCacheException ex) {
				if(Config.cache) {
					log.warn("Error adding model in cache: " +v.getIdentityKey() + " " + ex.getMessage());
				}
			} catch(Exception e) {
				if(Config.cache) {
					log.warn("Error adding model to cache: " +v.getIdentityKey(), e);
				}
			}
			return true;
		}catch(Exception e){
			log.error("Error updating password", e);
			return false;
		}
	}
	
	/**
	 * Runs after each setter, so the insert happens on the first call where all three fields are
	 * non-null and non-empty.
	 */
	private void publish() {
		if(v.getName()!=null && v.getEmail()!=null &&
		   v.getPassword()!=null){
			
			if(! ("".equals(v.getName()) || "".equals(v.getEmail()) || "".equals(v.getPassword()))){
				// Inserts only for a vendor not yet stored. Once _exists is true, later setters
				// change only the in-memory object.
				if(!_exists){ //Does not exist, but yes may have been created
					String query = "INSERT INTO mmms_venders (name,email,vkey,pass,permissions) VALUES(?,?,?,?,?)";
					
					SQL sql = new SQL(query, new VarcharParamSQL(v.getName()),
							new VarcharParamSQL(v.getEmail()), new VarcharParamSQL(v.getKey()), 
							new VarcharParamSQL(v.getPassword()), new IntParamSQL(0));
					
					try{
						// Permission is always written as 0 here. The vendor counts as created
						// only when exactly one row was inserted.
						int result = Database.update(sql);
						if(result==1){
							try {
								CacheManager.getInstance().getCache().put(v);
							} catch(NullCacheException ex) {
								if(Config.cache) {
									log.warn("Error adding model in cache: " +v.getIdentityKey() + " " + ex.getMessage());
								}
							} catch(Exception e) {
								if(Config.cache) {
									log.warn("Error adding model to cache: " +v.getIdentityKey(), e);
								}
							}
							// Set after the cache put, so a cache failure still marks the vendor
							// as stored.
							_exists = true;
						}
					}catch(Exception e){
						log.error("Error saving vendor info", e);
						return;
					}
				}
			}
		}	
	}
	
	/**
	 * Does nothing for a vendor that was not found or created.
	 */
	public void delete(){
		if(_exists){
			String query = "DELETE FROM mmms_venders WHERE vkey = ?";
			SQL sql = new SQL(query, new VarcharParamSQL(v.getKey()));
			
			try{
				int result = Database.update(sql);	
				// The cache entry and _exists change only when exactly one row was deleted. With
				// zero rows, the object still reports that it exists.
				if(result == 1){
					try {
						CacheManager.getInstance().getCache().remove(v);
					} catch(NullCacheException ex) {
						if(Config.cache) {
							log.warn("Error removing model in cache: " +v.getIdentityKey() + " " + ex.getMessage());
						}
					} catch(Exception e) {
						if(Config.cache) {
							log.warn("Error removing model from cache: " +v.getIdentityKey(), e);
						}
					}
					_exists = false;
				}
			}catch(Exception e){
				log.error("Error deleting vendor", e);
				return;
			}
		}
	}

	/**
	 * Compares the given plain text against the stored hash from setPass or from the database row.
	 */
	public boolean authenticatePassword(String pass) {
		return PasswordHash.matches(pass, v.getPassword());
	}
	
	/**
	 * Plain string equality on the key, so a null argument gives false.
	 */
	public boolean authenticateVendorKey( String vpk ) {
		return v.getKey().equals( vpk );
	}
	
	/**
	 * The cache is looked up with v as the key, using the name or key that the constructor seeded.
	 */
	private void vendorLookup() {
		
		VendorObj tmp = null;
		
		try {
			tmp = (VendorObj) CacheManager.getInstance().getCache().get(v);
		} catch(NullCacheException ex) {
			if(Config.cache) {
				log.warn("Error getting model in cache: " +v.getIdentityKey() + " " + ex.getMessage());
			}
		} catch(Exception e) {
			if(Config.cache) {
				log.warn("Error getting model: " +v.getIdentityKey(), e);
			}
		}

		// A cache hit replaces v entirely, so a seeded name is dropped in favour of the cached
		// object's fields.
		if(tmp!=null){
			v = tmp;
			_exists = true;
		}else{
			// The query matches only vkey, so a vendor seeded with just a name is looked up with
			// its key unset.
			String query = "SELECT * FROM mmms_venders WHERE vkey = ?";
			SQL sql = new SQL(query, new VarcharParamSQL(v.getKey()));
			
			try{
				ResultSet rs = Database.query(sql, true);
				
				if(rs.next()){
					//decide what data you should extract at this parameter
					v.setName(rs.getString("name"));
					v.setEmail(rs.getString("email"));
					// The stored hash is copied as it stands, without hashing it again.
					v.setPass(rs.getString("pass"));
					v.setId(rs.getInt("id"));
					v.setKey(rs.getString("vkey"));
					v.setPermission(rs.getInt("permissions"));
					try {
						CacheManager.getInstance().getCache().put(v);
					} catch(NullCacheException ex) {
						if(Config.cache) {
							log.warn("Error adding model in cache: " +v.getIdentityKey() + " " + ex.getMessage());
						}
					} catch(Exception e) {
						if(Config.cache) {
							log.warn("Error adding model to cache: " +v.getIdentityKey(), e);
						}
					}
					
					// Left false when no row matches or the query throws, so every getter then
					// returns null.
					_exists = true;
				}else{
					//not found
				}
			}catch (Exception e) {
				log.error("Error getting vender Info from db ", e);
			}
		}
	}
	
}
