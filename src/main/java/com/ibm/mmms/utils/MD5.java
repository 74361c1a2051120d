/*
 * Hashes a string with MD5 and renders the digest as lowercase hexadecimal.
 */
package com.ibm.mmms.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MD5 {
	
static final String copyright(){
	return (
		"\n\n"+
		"Licensed Materials - Property of Example Vendor\n"+
		"Package: com.ibm.mmms\n"+
		"(C) Copyright Example Vendor 2009. All Rights Reserved.\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
  	"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" + 
		"\n\n"
	);
}

	private static final Log log = LogFactory.getLog(MD5.class);

	/*
	 * Returns the MD5 hash of the given string as lowercase hex.
	 */
	public static String hash(String str){
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			log.error("No MD5 algorithm found");
		}
		// String.getBytes without arguments uses the platform default charset, so non-ASCII text
		// can hash differently on platforms with different defaults.
		byte[] bytes = md.digest(str.getBytes());
		String bs = "";
		String result = "";
		for (int i=0; i<bytes.length; i++){
			// Masking with 0xFF turns the signed byte into 0 to 255; a value of 10 gives "a",
			// which is padded below to "0a", so the 16-byte digest yields 32 characters.
			bs = Integer.toHexString(0xFF & bytes[i]);
			if (bs.length() == 1){
				bs = 0+bs;
			}
			result += bs;
		}
		
		return result;
	}
}
