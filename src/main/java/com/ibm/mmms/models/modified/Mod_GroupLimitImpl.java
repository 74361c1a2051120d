package com.ibm.mmms.models.modified;

import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.sql.IntParamSQL;
import com.ibm.mmms.models.sql.SQL;
import com.ibm.mmms.models.sql.VarcharParamSQL;
import com.ibm.mmms.models.standard.Std_GroupLimitImpl;

import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A group limit over the data table of the modified structure, where a record is a row per metric:
 * "hits" counts the records of the group's consumers on the offering, any other key sums the
 * values of that metric.
 */
public class Mod_GroupLimitImpl extends Std_GroupLimitImpl {
	static private final Log log = LogFactory.getLog(Mod_GroupLimitImpl.class);

	public Mod_GroupLimitImpl(int gid, String sid){
		super(gid, sid);
	}

	@Override
	public boolean hasAccess(){
		String key = getKey();
		if (!exists() || "unlimited".equals(key) || "schedule".equals(key)) {return super.hasAccess();}
		long lim = 1;
		try {lim = Integer.parseInt(getValue());}
		catch (Exception e) {log.error("Failed to extract integer from value limit");}
		if (lim == -1) {return true;}
		String table = Database.buildServiceTableName("mmms_offering_data");
		int gid = Integer.parseInt(getId());
		SQL sql;
		if ("hits".equals(key)) {
			sql = new SQL("SELECT COUNT(DISTINCT d.recordId) AS total FROM " + table + " d, mmms_consumers c WHERE d.sid = ? AND d.cid = c.cid AND c.groupId = ?",
					new VarcharParamSQL(getServiceId()), new IntParamSQL(gid));
		} else {
			sql = new SQL("SELECT SUM(d.datavalue) AS total FROM " + table + " d, mmms_consumers c WHERE d.sid = ? AND d.datakey = ? AND d.cid = c.cid AND c.groupId = ?",
					new VarcharParamSQL(getServiceId()), new VarcharParamSQL(key), new IntParamSQL(gid));
		}
		long total = 0;
		try {
			ResultSet rs = Database.query(sql, true);
			if (rs.next()) {total = rs.getLong("total");}
		} catch (Exception e) {
			log.error("Problem counting the group's usage", e);
			setUsed(-1);
			return false;
		}
		setUsed(total);
		return total < lim;
	}
}
