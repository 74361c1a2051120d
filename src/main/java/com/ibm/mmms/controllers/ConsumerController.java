package com.ibm.mmms.controllers;

import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.models.Consumer;
import com.ibm.mmms.models.Group;
import com.ibm.mmms.models.Limit;
import com.ibm.mmms.models.Service;
import com.ibm.mmms.models.Vendor;
import com.ibm.mmms.plugins.loaders.LoaderFactory;
import com.ibm.mmms.utils.Helper;
import com.ibm.mmms.view.ConsumerView;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConsumerController extends DefaultController {

	public final String self = "Consumer";

	/**
	 * <b>Package</b> com.ibm.mmms.controllers<br/>
	 * <b>Class</b> ConsumerController<br/>
	 * <b>Usage</b> Provide consumer actions through API<br/>
	 */
	private static final Log log = LogFactory.getLog(ConsumerController.class);
	private static boolean isDebug = log.isDebugEnabled();
	
	private ConsumerView view = new ConsumerView(this);

	public ConsumerController(Hashtable<String, String> params) {
		super(params);
	}

	/**
	 * Method <b>registerAction</b><br/>
	 * <b>Action defined as</b> (/register)<br/>
	 * <b>Required Variables</b><br/>
	 * name, (REQUIRED) we use this to identify your account and validate your
	 * account<br/>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure
	 * your account and the request is valid<br/>
	 * consumerxml, (REQUIRED) we use this as the definition of your consumer
	 * being added into the system<br/>
	 * 
	 * @return Response
	 */
	public Response registerAction() {
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cdrdata = getParam("consumerxml");

		if (!Helper.validate(name))
			return view.error(101);

		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cdrdata))
			return view.error(205);

		Vendor v = modelFactory.getVendorModel(name);

		if (!v.exists())
			return view.error(107);

		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Document xml = loadXml(cdrdata);
		if(xml == null){
			return view.error(0);
		}
		
		NodeList root = xml.getElementsByTagName("ConsumerRegistration");
		// Process
		if (root.getLength() > 0) {
			NodeList nl = xml.getElementsByTagName("consumer");
			int length = nl.getLength();
			if(length < 1){
				return view.error(206);
			}
			Vector<Consumer> consumers = new Vector<Consumer>();
			for(int i=0;i<length;i++){
				Element consumer = (Element) nl.item(i);
				// Consumer ConsumerRegistration
				String cname = getElementText(consumer, "Name");
				if (!Helper.validate(cname))
					return view.error(201);
				
				String cemail = getElementText(consumer, "Email");
				if (!Helper.validate(cemail))
					return view.error(208);
				
				// ConsumerID is optional
				String cid = null;
				try{
					Element consumerid = (Element) consumer.getElementsByTagName("ConsumerID").item(0);
					cid = consumerid.getTextContent();
				}catch(Exception e){}
				
				int groupint ;
				try{
					Element group = (Element) consumer.getElementsByTagName("GroupID").item(0);
					// Group
					String groupid = group.getTextContent();
					groupint = Integer.parseInt(groupid);
				}catch(Exception e){
					groupint = -1;
				}
				
				// Set up object
				Consumer c = modelFactory.getConsumerModel(cname,cemail,vpk,groupint,cid,null);
				if(c.exists() && !c.isNew()){
					return view.error(202);
				}
				// if we get this far and do not have a refkey it means
				// we have already failed somewhere
				if(!Helper.validate(c.getConsumerId()))
					return view.error(209);
				
				NodeList servicelist = consumer.getElementsByTagName("service");
				int length2 = servicelist.getLength();
				if(length2 < 1){
					consumers.add(c);
					continue;
				}
				
				for(int j=0;j<length2;j++){
					Element service = (Element) servicelist.item(j);
					
					// Service - Key:
					String servicekey_name = getElementText(service, "Key");
					
					
					// verify its an active service
					Service s = modelFactory.getServiceModel(servicekey_name);
					if(!s.exists()){
						return view.error(210);
					}
					// limits are set on this vendor's services only
					if(!s.vendorAccess(v))
						return view.error(568);
					
					// Service Limits - Type:
					Element limit = (Element) service.getElementsByTagName("Limit").item(0);
					if(limit == null)
						return view.error(299);
					Element type = (Element) limit.getElementsByTagName("Type").item(0);
					String type_name = type.getTextContent();
					// Service Limits - Value:
					Element value = (Element) limit.getElementsByTagName("Value").item(0);
					String value_name = value.getTextContent();
					
					if(type_name.equals("-1")){
						// this limit is unlimited
						value_name = "-1";
					}
					// Execute
					Limit l = modelFactory.getConsumerLimitModel(c.getConsumerId(),servicekey_name);
					l.setKey(type_name);
					l.setValue(value_name);
				}
				
				if(isDebug)
					log.debug("Found name: " + cname + "\n AND email: "+ cemail);
				
				
				
				consumers.add(c);
			}
			// return success
			return view.registerSuccess(consumers);
			
		} else {
			
			root = xml.getElementsByTagName("ConsumerServiceRegistration");
			if (root.getLength() > 0) {
				NodeList nl = xml.getElementsByTagName("consumer");
				int length = nl.getLength();
				if(length < 1){
					return view.error(206);
				}
				
				Vector<Consumer> consumers = new Vector<Consumer>();
				for(int i=0;i<length;i++){
					Element consumer = (Element) nl.item(i);
					
					Element consumerid = (Element) consumer.getElementsByTagName("ConsumerID").item(0);
					String cid = consumerid.getTextContent();
					// verify a valid cid
					if (!Helper.validate(cid))
						return view.error(203);
					
					Consumer c = modelFactory.getConsumerModel(null,null,vpk,-1,cid,null);
					if(!c.exists()){
						return view.error(0);
					}
					
					NodeList servicelist = consumer.getElementsByTagName("service");
					int length2 = servicelist.getLength();
					if(length2 < 1){
						return view.error(206);
					}
					
					for(int j=0;j<length2;j++){
						Element service = (Element) servicelist.item(j);
						// Service - Key:
						String servicekey_name = getElementText(service, "Key");
						
						// verify its an active service of this vendor
						Service s = modelFactory.getServiceModel(servicekey_name);
						if(!s.exists()){
							return view.error(210);
						}
						if(!s.vendorAccess(v))
							return view.error(568);
						
						// Service Limits - Type:
						Element limit = (Element) service.getElementsByTagName("Limit").item(0);
						if(limit == null)
							return view.error(299);
						Element type = (Element) limit.getElementsByTagName("Type").item(0);
						String type_name = type.getTextContent();
						// Service Limits - Value:
						Element value = (Element) limit.getElementsByTagName("Value").item(0);
						String value_name = value.getTextContent();
						
						if(type_name.equals("-1")){
							// this limit is unlimited
							value_name = "-1";
						}
						
						// replace any existing limit for this service
						Limit l = modelFactory.getConsumerLimitModel(c.getConsumerId(),servicekey_name);
						if(l.exists()){
							l.remove();
							l = modelFactory.getConsumerLimitModel(c.getConsumerId(),servicekey_name);
							if(l.exists()){
								return view.error(0);
							}
						}
						l.setKey(type_name);
						l.setValue(value_name);
						
						
						
					}
					consumers.add(c);
				}
				
				// return success
				return view.registerSuccess(consumers);
				
			}
		}
		
		return view.error(999);

	}
	
	/**
	 * Method <b>importAction</b><br>
	 * <b>Action</b> (/import) used to import consumers through a loader plugin<br>
	 * <b>URL</b> /import<br>
	 * <b>Required Variables</b><br>
	 * name, we use this to identify your account and validate your account<br>
	 * vpk, we use this as the authentication component to ensure your account
	 * and the request is valid<br> <br>
	 * importDefinitionXML, (REQUIRED) we use this as the definition of the
	 * service and the connection to import the consumers from<br>
	 * 
	 * @return Response
	 */
	public Response importAction() {
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String importXml = getParam("importDefinitionXML");

		if (!Helper.validate(name))
			return view.error(101);

		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(importXml))
			return view.error(0);

		Vendor v = modelFactory.getVendorModel(name);

		if (!v.exists())
			return view.error(107);

		if (!v.authenticateVendorKey(vpk))
			return view.error(119);

		Document xml = loadXml(importXml);
		if(xml == null){
			return view.error(0);
		}
		
		// Process
		NodeList nl = xml.getElementsByTagName("service");
		int length = nl.getLength();
		if(length < 1){
			return view.error(0);
		}
		
		Element node = (Element) nl.item(0);
		String sid = "";
		String limittype = "";
		String limitvalue = "";
		Response res = new Response();
		
		try {
			Element servicekey = (Element) node.getElementsByTagName("Key").item(0);
			sid = servicekey.getTextContent();
			Element limit = (Element) node.getElementsByTagName("Limit").item(0);
			Element type = (Element) limit.getElementsByTagName("Type").item(0);
			limittype = type.getTextContent();
			Element value = (Element) limit.getElementsByTagName("Value").item(0);
			limitvalue = value.getTextContent();
			if(limittype.equals("-1")){
				limitvalue = "-1";
			}
		} catch (Exception e) {
			log.warn("Problems getting offering limit data out of xml",e);
		}
		// Verify the service exists
		Service s = modelFactory.getServiceModel(sid);
		if(!s.exists()){
			return view.error(210);
		}
		
		nl = xml.getElementsByTagName("connection");
		length = nl.getLength();
		if(length < 1){
			return view.error(0);
		}
		
		node = (Element) nl.item(0);
		String pluginLoader = "";
		String connectInfo = "";
		String mapDef = "";
		
		try {
			// plugin
			pluginLoader = node.getElementsByTagName("ConsumerPluginLoaderClass").item(0).getTextContent();
			
			//conn data
			connectInfo = node.getElementsByTagName("SourceInfo").item(0).getTextContent();

			// map doc
			mapDef = node.getElementsByTagName("SourceMap").item(0).getTextContent();
			
			// with the plugin name we will instantiate
			// the correct plugin for usage with the user definition
			// return consumer registration xml
			String loadXml = LoaderFactory.getLoaderInstance(pluginLoader, connectInfo, mapDef,sid,limittype,limitvalue).execute();
			
			if(loadXml != null){
				
				putParam("consumerxml", loadXml);
				
				return registerAction();
			}else{
				res.setBody("Failed");
			}
		} catch (Exception e) {
			log.error("Error getting datasource info out of import xml",e);
			res = view.error(0);
		}
		
		return res;

	}

	/**
	 * Method <b>authAction</b><br>
	 * <b>Action</b> (/auth) part of the API, used to authenticate the user to a
	 * service by cid (consumer id)<br>
	 * <b>URL</b> /auth<br>
	 * <b>Required Variables</b><br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * sid, this is the service that the user is trying to authenticate for<br>
	 * 
	 * @return Response
	 */
	public Response authAction() {
		// Process Inputs
		String sid = getParam("sid");
		String cid = getParam("cid");

		if (!Helper.validate(sid))
			return view.error(501);

		if (!Helper.validate(cid))
			return view.error(203);
		
		// Get Service object if valid
		Service s = modelFactory.getServiceModel(sid);
		if(!s.exists()){
			return view.error(505);
		}

		Consumer c = modelFactory.getConsumerModel(null,null,null,0,cid,sid);
		if (!c.exists())
			return view.error(204);

		// BlackList Check
		if(s.isBlackListed("cid", cid))
			return view.error(211);
		
		// Process
		int gid = c.getGroupId();
		if(gid != -1){
			Limit gl = modelFactory.getGroupLimitModel(gid,sid);
			return gl!=null && gl.hasAccess() ? view.authSuccess(gl.getKey(),gl.getValue(),gl.getUsed(),"Group") : view.error(211);
		}
		
		Limit l = c.authenticateToService(sid);
		
		// Process Results
		return l!=null && l.hasAccess() ? view.authSuccess(l.getKey(),l.getValue(),l.getUsed(),"Consumer") : view.error(211);
	}
	
	/**
	 * Method <b>listservicesAction</b><br>
	 * <b>Action</b> (/listservices) This will return consumer info and their service/limits<br>
	 * 
	 * <b>URL</b> /listservices<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * 
	 * @return Response
	 */
	public Response listservicesAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cid))
			return view.error(203);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,0,cid,null);
		if (!c.exists())
			return view.error(204);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		Vector<Limit> limits = c.getLimits();
		if(limits == null)
			return view.error(0);
		
		return view.listservicesSuccess(cid,limits,getParam("ritaurl") + "/api/consumer/auth");
	}
	
	/**
	 * Method <b>removeserviceAction</b><br>
	 * <b>Action</b> (/removeservice) used to remove offerings from users that shouldn't have access anymore<br>
	 * 
	 * <b>URL</b> /removeservice<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * sid, (REQUIRED) this is the service that the user is trying to remove this offering from<br>
	 * 
	 * @return Response
	 */
	public Response removeserviceAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sid = getParam("sid");
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cid))
			return view.error(203);
		
		if (!Helper.validate(sid))
			return view.error(504);
		
		// Process
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		// Vendor level access
		Service s = modelFactory.getServiceModel(sid);
		if(!s.exists())
			return view.error(541);
		if(!s.vendorAccess(v))
			return view.error(568);
		
		Consumer c = modelFactory.getConsumerModel(null,null,null,0,cid,sid);
		if (!c.exists())
			return view.error(207);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		// remove
		return c.removeServiceAccess() ? view.removeServiceSuccess(c,s) : view.error(0);
	}
	
	/**
	 * Method <b>removegroupAction</b><br>
	 * <b>Action</b> (/removegroup) used to remove users from groups<br>
	 * 
	 * <b>URL</b> /removegroup<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * gid, (REQUIRED) this is the group that the user should be removed from<br>
	 * 
	 * @return Response
	 */
	public Response removegroupAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sgid = getParam("gid");
		int gid;
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cid))
			return view.error(203);
		
		if (!Helper.validate(sgid))
			return view.error(0);
		
		try {
			gid  = Integer.parseInt(sgid);
		}catch (Exception e) {
			return view.error(0);
		}
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,gid,cid,null);
		if (!c.exists())
			return view.error(207);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		// Verify group
		Group g = modelFactory.getGroupModel(gid);
		if(!g.exists())
			return view.error(307);
		// Vendor level access
		if(!g.vendorAccess(v))
			return view.error(0);
		
		// Process
		return c.removeGroupAccess() ? view.removeGroupSuccess(c,g) : view.error(0);
	}
	
	/**
	 * Method <b>changegroupAction</b><br>
	 * <b>Action</b> (/changegroup) used to re-assign consumers to a new group<br>
	 * 
	 * <b>URL</b> /changegroup<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, (REQUIRED) this is the refkey that identifies the user in your system<br>
	 * oldgid, (REQUIRED) this is the old group that the user belonged too, we use this for access<br>
	 * newgid, (REQUIRED) this is the new group that the user should be re-assigned to<br>
	 * 
	 * @return Response
	 */
	public Response changegroupAction(){
		String oldgid = getParam("oldgid");
		String newgid = getParam("newgid");
		
		// use remove; its error stops the change
		this.putParam("gid", oldgid);
		Response removed = this.removegroupAction();
		if(removed.getStatus() != 200)
			return removed;
		
		// use register
		this.putParam("gid", newgid);
		return this.registergroupAction();
	}
	
	/**
	 * Method <b>registergroupAction</b><br>
	 * <b>Action</b> (/registergroup) used to add users to groups<br>
	 * 
	 * <b>URL</b> /registergroup<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * gid, (REQUIRED) this is the group that the user should be assigned to<br>
	 * 
	 * @return Response
	 */
	public Response registergroupAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sgid = getParam("gid");
		int gid;
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cid))
			return view.error(203);
		
		if (!Helper.validate(sgid))
			return view.error(0);
		
		try {
			gid  = Integer.parseInt(sgid);
		}catch (Exception e) {
			return view.error(0);
		}
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,gid,cid,null);
		if (!c.exists())
			return view.error(207);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		// Verify group
		Group g = modelFactory.getGroupModel(gid);
		if(!g.exists())
			return view.error(307);
		// Vendor level access
		if(!g.vendorAccess(v))
			return view.error(0);
		
		// Process
		return c.setGroupId(gid) ? view.registergroupSuccess(c,g) : view.error(212);
	}
	
	/**
	 * Method <b>getgroupAction</b><br>
	 * <b>Action</b> (/getgroup) used to get current users group<br>
	 * 
	 * <b>URL</b> /getgroup<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * 
	 * @return Response
	 */
	public Response getgroupAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);

		if (!Helper.validate(cid))
			return view.error(203);
		
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,0,cid,null);
		if (!c.exists())
			return view.error(207);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		// Verify group
		int gid = c.getGroupId();
		Group g = modelFactory.getGroupModel(gid);
		if(!g.exists())
			return view.error(307);
		// Vendor level access
		if(!g.vendorAccess(v))
			return view.error(0);
		
		// Process
		return view.getgroupSuccess(c,g);
	}
	
	/**
	 * Method <b>registerlimitAction</b><br>
	 * <b>Action</b> (/registerlimit) used to register consumer limit<br>
	 * 
	 * <b>URL</b> /registerlimit<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * sid, this is the idkey that identifies the service being assigned with this limit<br>
	 * limittype, (REQUIRED) the type of limit assigned to this service id for this consumer<br>
	 * limitvalue, (REQUIRED unless limittype is unlimited) the value assigned to the limit assigned to this service id for this consumer<br>
	 * 
	 * @return Response
	 */
	public Response registerlimitAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		String sid = getParam("sid");
		String limitType = getParam("limittype");
		String limitValue = getParam("limitvalue");
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);
		
		if (!Helper.validate(cid))
			return view.error(203);
		
		if (!Helper.validate(sid))
			return view.error(504);
		
		if (!Helper.validate(limitType))
			return view.error(0);
		
		if (!Helper.validate(limitValue) && !limitType.equals("unlimited"))
			return view.error(0);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,0,cid,null);
		if (!c.exists())
			return view.error(207);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		// Process
		return c.addLimit(sid,limitType,limitValue) ? view.registerlimitSuccess(c) : view.error(0);
	}
	
	/**
	 * Method <b>removelimitAction</b><br>
	 * <b>Action</b> (/removelimit) used to remove a consumer limit, same as /removeservice<br>
	 * 
	 * <b>URL</b> /removelimit<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * sid, this is the service whose limit is removed<br>
	 * 
	 * @return Response
	 */
	public Response removelimitAction(){
		// Process
		return removeserviceAction();
	}
	
	/**
	 * Method <b>deleteAction</b><br>
	 * <b>Action</b> (/delete) used to remove consumer <br>
	 * <b>URL</b> /delete<br>
	 * <b>Required Variables</b><br>
	 * name, (REQUIRED) we use this to identify your account and validate your account<br>
	 * vpk, (REQUIRED) we use this as the authentication component to ensure your account and the request is valid<br>
	 * cid, this is the refkey that identifies the user in your system<br>
	 * 
	 * @return Response
	 */
	public Response deleteAction(){
		// Process Inputs
		String name = getParam("name");
		String vpk = getParam("vpk");
		String cid = getParam("cid");
		
		if (!Helper.validate(name))
			return view.error(101);
		
		if (!Helper.validate(vpk))
			return view.error(105);
		
		if (!Helper.validate(cid))
			return view.error(203);
		
		Vendor v = modelFactory.getVendorModel(name);
		if (!v.exists())
			return view.error(107);
		if (!v.authenticateVendorKey(vpk))
			return view.error(119);
		
		Consumer c = modelFactory.getConsumerModel(null,null,vpk,0,cid,null);
		if (!c.exists())
			return view.error(0);
		
		// Vendor level access
		if(!c.vendorAccess(v))
			return view.error(111);
		
		// Process
		return c.remove() ? view.deleteSuccess() : view.error(239);
	}

	@Override
	public String identity() {
		return self;
	}

}
