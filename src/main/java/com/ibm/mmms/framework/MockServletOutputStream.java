/*
 * Keeps every byte written in a growing in-memory buffer with no size limit and no flush needed.
 * getOutput decodes the whole buffer as UTF-8 on each call.
 */
package com.ibm.mmms.framework;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

/**
 * An output stream that keeps what is written in memory, for internal calls
 *
 */
public class MockServletOutputStream extends ServletOutputStream {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	/**
	 * Reading does not clear the buffer, so a second call returns the same text plus anything
	 * written since the first.
	 */
	public String getOutput() {
		try {
			return buffer.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return buffer.toString();
		}
	}
}
