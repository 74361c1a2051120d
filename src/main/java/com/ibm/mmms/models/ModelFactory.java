/*
 * Chooses a concrete model class for each interface and builds it from the caller's arguments.
 * Services, consumer and group limits, and install pick Mod_ classes when Config.structure equals
 * modified and Std_ classes otherwise. Vendors, consumers, groups, formulas, exports and UI data
 * use Std_ classes alone. Record models are built and also queued on the ThreadManager.
 */
package com.ibm.mmms.models;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.managers.ThreadManager;
import com.ibm.mmms.models.modified.Mod_ConsumerLimitImpl;
import com.ibm.mmms.models.modified.Mod_GroupLimitImpl;
import com.ibm.mmms.models.modified.Mod_InstallImpl;
import com.ibm.mmms.models.modified.Mod_ServiceImpl;
import com.ibm.mmms.models.objects.CDRElementObj;
import com.ibm.mmms.models.objects.RecordObj;
import com.ibm.mmms.models.standard.Std_ConsumerImpl;
import com.ibm.mmms.models.standard.Std_ConsumerLimitImpl;
import com.ibm.mmms.models.standard.Std_Export_Atom;
import com.ibm.mmms.models.standard.Std_Export_CSV;
import com.ibm.mmms.models.standard.Std_Export_JSON;
import com.ibm.mmms.models.standard.Std_FormulaImpl;
import com.ibm.mmms.models.standard.Std_GroupImpl;
import com.ibm.mmms.models.standard.Std_GroupLimitImpl;
import com.ibm.mmms.models.standard.Std_InstallImpl;
import com.ibm.mmms.models.standard.Std_ServiceImpl;
import com.ibm.mmms.models.standard.Std_UiDataImpl;
import com.ibm.mmms.models.standard.Std_VendorImpl;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Gives the model of each kind, for the database structure of the config
 * (mmms.db.structure: traditional or modified) at the time of the call
 */
public class ModelFactory {

	/**
	 * Read on each call, so a change to Config.structure applies to the next model built. The
	 * constant comes first, so a null structure counts as traditional.
	 */
	private static boolean modified() {
		return "modified".equals(Config.structure);
	}

	public Vendor getVendorModel(String name) {
		return new Std_VendorImpl(name);
	}

	public Vendor getVendorModel(Object vpk) {
		return new Std_VendorImpl(vpk);
	}

	public Service getServiceModel() {
		return modified() ? new Mod_ServiceImpl() : new Std_ServiceImpl();
	}

	public Service getServiceModel(String sid) {
		return modified() ? new Mod_ServiceImpl(sid) : new Std_ServiceImpl(sid);
	}

	public Service getServiceModel(String name, String vid, String sid, Vector<CDRElementObj> elements, String desc, boolean publish) {
		return modified() ? new Mod_ServiceImpl(name, vid, sid, elements, desc, publish) : new Std_ServiceImpl(name, vid, sid, elements, desc, publish);
	}

	public Consumer getConsumerModel(String name, String email, String vpk, int groupId, String cid, String sid) {
		return new Std_ConsumerImpl(name, email, vpk, groupId, cid, sid);
	}

	public Limit getConsumerLimitModel(String cid, String sid) {
		return modified() ? new Mod_ConsumerLimitImpl(cid, sid) : new Std_ConsumerLimitImpl(cid, sid);
	}

	public Limit getGroupLimitModel(int gid, String sid) {
		return modified() ? new Mod_GroupLimitImpl(gid, sid) : new Std_GroupLimitImpl(gid, sid);
	}

	public Group getGroupModel(int gid) {
		return new Std_GroupImpl(gid);
	}

	public Group getGroupModel(String name, String desc, String vpk) {
		return new Std_GroupImpl(name, desc, vpk);
	}

	public Group getGroupModel(String name, String desc, String vpk, int gid) {
		return new Std_GroupImpl(name, desc, vpk, gid);
	}

	public Formula getFormulaModel(int fid) {
		return new Std_FormulaImpl(fid);
	}

	public Formula getFormulaModel(int fid, String formula, String name, String sid) {
		return new Std_FormulaImpl(fid, formula, name, sid);
	}

	/**
	 * Builds a formula from one formula element of a registration document; FormulaController
	 * passes each element with the offering id and the element's Name text.
	 */
	public Formula getFormulaModel(Node formula, String sid, String name) {
		return new Std_FormulaImpl(formula, sid, name);
	}

	/**
	 * Matches the format exactly and with case: csv and atom get their own classes, and any other
	 * value, including null or CSV in capitals, falls back to JSON.
	 */
	public Export getExportModel(String name, String sid, String format, String order) {
		if ("csv".equals(format)) return new Std_Export_CSV(name, sid, order);
		if ("atom".equals(format)) return new Std_Export_Atom(name, sid, order);
		return new Std_Export_JSON(name, sid, order);
	}

	public Export getExportModel(String name, String sid, String format) {
		return getExportModel(name, sid, format, null);
	}

	public Install getInstallModel() {
		return modified() ? new Mod_InstallImpl() : new Std_InstallImpl();
	}

	public UiData getUiDataModel() {
		return new Std_UiDataImpl();
	}

	/**
	 * Queues a record for the record thread to write; the slots left empty are dropped
	 */
	public RecordObj getRecordModel(String sid, CDRElementObj[] data, String cid) {
		// Null slots are dropped and the rest keep their order, so {a, null, b} becomes {a, b}. An
		// all-null array gives a record with no elements, and a null array throws
		// NullPointerException in the loop.
		Vector<CDRElementObj> filled = new Vector<CDRElementObj>();
		for (CDRElementObj e : data) {
			if (e != null) filled.add(e);
		}
		RecordObj rec = new RecordObj();
		rec.setServiceId(sid);
		rec.setCid(cid);
		rec.setData(filled.toArray(new CDRElementObj[0]));
		// The record is queued before it is returned, and the caller gets the same object that was
		// queued.
		ThreadManager.getInstance().pushRecord(rec);
		return rec;
	}
}
