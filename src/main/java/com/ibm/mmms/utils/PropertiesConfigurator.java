package com.ibm.mmms.utils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Reads and rewrites a file of key=value lines, keeping its order, comments and unknown keys
 */
public class PropertiesConfigurator {
	private Vector<String> lines = new Vector<String>();

	public void readProperties(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			lines.clear();
			String line;
			while ((line = r.readLine()) != null) lines.add(line);
		} finally {
			r.close();
		}
	}

	/**
	 * Returns the trimmed value of the key, or null when the key is absent
	 */
	public String getProperty(String key) {
		int i = indexOf(key);
		if (i < 0) return null;
		String line = lines.get(i);
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * Sets the value of the key, adding it at the end when absent; null is stored as an empty value
	 */
	public void setProperty(String key, String value) {
		String line = key + "=" + (value == null ? "" : value);
		int i = indexOf(key);
		if (i < 0) lines.add(line);
		else lines.set(i, line);
	}

	public void writeProperties(String filePath) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
		try {
			for (String line : lines) w.write(line + "\n");
		} finally {
			w.close();
		}
	}

	private int indexOf(String key) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) continue;
			if (line.substring(0, eq).trim().equals(key)) return i;
		}
		return -1;
	}
}
