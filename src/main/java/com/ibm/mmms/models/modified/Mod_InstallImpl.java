/*
 * Builds the database schema for the modified structure, in which all service data sits in one
 * offering-data table with extra columns. init creates each table in turn and stops at the first
 * one that fails; it then sets the key generator and adds the admin user. update runs the parent
 * update and then rebuilds the offering-data table by copying its rows out to a temporary table
 * and back. serviceDataTable is shared by both paths and adds vendor-specific SQL for Informix
 * (ids) and Oracle.
 */
package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.LongParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.models.standard.Std_InstallImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Install process for the modified structure, extending Std_InstallImpl.
 * 
 * The modified model stores service data in a single offering data table
 * with additional descriptive columns.
 * 
 */

public class Mod_InstallImpl extends Std_InstallImpl{
	private static final Log log = LogFactory.getLog(Mod_InstallImpl.class);

	public boolean init(String username, String password, String keygen){
		log.debug("Starting modified install");
		log.debug("Init tables for: " + Config.dbtype);
		// Every step returns false on failure, and init returns at once, so a failed run can leave
		// the earlier tables created.
		if(!vendorTable()) {return false;}
		if(!serviceDataTable("mmms_offering_data")) {return false;}
		if(!serviceTable()) {return false;}
		if(!consumerTable()) {return false;}
		if(!consumerLimitTable()) {return false;}
		if(!groupTable()) {return false;}
		if(!groupLimitTable()) {return false;}
		if(!formulaTable()) {return false;}
		if(!depreciatedTable()) {return false;}
		if(!blacklistTable(true)) {return false;}
		if(!whitelistTable(true)) {return false;}
		if(!cdrelementsTable(true)) {return false;}
		if(!uidataTable()) {return false;}
		generateKeyGen(keygen);
		// In schemaExport mode no admin row is written; only the schema and key generator are set
		// up.
		if (Config.env.equals("schemaExport")) {
			return true;
		}
		return addAdmin(username, password);
	}
	
