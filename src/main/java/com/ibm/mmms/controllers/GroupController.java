/*
 * Request handlers let a vendor manage groups of users and each group's limits on services, and
 * let a caller check a group's access to a service. Each action reads request parameters through
 * getParam and checks them with Helper.validate. It returns a numbered error from the shared
 * GroupView at the first failed check. All actions except authAction then load the vendor by name
 * and check its key before any group or service work. Group, Service and Limit models come from
 * modelFactory, and every reply is built by the view created in the constructor.
 */
package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.GroupView;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Methods dealing with admin governed user groups.
 *
 */
public class GroupController extends DefaultController {
	/**
	 * Name that identity() reports for this controller.
	 */
	public final String self = "Group";

	private static final Log log = LogFactory.getLog(GroupController.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not change these
	 * debug guards.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	/**
	 * Builds every success and error response; it is created with this controller in the
	 * constructor.
	 */
	private GroupView view;

	public GroupController(Hashtable<String,String> params) {
		super(params);

		view = new GroupView(this);
	}

	/**
	 * Registers groups and their service limits from the posted group XML.
	 */
	public Response registerAction() {
		// Needs the vendor name, the vendor key (vpk) and the group XML; the vendor must exist and
		// its key must match before the XML is parsed.
		String name, vpk, cdrdata;
		name = getParam("name");
		vpk = getParam("vpk");
		cdrdata = getParam("groupxml");

		if(!Helper.validate(name)) return view.error(101);
		if(!Helper.validate(vpk)) return view.error(105);
		if(!Helper.validate(cdrdata)) return view.error(301);

		Vendor v = modelFactory.getVendorModel(name);
		if(!v.exists()) return view.error(107);
		if(!v.authenticateVendorKey(vpk)) return view.error(119);

		Document xml = loadXml(cdrdata);
		// loadXml returning null means the posted text could not be used as a document, reported
		// as error 0.
		if(xml == null) return view.error(0);

		// Only a GroupRegistration root is processed; any other root, including
		// GroupServiceRegistration, ends at error 999.
		NodeList root = xml.getElementsByTagName("GroupRegistration");
		if(root.getLength() > 0) {
			NodeList nl;
			int i, length;

			nl = xml.getElementsByTagName("group");
			length = nl.getLength();
			if(length < 1) {
				return view.error(302);
			} else {
				// create
				Vector<Group> groups = new Vector<Group>();
				// Groups are handled in document order, and any failure returns one error for the
				// whole request instead of a partial list.
				for(i=0;i<length;i++) {
					Element group = (Element) nl.item(i);
					Element groupname = (Element) group.getElementsByTagName("Name").item(0);
					String gname = groupname.getTextContent();
					if(!Helper.validate(gname)) return view.error(201);
					Element groupdesc = (Element) group.getElementsByTagName("Description").item(0);
					String gdesc = groupdesc.getTextContent();
					if(!Helper.validate(gdesc)) return view.error(0);

					Group g = modelFactory.getGroupModel(gname,gdesc,vpk);
					// A group that already existed before this call (exists but not new) is
					// refused with 399; a new group must have an id that validates as text, for
					// example 12 becomes "12".
					if(g.exists() && !g.isNew()) {
						return view.error(399);
					} else {
						// make sure the group got an id
						if(!Helper.validate(""+g.getId())) return view.error(399);
					}

					// so we have a group, now for services
					NodeList servicelist = group.getElementsByTagName("service");
					// A group with no service elements is still accepted and reported.
					int length2 = servicelist.getLength();
					if(length2 < 1) {
						// not a big deal, we just wanted to create groups, dont raise errors
						groups.add(g);
					} else {
						// Each service needs a Key, plus a Limit holding Type and Value; the key
						// must name an existing service, or error 0 is returned.
						for(int j=0; j<length2; j++) {
							Element service = (Element) servicelist.item(j);
							Element servicekey = (Element) service.getElementsByTagName("Key").item(0);
							String servicekey_name = servicekey.getTextContent();

							// the service must exist
							Service s = modelFactory.getServiceModel(servicekey_name);
							if(!s.exists()) {
								return view.error(0);
							}

							Element limit = (Element) service.getElementsByTagName("Limit").item(0);
							Element type = (Element) limit.getElementsByTagName("Type").item(0);
							String type_name = type.getTextContent();

							Element value = (Element) limit.getElementsByTagName("Value").item(0);
							String value_name = value.getTextContent();

							// this limit is unlimited
							if(type_name.equals("-1")) value_name = "-1";

							// replace any existing limit for this service
							Limit l = modelFactory.getGroupLimitModel(g.getId(), servicekey_name);
							// An existing limit for this group and service is removed and fetched
							// again, and it must be gone, so the new type and value replace it
							// instead of adding a second one.
							if(l.exists()) {
								l.remove();
								l = modelFactory.getGroupLimitModel(g.getId(), servicekey_name);
								if(l.exists()) {
									return view.error(0);
								}
							}

							// A Type of "-1" has already forced the value to "-1", so an unlimited
							// limit stores -1 for both no matter what Value held.
							l.setKey(type_name);
							l.setValue(value_name);
						}

						// collate our groups to our final response
						groups.add(g);
					}
				}

				// The reply lists every group in document order, with or without services.
				return view.registerSuccess(groups);
			}

		} else {
			root = xml.getElementsByTagName("GroupServiceRegistration");
			if(root.getLength() > 0) {
				// not handled yet
			}
		}

		return view.error(999);
	}

	/**
	 * If you don't wanna use the better xml method. Do this.
	 */
	public Response registerlimitAction() {
		// Sets one limit from plain request parameters instead of XML.
		String name, vpk, sgid, sid, limitType, limitValue;

		name = getParam("name");
		vpk = getParam("vpk");
		sgid = getParam("gid");
		sid = getParam("sid");
		limitType = getParam("limittype");
		limitValue = getParam("limitvalue");

		if(!Helper.validate(name)) return view.error(101);
		if(!Helper.validate(vpk)) return view.error(105);
		if(!Helper.validate(sgid)) return view.error(0);
		if(!Helper.validate(sid)) return view.error(504);
		if(!Helper.validate(limitType)) return view.error(0);
		// limitvalue may be empty only when limittype is exactly "unlimited".
		if(!Helper.validate(limitValue) && !limitType.equals("unlimited")) return view.error(0);

		Vendor v = modelFactory.getVendorModel(name);
		if(!v.exists()) return view.error(107);
		if(!v.authenticateVendorKey(vpk)) return view.error(119);

		int gid;
		try {
			gid = Integer.parseInt(sgid);
		} catch(NumberFormatException e) {
			if(isDebug) log.debug("gid wasnt an int");

			return view.error(0);
		}
		// The group is looked up by its numeric id, and the authenticated vendor must have access
		// to it (111 otherwise).
		Group g = modelFactory.getGroupModel(null, null, vpk, gid);
		if(!g.exists()) return view.error(0);
		if(!g.vendorAccess(v)) return view.error(111);

		if(g.addLimit(sid, limitType, limitValue)) {
			return view.registerlimitSuccess(g);
		}
		
		return view.error(0);
	}

	/**
	 * Checks whether a group has access to a service.
	 */
	public Response authAction() {
		// Needs no vendor credentials, only the service id and the group id.
		String sid = getParam("sid");
		String gid = getParam("gid");

		if(!Helper.validate(sid)) return view.error(501);
		if(!Helper.validate(gid)) return view.error(0);

		Service s = modelFactory.getServiceModel(sid);
		if(!s.exists()) return view.error(0);

		// -1 marks a gid that is not a number, so both "abc" and a literal "-1" end at error 311.
		int gidd = -1;
		try { gidd = Integer.parseInt(gid); } catch(Exception e) {}
		if(gidd != -1) {
			Limit gl = modelFactory.getGroupLimitModel(gidd, sid);
			// On access, the reply carries the limit's key, value and used amount.
			return gl != null && gl.hasAccess() ? view.authSuccess(gl.getKey(), gl.getValue(), gl.getUsed()) : view.error(311);

		} else {
			return view.error(311);
		}
	}

	/**
	 * Call for listing which service a vendors group has, and to gain the service key that is needed for auth
	 */
	public Response listservicesAction() {
		String name, vpk, gid;

		name = getParam("name");
		vpk = getParam("vpk");
		gid = getParam("gid");

		if(!Helper.validate(name)) return view.error(101);
		if(!Helper.validate(vpk)) return view.error(105);
		// On top of the vendor checks, gid must parse as an int and the group must belong to that
		// vendor.
		if(!Helper.validate(gid)) return view.error(303);

		int id;
		try {
			id = Integer.parseInt(gid);
		} catch(NumberFormatException e) {
			if(isDebug) log.debug("gid wasnt an int");

			return view.error(0);
		}

		Vendor v = modelFactory.getVendorModel(name);
		if(!v.exists()) return view.error(107);
		if(!v.authenticateVendorKey(vpk)) return view.error(119);

		Group g = modelFactory.getGroupModel(id);
		if(!g.exists()) return view.error(0);
		if(!g.vendorAccess(v)) return view.error(111);

		Vector<Limit> limits = g.getLimits();
		// The auth address is the ritaurl parameter plus "/api/group/auth"; for ritaurl "X" it is
		// "X/api/group/auth". A null limit list gives error 0.
		return limits == null ? view.error(0) : view.listservicesSuccess(id, limits, getParam("ritaurl")+"/api/group/auth");
	}

	/**
	 * Removes a group's access to a service
	 */
	public Response removeserviceAction() {
		String name, vpk, gid, sid;

		name = getParam("name");
		vpk = getParam("vpk");
		gid = getParam("gid");
		sid = getParam("sid");

		if(!Helper.validate(name)) return view.error(101);
		if(!Helper.validate(vpk)) return view.error(105);
		if(!Helper.validate(gid)) return view.error(303);
		if(!Helper.validate(sid)) return view.error(504);

		Vendor v = modelFactory.getVendorModel(name);
		if(!v.exists()) return view.error(107);
		if(!v.authenticateVendorKey(vpk)) return view.error(119);

		// The vendor must have access both to the service (541 if missing, 568 if denied) and to
		// the group (207, 111).
		Service s = modelFactory.getServiceModel(sid);
		if(!s.exists()) return view.error(541);
		if(!s.vendorAccess(v)) return view.error(568);

		int id;
		try {
			id = Integer.parseInt(gid);
		} catch(NumberFormatException e) {
			if(isDebug) log.debug("gid wasnt an int");

			return view.error(0);
		}

		Group g = modelFactory.getGroupModel(id);
		if(!g.exists()) return view.error(207);
		if(!g.vendorAccess(v)) return view.error(111);

		return g.removeServiceAccess(sid) ? view.removeServiceSuccess(g, s) : view.error(0);
	}

	/**
	 * Deletes a group
	 */
	public Response deleteAction() {
		String name, vpk, gid;

		name = getParam("name");
		vpk = getParam("vpk");
		gid = getParam("gid");

		if(!Helper.validate(name)) return view.error(101);
		if(!Helper.validate(vpk)) return view.error(105);
		if(!Helper.validate(gid)) return view.error(303);

		int id;
		try {
			id = Integer.parseInt(gid);
		} catch(NumberFormatException e) {
			if(isDebug) log.debug("gid wasnt an int");

			return view.error(0);
		}

		Vendor v = modelFactory.getVendorModel(name);
		if(!v.exists()) return view.error(107);
		if(!v.authenticateVendorKey(vpk)) return view.error(119);

		Group g = modelFactory.getGroupModel(id);
		if(!g.exists()) return view.error(0);
		if(!g.vendorAccess(v)) return view.error(111);

		// A failed remove returns error 329.
		return g.remove() ? view.deleteSuccess() : view.error(329);
	}

	@Override
	public String identity() { return self; }
}
