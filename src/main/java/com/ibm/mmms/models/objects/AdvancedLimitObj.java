package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * A limit of an export: a metric between two bounds, or a metric that matches a pattern
 *    
 */
public class AdvancedLimitObj implements ModelObj, Serializable {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private String _type;
	private String _metric;
	private double _start;
	private double _end;
	private String _regex = null;
	
	/**
	 * A range limit. Its bounds are numbers, and it is of type int whatever the metric's type
	 */
	public AdvancedLimitObj(String type, String metric, double start, double end) {
		_type = "int";
		_metric = metric;
		_start = start;
		_end = end;
	}
	
	/**
	 * A match limit
	 */
	public AdvancedLimitObj(String type, String metric, String regex) {
		_type = type;
		_metric = metric;
		_regex = regex;
	}

	public String getType() {
		return _type;
	}

	public String getMetric() {
		return _metric;
	}

	public double getStart() {
		return _start;
	}

	public double getEnd() {
		return _end;
	}

	/**
	 * The pattern of a match limit; null for a range limit
	 */
	public String getRegex() {
		return _regex;
	}

	public String getIdentityKey() {
		return "";
	}
}
