/*
 * Collects what a controller writes in an in-memory MockServletOutputStream, which the caller
 * reads afterwards. Only the content type is kept as state; status, headers, cookies, errors and
 * redirects are accepted and dropped.
 */
package com.ibm.mmms.framework;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response held in memory, handed to the controllers on internal calls
 *
 */
public class MockHttpServletResponse implements HttpServletResponse {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private MockServletOutputStream out = new MockServletOutputStream();
	private PrintWriter writer;
	private String contentType;

	public ServletOutputStream getOutputStream() { return out; }
	public PrintWriter getWriter() throws IOException {
		// The writer is made once and reused, encodes UTF-8 and wraps the same stream, so text and
		// raw bytes share one buffer. Autoflush acts only on println, printf and format, so text
		// from print stays pending until flushBuffer or a flush.
		if (writer == null) writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
		return writer;
	}
	public String getCharacterEncoding() { return "UTF-8"; }
	public void setCharacterEncoding(String e) { }
	public String getContentType() { return contentType; }
	public void setContentType(String t) { contentType = t; }
	public void setContentLength(int len) { }
	public void setBufferSize(int size) { }
	public int getBufferSize() { return 0; }
	/**
	 * Pushes pending writer text into the buffer; a response never asked for a writer has nothing
	 * to flush.
	 */
	public void flushBuffer() { if (writer != null) writer.flush(); }
	public void resetBuffer() { }
	/**
	 * Never reports committed, so callers that check before setting headers or resetting go ahead.
	 */
	public boolean isCommitted() { return false; }
	/**
	 * Clears only the content type; bytes already written stay in the buffer.
	 */
	public void reset() { contentType = null; }
	public void setLocale(Locale l) { }
	public Locale getLocale() { return Locale.getDefault(); }
	public void addCookie(Cookie c) { }
	public boolean containsHeader(String name) { return false; }
	public String encodeURL(String s) { return s; }
	public String encodeRedirectURL(String s) { return s; }
	public String encodeUrl(String s) { return s; }
	public String encodeRedirectUrl(String s) { return s; }
	public void sendError(int sc, String msg) { }
	public void sendError(int sc) { }
	public void sendRedirect(String location) { }
	public void setDateHeader(String name, long date) { }
	public void addDateHeader(String name, long date) { }
	public void setHeader(String name, String value) { }
	public void addHeader(String name, String value) { }
	public void setIntHeader(String name, int value) { }
	public void addIntHeader(String name, int value) { }
	public void setStatus(int sc) { }
	public void setStatus(int sc, String msg) { }
}