	static {
		// Replaces the inherited static table list with the thirteen table names used by this
		// structure, including the single offering-data table.
		tables = new ArrayList<String>();
		tables.add("mmms_venders");
		tables.add("mmms_offering_data");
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
	protected boolean serviceDataTable(String tblname){
		String q = "";
		try{
			// Any existing table of this name, and all its rows, is removed first; a failed drop
			// is taken to mean the table did not exist.
			Database.update(new SQL("drop table " + tblname));
		} catch(Exception e) {
			log.debug("no pre-existing table '" + tblname + "'");
		}
		q =  "create table " + tblname + "("
		+ "id" + " " + Database.generatePrimaryString() + ", "
		+ "sid" + " " + Database.varchar(255) + ", "
		+ "recordId" + " " + Database.integer(38) + ", "
		+ "cid" + " " + Database.varchar(255) + ", "
		+ "timestamp" + " " + Database.bigint() + ", "
		+ "ip" + " " + Database.varchar(255) + ", "
		+ "datakey" + " " + Database.varchar(255) + ", "
		+ "datavalue" + " " + Database.varchar(255) + ","
		;
		// The temporary copy gets its own constraint name, so it can exist next to the main table
		// while update copies rows between them.
		if (tblname.equals("mmms_offering_data_tmp")){
			q += Database.addPrimaryKeyConstraint("id", "mmms_offdatat");
		}
		else{
			q += Database.addPrimaryKeyConstraint("id", "mmms_offdata");
		}
		q += ")";
		// Informix gets row-level locking on the new table.
		if ("ids".equals(Config.dbtype)) {q += " LOCK MODE ROW";}
		try {
			Database.update(q);
		} catch (Exception e) {
			log.error("Error creating service data table",e);
			return false;
		}
		// On Oracle, id gets its values from a sequence and a before-insert trigger; that is why
		// the INSERTs in update leave id out.
		if ("oracle".equals(Config.dbtype)){
			q = "DROP SEQUENCE " + tblname + "_seq";
			try {
				Database.update(q);
			} catch (Exception e) {}
			q = "CREATE SEQUENCE " + tblname + "_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			try {
				Database.update(q);
			} catch (Exception e) {
				log.error("Error creating service data table sequence for oracle",e);
				return false;
			}
			q = "CREATE TRIGGER " + tblname + "_trigger " +
					"BEFORE INSERT ON " + tblname + " " +
							"for each row " + 
							"begin " + 
							"SELECT " + tblname + "_seq.nextval into :new." + "id" + " from dual; " +
							"end;";
			try {
				Database.update(q);
			}
			catch (Exception e){
				log.error("Error creating service data table trigger for oracle",e);
				return false;
			}
		}
		log.debug("created table '" + tblname + "'");
		// The index always targets MMMS_OFFERING_DATA, whatever tblname is, and a failure here is
		// only logged; the method still returns true.
		if (Config.structure.equals("modified")) {
			try{
				Database.execute(new SQL("CREATE INDEX MMMS_DATA_IDX_SID ON MMMS_OFFERING_DATA(SID)"));
			}
			catch (Exception e){
				log.error("Failed to set index for data table", e);
			}
		}
		return true;
	}
	@Override
	public boolean update(){
		// The parent's update has to succeed before this table is rebuilt.
		if (!super.update()){return false;} // call super.update first
		String q = "";
		// copy the data into a temporary table, recreate the data table and copy it back
		if(serviceDataTable("mmms_offering_data_tmp")) {
			// Rows are copied in ascending id order; id itself is not copied, so the new table
			// gives them fresh, still ordered ids.
			q = "SELECT * FROM mmms_offering_data ORDER BY id ASC";
			try {
				ResultSet rs = Database.query(new SQL(q), true);
				String key = "", cid = "", dkey = "", value = "";
				long recordId = 0;	
				while(rs.next()){
					dkey = rs.getString("datakey");
					value = rs.getString("datavalue");
					recordId = rs.getLong("recordId");
					cid = rs.getString("cid");
					key = rs.getString("sid");
					q = "INSERT INTO mmms_offering_data_tmp (sid,recordId,cid,timestamp,ip,datakey,datavalue) VALUES(?,?,?,?,?,?,?)";
					// A row whose insert does not report exactly one changed row is logged and
					// skipped, and copying goes on.
					if(Database.update(new SQL(q, new VarcharParamSQL(key), new LongParamSQL(recordId), new VarcharParamSQL(cid), new LongParamSQL(rs.getLong("timestamp")), new VarcharParamSQL(rs.getString("ip")), new VarcharParamSQL(dkey), new VarcharParamSQL(value))) != 1){
						log.warn("failed to move a row");
					}
				}
				// Recreating the table drops the old one, so from here on the rows exist only in
				// the temporary table until they are copied back.
				if(serviceDataTable("mmms_offering_data")) {
					q = "SELECT * FROM mmms_offering_data_tmp ORDER BY id ASC";
					rs = Database.query(new SQL(q), true);
					while(rs.next()){
						dkey = rs.getString("datakey");
						value = rs.getString("datavalue");
						recordId = rs.getLong("recordId");
						cid = rs.getString("cid");
						key = rs.getString("sid");
						q = "INSERT INTO mmms_offering_data (sid,recordId,cid,timestamp,ip,datakey,datavalue) VALUES(?,?,?,?,?,?,?)";
						if(Database.update(new SQL(q, new VarcharParamSQL(key), new LongParamSQL(recordId), new VarcharParamSQL(cid), new LongParamSQL(rs.getLong("timestamp")), new VarcharParamSQL(rs.getString("ip")), new VarcharParamSQL(dkey), new VarcharParamSQL(value))) != 1){
							log.warn("failed to move a row");
						}
					}
					// The temporary table is dropped only after every row has been copied back.
					q = "drop table mmms_offering_data_tmp";
					Database.update(new SQL(q));
				}
				else {
					log.fatal("Error recreating mmms_offering_data, its rows are in mmms_offering_data_tmp");
					return false;
				}
			}
			catch(Exception e){
				log.fatal("Error updating mmms_offering_data table", e);
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

}
