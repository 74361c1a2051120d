/*
 * Handles a vendor's formula requests. Each action checks its parameters in turn, authenticates
 * the vendor by name and key, and confirms the vendor's access to the offering before it touches a
 * formula. The first failed check returns a numbered error from FormulaView. Registration builds
 * one formula model per formula element of the XML, and deletion loads a formula by its numeric id
 * and removes it.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Formula;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.FormulaView;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Registers and deletes the formulas of an offering.
 */
public class FormulaController extends DefaultController {
	public final String self = "Formula";

	private FormulaView view = new FormulaView(this);

	public FormulaController(Hashtable<String,String> params) {
		super(params);
	}

	/**
	 * Registers the formulas of formulaxml for the offering sid:
	 * &lt;FormulaRegistration&gt;&lt;formula&gt;&lt;Name&gt;n&lt;/Name&gt;&lt;cdr&gt;price&lt;/cdr&gt;&lt;op&gt;multiply&lt;/op&gt;&lt;constant&gt;2&lt;/constant&gt;&lt;/formula&gt;&lt;/FormulaRegistration&gt;
	 */
	public Response registerAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String sid = getParam("sid");
		String formulaXml = getParam("formulaxml");

		// The checks run in order and the first failure decides the code, so a request missing
		// both name and vpk reports 101, not 105.
		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(sid)) return view.error(504);
		if (!Helper.validate(formulaXml)) return view.error(533);

		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		if (!v.authenticateVendorKey(vpk)) return view.error(119);

		Service s = modelFactory.getServiceModel(sid);
		if (!s.exists()) return view.error(541);
		if (!s.vendorAccess(v)) return view.error(568);

		Document xml = loadXml(formulaXml);
		if (xml == null) return view.error(0);

		NodeList nl = xml.getElementsByTagName("formula");
		// A document that parses but holds no formula element is refused with 536 instead of
		// registering nothing.
		if (nl.getLength() < 1) return view.error(536);

		Vector<Formula> formulas = new Vector<Formula>();
		// Any element without a Name, or whose model does not exist, ends the action with error 0,
		// so a success reply covers every formula element of the document.
		for (int i = 0; i < nl.getLength(); i++) {
			String fname = getElementText(nl.item(i), "Name");
			if (!Helper.validate(fname)) return view.error(0);
			Formula f = modelFactory.getFormulaModel(nl.item(i), sid, fname);
			if (!f.exists()) return view.error(0);
			formulas.add(f);
		}
		return view.registerServiceFormulaSuccess(formulas);
	}

	/**
	 * Deletes the formula fid
	 */
	public Response deleteAction() {
		String name = getParam("name");
		String vpk = getParam("vpk");
		String fid = getParam("fid");

		if (!Helper.validate(name)) return view.error(101);
		if (!Helper.validate(vpk)) return view.error(105);
		if (!Helper.validate(fid)) return view.error(561);

		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists()) return view.error(107);
		if (!v.authenticateVendorKey(vpk)) return view.error(119);

		Formula f;
		try {
			// A non-numeric fid such as abc gives 562, the same code as an unknown formula.
			f = modelFactory.getFormulaModel(Integer.parseInt(fid));
		} catch (NumberFormatException e) {
			return view.error(562);
		}
		if (!f.exists()) return view.error(562);

		// The request carries no sid, so access is checked on the formula's own offering, found
		// through its service id.
		Service s = modelFactory.getServiceModel(f.getServiceId());
		if (!s.exists()) return view.error(541);
		if (!s.vendorAccess(v)) return view.error(568);

		return f.remove() ? view.deleteSuccess() : view.error(0);
	}

	@Override
	public String identity() {
		return self;
	}
}
