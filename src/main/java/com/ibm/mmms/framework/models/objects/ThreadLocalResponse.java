package com.ibm.mmms.framework.models.objects;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the servlet response of the current thread, so that a streaming builder can write to it directly
 *
 */
public class ThreadLocalResponse {
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mmms\n(C) Copyright Example Corp. 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	private static ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();
	private static ThreadLocal<Boolean> sent = new ThreadLocal<Boolean>();

	/**
	 * Binds the response to this thread and marks it as not written yet
	 */
	public static void setResponse(HttpServletResponse r) {
		response.set(r);
		sent.set(Boolean.FALSE);
	}

	/**
	 * True once anything was written through append or send
	 */
	public static boolean wasSent() {
		return Boolean.TRUE.equals(sent.get());
	}

	public static void append(String s) throws IOException {
		stream().write(s.getBytes("UTF-8"));
		sent.set(Boolean.TRUE);
	}

	public static void send() throws IOException {
		stream().flush();
		sent.set(Boolean.TRUE);
	}

	public static void setType(String type) {
		HttpServletResponse r = response.get();
		if (r != null) r.setContentType(type);
	}

	public static void setHeader(String name, String value) {
		HttpServletResponse r = response.get();
		if (r != null) r.setHeader(name, value);
	}

	private static OutputStream stream() throws IOException {
		HttpServletResponse r = response.get();
		if (r == null) throw new IOException("No response bound to this thread");
		return r.getOutputStream();
	}
}
