/*
 * Builds and upgrades the application's relational schema through the Database and Config helpers.
 * init drops and recreates the fixed tables in a set order, first dropping the per-service tables
 * listed in the old services table when there was an earlier install. It then writes a key through
 * Config and inserts an administrator row into the vendor table. Each table method follows one
 * pattern: drop if asked, create with column types from Database helpers, add an index where
 * needed, and on oracle add a sequence and an insert trigger to fill the key. update looks for
 * tables added later, creates any that are missing and moves old service field lists into the CDR
 * element table.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.Install;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.utils.MD5;
import com.ibm.mmms.utils.PasswordHash;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Std_InstallImpl implements Install{
	
	final static String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }	
	
	private static final Log log = LogFactory.getLog(Std_InstallImpl.class);  
	/**
	 * Starts true and is cleared by vendorTable when dropping mmms_venders fails. init reads it
	 * right after vendorTable to decide whether deleteServices runs. Nothing sets it back to true,
	 * so a second init on the same instance keeps a cleared value.
	 */
	protected boolean deleteSomeServices = true;
	
	/**
	 * Names of the twelve fixed tables, in the same order init creates them; the per-service
	 * tables that deleteServices drops are not listed. The static block fills it once, and
	 * getTables hands it out as is.
	 */
	protected static List<String> tables = null;
	
	static{
		//All DB tables
		tables = new ArrayList<String>();
		tables.add("mmms_venders");
		tables.add("mmms_services");
		tables.add("mmms_consumers");
		tables.add("mmms_consumerlimits");
		tables.add("mmms_groups");
		tables.add("mmms_grouplimits");
		tables.add("mmms_formulas");
		tables.add("mmms_dlog");
		tables.add("mmms_blacklist");
		tables.add("mmms_whitelist");
		tables.add("mmms_cdrelements");
		tables.add("mmms_uidata");
	}
	
	/**
	 * Setup the database tables.
	 * @param username
	 * @param password
	 * @return Success
	 */
	public boolean init(String username, String password, String keygen){
		// Each table step returns false on failure and init stops there, leaving the tables
		// already created in place. The order matters: deleteServices must read mmms_services
		// before serviceTable drops it, and addAdmin needs mmms_venders to exist.
		log.debug("Starting traditional install");
		log.debug("Init tables for: "+Config.dbtype);
		if(!this.vendorTable()) return false;
		// Runs before serviceTable so the old services rows can still be read to find which
		// service tables to drop. It is skipped when vendorTable found no earlier vendor table.
		if(this.deleteSomeServices) this.deleteServices();
		if(!this.serviceTable()) return false;
		if(!this.consumerTable()) return false;
		if(!this.consumerLimitTable()) return false;
		if(!this.groupTable()) return false;
		if(!this.groupLimitTable()) return false;
		if(!this.formulaTable()) return false;
		if(!this.depreciatedTable()) return false;
		if(!this.blacklistTable(true)) return false;
		if(!this.whitelistTable(true)) return false;
		if(!this.cdrelementsTable(true)) return false;
		if(!this.uidataTable()) return false;
		// Has no result to check. A non-null keygen is written as given; null makes a key from the
		// config path and the clock.
		this.generateKeyGen(keygen);
		if(!this.addAdmin(username, password)) return false;
		return true;
	}
	
	/**
	 * Generate a key based on the config path, datetime, and a lame attempt at obscurity
	 */
	protected void generateKeyGen(String keygen){
		// A key from the caller is stored unchanged, and no key is generated.
		if(keygen!=null){
			Config.writeKey(keygen);
			return;
		}
		String env = Config._path;
		String now = ""+System.currentTimeMillis();
		String prep = "";
		SecureRandom rng = new SecureRandom();
		// Keeps each character of the config path on its own coin toss. nextInt()%2 is 0 for even
		// values and 1 or -1 for odd ones, so each character survives about half the time. For a
		// path "abcd" one run might keep "ac" and another "bd". An empty path leaves prep empty,
		// so the key then depends only on the time.
		for(int r=0,length=env.length(); r<length; r++){
			if(rng.nextInt()%2==0) prep+=env.charAt(r);
		}
		// Hashes the kept characters followed by the hash of the millisecond time string, for
		// example MD5.hash("ac" + MD5.hash("12345")). The key therefore changes with both the
		// random subset and the clock.
		prep = MD5.hash(prep+MD5.hash(now));
		Config.writeKey(prep);
	}
	
	protected boolean vendorTable(){
		String q = "";
		
		try{
			// Dropping first means a reinstall discards every existing vendor row.
			SQL d = new SQL("drop table mmms_venders");
			Database.update(d);
		}
		catch(Exception ex){
			// A failed drop is taken to mean there was no earlier install. init then skips
			// deleteServices, which would otherwise query a services table that is not there.
			this.deleteSomeServices = false;
			log.debug("no pre-existing table 'mmms_venders'");
		}
		
		// Column types come from Database helpers so each configured dialect can supply its own
		// type text; the id column's type comes from generatePrimaryString.
		q = "create table mmms_venders("+
			"id "+Database.generatePrimaryString()+
			", name "+Database.varchar(255)+
			", email "+Database.varchar(255)+
			", vkey "+Database.varchar(255)+
			", pass "+Database.varchar(255)+
			", permissions "+Database.integer(1)+
			", "+Database.addPrimaryKeyConstraint("id", "mmms_venders")+
		")";
		// For dbtype "ids" the create statement gets LOCK MODE ROW appended; other dialects use
		// the statement as built. Every table method adds the same suffix.
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating vendor table", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of vkey on venders table");
		try{
			// Index on vkey. A failure here is only logged and the method still returns true, so a
			// missing index never fails init.
			SQL index = new SQL("CREATE INDEX MMMS_VENDER_IDX_VPK ON MMMS_VENDERS(VKEY)");
			Database.execute(index);
		}
		catch(Exception ex){
			log.error("Failed to set index for venders table", ex);
		}
		
		// On oracle, ids are filled by a sequence and a before-insert trigger, which is why
		// inserts such as addAdmin leave id out. The old sequence is dropped first with errors
		// ignored, since it may not exist.
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_venders_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_venders_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				// q switches to the trigger text only after the sequence is created, so the next
				// try runs the trigger only when the sequence exists. Either failure makes the
				// method return false even though the table was already created.
				q = "CREATE TRIGGER mmms_venders_trigger BEFORE INSERT ON mmms_venders for each row begin "+
					"SELECT mmms_venders_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating vendor table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating vendor table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_venders'");
		return true;
	}
	
	protected void deleteServices(){
		log.debug("Have some service tables to delete");
		// Each row's sid is turned into a table name by Database.buildServiceTableName, and that
		// table is dropped.
		SQL sel = new SQL("SELECT * FROM mmms_services");
		String sid = "";
		
		try{
			ResultSet rs = Database.query(sel, true);
			while(rs.next()){
				sid = rs.getString("sid");
				log.debug("Attempting to delete: "+sid);
				SQL d = new SQL("drop table "+Database.buildServiceTableName(sid));
				Database.update(d);
				log.debug(sid+" Table deleted");
			}
		}
		catch(Exception ex){
			// Any exception from the query or from a drop ends the loop, so tables for later rows
			// stay in place and sid names the last one tried. This method returns nothing, so init
			// carries on regardless.
			log.error("Failed to delete "+sid, ex);
		}
	}
	
	protected boolean serviceTable(){
		String q = "";
		
		try{
			// Dropping mmms_services here removes the list that deleteServices reads, which is why
			// init calls deleteServices first.
			SQL d = new SQL("drop table mmms_services");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_services'");
		}
		
		// rfields holds the comma-separated field list that update later splits into
		// mmms_cdrelements rows.
		q = "create table mmms_services("+
			"id "+Database.generatePrimaryString()+
			", name "+Database.varchar(255)+
			", vid "+Database.varchar(255)+
			", sid "+Database.varchar(255)+
			", rfields "+Database.varchar(255)+
			", rdesc "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_services")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating service table", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of sid on services table");
		try{
			SQL index = new SQL("CREATE INDEX MMMS_SERVICES_IDX_SID ON MMMS_SERVICES(SID)");
			Database.execute(index);
		}
		catch(Exception ex){
			// As with the vendor index, a failure here is only logged and does not fail the
			// method.
			log.error("Failed to set index for services table", ex);
		}
		
		if("oracle".equals(Config.dbtype)){			
			q = "DROP SEQUENCE mmms_services_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_services_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_services_trigger BEFORE INSERT ON mmms_services for each row begin "+
					"SELECT mmms_services_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating service table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating service table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_services'");
		return true;
	}
	
	protected boolean consumerTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_consumers");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_consumers'");
		}
		
		// Unlike vendors and services, the consumer table gets no index.
		q = "create table mmms_consumers("+
			"id "+Database.generatePrimaryString()+
			", name "+Database.varchar(255)+
			", cid "+Database.varchar(255)+
			", email "+Database.varchar(255)+
			", vpk "+Database.varchar(255)+
			", groupId "+Database.integer(10)+
			", vcid "+Database.integer(10)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_consumers")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating consumer table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_consumers_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_consumers_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_consumers_trigger BEFORE INSERT ON mmms_consumers for each row begin "+
					"SELECT mmms_consumers_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating consumer table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating consumer table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_consumers'");
		return true;
	}
	
	protected boolean consumerLimitTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_consumerlimits");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_consumerlimits'");
		}
		
		// The primary key helper gets "mmms_climit" here instead of the table name.
		// groupLimitTable and cdrelementsTable likewise pass shortened names.
		q = "create table mmms_consumerlimits("+
			"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", csk "+Database.varchar(255)+
			", rlimit "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_climit")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating consumer limit table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){	
			q = "DROP SEQUENCE mmms_consumerlimits_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_consumerlimits_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_consumerlimits_trigger BEFORE INSERT ON mmms_consumerlimits for each row begin "+
					"SELECT mmms_consumerlimits_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating consumer limit table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating consumer limit table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_consumerlimits'");
		return true;
	}
	
	protected boolean groupTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_groups");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_groups'");
		}
		
		q = "create table mmms_groups("+
			"id "+Database.generatePrimaryString()+
			", name "+Database.varchar(255)+
			", rdesc "+Database.varchar(255)+
			", vpk "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_groups")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating group table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_groups_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_groups_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_groups_trigger BEFORE INSERT ON mmms_groups for each row begin "+
					"SELECT mmms_groups_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating groups table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating groups table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_groups'");
		return true;
	}
	
	protected boolean groupLimitTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_grouplimits");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_grouplimits'");
		}
		
		q = "create table mmms_grouplimits("+
		"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", gid "+Database.varchar(255)+
			", rlimit "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_glimit")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating group limit table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_grouplimits_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_grouplimits_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_grouplimits_trigger BEFORE INSERT ON mmms_grouplimits for each row begin "+
					"SELECT mmms_grouplimits_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating group limit table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating group limit table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_grouplimits'");
		return true;
	}
	
	protected boolean formulaTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_formulas");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_formulas'");
		}
		
		q = "create table mmms_formulas("+
			"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", formula "+Database.varchar(255)+
			", name "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_formulas")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating formulas table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_formulas_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_formulas_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_formulas_trigger BEFORE INSERT ON mmms_formulas for each row begin "+
					"SELECT mmms_formulas_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating formula table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating formula table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_formulas'");
		return true;
	}
	
	protected boolean depreciatedTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_dlog");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_dlog'");
		}
		
		// timestamp is declared through Database.integer(38), the widest integer column in the
		// schema.
		q = "create table mmms_dlog("+
			"id "+Database.generatePrimaryString()+
			", timestamp "+Database.integer(38)+
			", vpk "+Database.varchar(255)+
			", api "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_dlog")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Error creating depreciated log table", ex);
			return false;
		}
		
		if("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE mmms_dlog_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			q = "CREATE SEQUENCE mmms_dlog_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_dlog_trigger BEFORE INSERT ON mmms_dlog for each row begin "+
					"SELECT mmms_dlog_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating depreciated log table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating depreciated log table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_dlog'");
		return true;
	}
	
	/**
	 * drop is false only when update calls this to add a missing table, so that path never drops
	 * existing data; init passes true.
	 */
	protected boolean blacklistTable(boolean drop){
		String q = "";
		
		if(drop){
			try{
				SQL d = new SQL("drop table mmms_blacklist");
				Database.update(d);
			}
			catch(Exception ex){
				log.debug("no pre-existing table 'mmms_blacklist'");
			}
		}
		
		q = "create table mmms_blacklist("+
			"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", metric "+Database.varchar(255)+
			", identifier "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_blacklist")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Failed updating table"+"mmms_blacklist", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of sid on blacklist table");
		try{
			SQL index = new SQL("CREATE INDEX MMMS_BLACKLIST_IDX_SID ON MMMS_BLACKLIST(SID)");
			Database.execute(index);
		}
		catch(Exception ex){
			log.error("Failed to set index for blacklist table", ex);
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_blacklist_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_blacklist_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_blacklist_trigger BEFORE INSERT ON mmms_blacklist for each row begin "+
					"SELECT mmms_blacklist_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating blacklist log table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating blacklist table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_blacklist'");
		return true;
	}
	
	/**
	 * Same drop flag rule as blacklistTable: init passes true, and the update path would pass
	 * false.
	 */
	protected boolean whitelistTable(boolean drop){
		String q = "";
		
		if(drop){
			try{
				SQL d = new SQL("drop table mmms_whitelist");
				Database.update(d);
			}
			catch(Exception ex){
			log.debug("no pre-existing table 'mmms_whitelist'");
			}
		}
		
		q = "create table mmms_whitelist("+
			"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", metric "+Database.varchar(255)+
			", identifier "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_whitelist")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Failed updating table"+"mmms_whitelist", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of sid on whitelist table");
		try{
			SQL index = new SQL("CREATE INDEX MMMS_WHITELIST_IDX_SID ON MMMS_WHITELIST(SID)");
			Database.execute(index);
		}
		catch(Exception ex){
			log.error("Failed to set index for whitelist table", ex);
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_whitelist_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_whitelist_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_whitelist_trigger BEFORE INSERT ON mmms_whitelist for each row begin "+
					"SELECT mmms_whitelist_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating whitelist log table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating whitelist table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_whitelist'");
		return true;
	}
	
	/**
	 * update calls this with drop false when the table is missing, and then fills it from the old
	 * service field lists.
	 */
	protected boolean cdrelementsTable(boolean drop){
		String q = "";
		
		if(drop){
			try{
				SQL d = new SQL("drop table mmms_cdrelements");
				Database.update(d);
			}
			catch(Exception ex){
			log.debug("no pre-existing table 'mmms_cdrelements'");
			}
		}
		
		// update fills required with 1 or 0 and stores enum lists with '@' between values, and it
		// leaves format empty.
		q = "create table mmms_cdrelements("+
			"id "+Database.generatePrimaryString()+
			", sid "+Database.varchar(255)+
			", name "+Database.varchar(255)+
			", cdrtype "+Database.varchar(255)+","+
			"required "+Database.integer(1)+","+
			"enums "+Database.varchar(255)+","+
			"format "+Database.varchar(255)+","+
			Database.addPrimaryKeyConstraint("id", "mmms_cdre")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Failed updating table"+"mmms_cdrelements", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of sid on cdrelements table");
		try{
			SQL index = new SQL("CREATE INDEX MMMS_CDRELEMENTS_IDX_SID ON MMMS_CDRELEMENTS(SID)");
			Database.execute(index);
		}
		catch(Exception ex){
			log.error("Failed to set index for cdrelements table", ex);
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_cdrelements_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_cdrelements_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_cdrelements_trigger BEFORE INSERT ON mmms_cdrelements for each row begin "+
					"SELECT mmms_cdrelements_seq.nextval into :new.id from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating cdr table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating cdr table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_cdrelements'");
		return true;
	}
	
	protected boolean uidataTable(){
		String q = "";
		
		try{
			SQL d = new SQL("drop table mmms_uidata");
			Database.update(d);
		}
		catch(Exception ex){
			log.debug("no pre-existing table 'mmms_uidata'");
		}
		
		// Unlike every other table, the key column is udid, so the oracle trigger below assigns
		// :new.udid instead of :new.id; data allows 2500 characters.
		q = "create table mmms_uidata("+
			"udid "+Database.generatePrimaryString()+
			", vpk "+Database.varchar(255)+
			", name "+Database.varchar(255)+
			", dependency "+Database.varchar(255)+
			", data "+Database.varchar(2500)+","+
			Database.addPrimaryKeyConstraint("udid", "mmms_uidata")+
		")";
		if("ids".equals(Config.dbtype)) q += " LOCK MODE ROW";
		
		try{
			Database.update(q);
		}
		catch(Exception ex){
			log.error("Failed updating table"+"mmms_uidata", ex);
			return false;
		}
		
		//create index
		log.debug("Setting index of vpk on UI data table");
		try{
			SQL index = new SQL("CREATE INDEX MMMS_UIDATA_IDX_VPK ON MMMS_UIDATA(VPK)");
			Database.execute(index);
		}
		catch(Exception ex){
			log.error("Failed to set index for UI data table", ex);
		}
		
		if("oracle".equals(Config.dbtype)){		
			q = "DROP SEQUENCE mmms_uidata_seq";
			try
			{
				Database.update(q);
			}
			catch(Exception ex){}
			
			q = "CREATE SEQUENCE mmms_uidata_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try
			{
				Database.update(q);
				q = "CREATE TRIGGER mmms_uidata_trigger BEFORE INSERT ON mmms_uidata for each row begin "+
					"SELECT mmms_uidata_seq.nextval into :new.udid from dual; end;";
			}
			catch(Exception ex){
				log.error("Error creating UI data log table sequence for oracle", ex);
				return false;
			}
			try{
				Database.update(q);
			}
			catch(Exception ex){
				log.error("Error creating UI data table trigger for oracle", ex);
				return false;
			}
		}
		
		log.debug("created table 'mmms_uidata'");
		return true;
	}
	
	protected boolean addAdmin(String username, String password){
		try
		{
			// A vendor object built from the username supplies the key stored in vkey. The
			// password is stored only as the output of PasswordHash.hash.
			Std_VendorImpl v = new Std_VendorImpl(username);
			// permissions is fixed at 1, and the email is a fixed literal; id is omitted so the
			// database fills it. Any exception, including one from Std_VendorImpl, returns false
			// and makes init fail.
			SQL admin = new SQL("INSERT INTO mmms_venders (name,email,vkey,pass,permissions) VALUES(?, 'admin@mmms.example', ?, ?, 1)", 
				new VarcharParamSQL(username),
				new VarcharParamSQL(v.getKey()),
				new VarcharParamSQL(PasswordHash.hash(password))
			);
			Database.update(admin);
		}
		catch(Exception ex){
			log.error("unable to pre-pop mmms", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Alter the data tables from old to new.
	 * @return boolean success
	 */
	public boolean update(){
		log.debug("Updating database tables");
		SQL sel = null;
		String q = "";
		
		//blacklist
		q = "SELECT * FROM mmms_blacklist";
		// A SELECT that throws is taken to mean the table does not exist. Only missing tables are
		// created, with drop false, so existing data is kept.
		try
		{
			Database.query(q);
		}
		catch(Exception ex){
			if(!this.blacklistTable(false)) return false;
		}
		
		//cdrelements
		q = "SELECT * FROM mmms_cdrelements";
		try
		{
			Database.query(q);
		}
		catch(Exception ex){
			// cdrelements is created before rows are copied into it. If copying fails the method
			// returns false but the new table stays, so a later update finds it and does not copy
			// again.
			if(!this.cdrelementsTable(false)) return false;
			
			//move the old fields over
			sel = new SQL("SELECT * FROM mmms_services");
			
			//also add the existing cdr elements
			try
			{
				ResultSet rs = Database.query(sel, true);
				SQL cdr;
				String cdrq = "INSERT INTO mmms_cdrelements (sid, name,cdrtype,required,enums,format) VALUES (?, ?, ?, ?, ?, ?)";
				String rfields;
				String sid;
				while(rs.next()){
					rfields = rs.getString("rfields");
					sid = rs.getString("sid");
					// Each comma-separated piece of rfields becomes one cdrelements row. For
					// rfields "a,b" with sid s1, two rows are inserted, both with sid s1. A NULL
					// rfields makes split throw, and the catch turns that into a false result.
					String[] cdrelements = rfields.split(",");
					int size = cdrelements.length;
					CDRElementObj tmp = null;
					String tmpel;
					int req;
					String enums;
					for(int i=0; i<size; i++){
						tmpel = cdrelements[i];
						// CDRElementObj parses the piece into the name, type, required flag and
						// optional enum read below.
						tmp = new CDRElementObj(tmpel);
						req = tmp.isRequired()?1:0;
						// Commas in the enum text become '@', and non-enumerated elements store an
						// empty enums value.
						enums = tmp.isEnumerated()?tmp.getEnum().replace(",","@"):"";

						cdr = new SQL(cdrq, 
							new VarcharParamSQL(sid),
							new VarcharParamSQL(tmp.getName()),
							new VarcharParamSQL(tmp.getType()),
							new IntParamSQL(req),
							new VarcharParamSQL(enums),
							new VarcharParamSQL("")
						);
						
						// Each insert runs on its own, so a failure partway leaves the earlier
						// rows inserted.
						Database.update(cdr);
					}
				}
			}
			catch(Exception ex2){
				log.error("Failed to move existing cdr elements for service to cdr table", ex2);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Alter the data tables from old to new.
	 * @return boolean success
	 */
	public boolean update20(){
		//nothing to do here
		log.debug("Updating database tables");
		// Has no schema changes to make and always reports success.
		return true;
	}
	
	/**
	 * Returns the shared static list itself, not a copy, so a caller that changes it changes it
	 * for every caller.
	 */
	public static List<String> getTables(){ return tables; }
}
