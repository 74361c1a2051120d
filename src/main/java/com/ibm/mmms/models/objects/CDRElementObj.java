/*
 * Holds one CDR element definition, parsed from a colon-separated string or filled in through
 * setters. The optional enumeration goes into a hashtable that validateEnum checks values against;
 * toString writes the definition back out in the same colon form.
 */
package com.ibm.mmms.models.objects;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CDRElementObj DAO
 * 
 * A single CDR element definition: name, type, whether it is required
 * and an optional enumeration of allowed values.
 * 
 */

public class CDRElementObj implements ModelObj, Serializable {
	static final long serialVersionUID = 1L;

	static final String copyright(){
		return "\n\nLicensed Materials - Property of Examplesoft\n"
			+ "Package: com.ibm.mmms\n"
			+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	}

	/**
	 * en keeps the raw enumeration text as given; the parsed values live in enumeration.
	 */
	private String name, type, value, en, alt;
	private Hashtable<String, String> enumeration = new Hashtable<String, String>();
	private boolean isEnumerated = false;
	/**
	 * Elements are required unless the third field is exactly "false".
	 */
	private boolean required = true;
	private static final Log log = LogFactory.getLog(CDRElementObj.class);

	public CDRElementObj(String element) { // e.g. status:s:true:@open@closed@failed
		// "status:s:true:@open@closed" splits into name status, type s, required true and
		// enumeration "@open@closed"; missing trailing fields keep their defaults.
		String[] args = element.split(":");
		try {
			if (args.length > 0) {
				setName(args[0]);
				if (args.length > 1) {
					setType(args[1]);
					if (args.length > 2) {
						// Any text other than "false", including "no" or "FALSE", leaves the
						// element required.
						if(args[2].equals("false")){
							setRequired(false);
						}
						if (args.length > 3) {
							setEnum(args[3]);
						}
					}
				}
			}
		}
		catch (Exception e) {log.fatal("Failed to create internal cdr element");}
	}
	/**
	 * Built with this constructor, en stays null until setEnum is called.
	 */
	public CDRElementObj(){;} // use setters
	public void setName(String s){name = s;}
	public void setType(String s){type = s;}
	public void setRequired(boolean s){required = s;}
	public void setNickname(String s){alt = s;}
	public String getNickname(){return alt;}
	public void setEnum(String s){ // format @yes@no@maybe
		en = s;
		if (s.length() > 0){
			// The leading "@" produces an empty first part, so "@yes@no" stores "", "yes" and "no"
			// as keys.
			String[] part = s.split("@");
			for(int i = 0; i < part.length; i++){
				enumeration.put(part[i], "1");
			}
			// An empty string changes en but does not turn enumeration on.
			isEnumerated = true;
		}
	}
	public String getEnum(){return en.replace("@", ",");}
	public boolean validateEnum(String s){ // true if key exists in hashes
		if (!required && !isEnumerated){return true;} // optional values with no enumeration
		if (!isEnumerated){return true;} // values with no enumeration are always valid
		// With an enumeration, only stored values pass: "yes" and "" pass for "@yes@no", "maybe"
		// does not.
		return enumeration.get(s) != null;
	}
	public String getName(){return name;}
	public String getType(){return type;}
	public void setValue(String s){value = s;}
	public String getValue(){return value;}
	public boolean isRequired(){return required;}
	public boolean isEnumerated(){return isEnumerated;}
	public String toString(){ // e.g. status:s:true:open@closed@failed
		String ex = "";
		if (!isRequired()){ex = "false";}
		else {ex = "true";}
		if(isEnumerated()){
			ex += ":";
			// Values come out in the hashtable's order, not in the order they were given, so the
			// text can differ from the original definition.
			Enumeration<String> en = enumeration.keys();
			while(en.hasMoreElements()){
				String key = en.nextElement();
				ex += key + "@";
			}
			if (ex.length() > 1){
				// Removes the "@" added after the last value.
				ex = ex.substring(0, ex.length() - 1); // trim off extra @
			}
		}
		return getName() + ":" + getType() + ":" + ex;
	}
	public String getIdentityKey(){return "";}
}
