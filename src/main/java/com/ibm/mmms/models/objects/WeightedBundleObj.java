package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * A value of a metric with the number of hits it has and its weight among the others (0 to 10)
 *    
 */
public class WeightedBundleObj implements ModelObj, Serializable {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private String _identifier;
	private String _value;
	private int _occurance;
	private int _weight;
	
	public WeightedBundleObj(String identifier, String value, int occurance, int weight) {
		_identifier = identifier;
		_value = value;
		_occurance = occurance;
		_weight = weight;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public String getValue() {
		return _value;
	}

	public int getOccurance() {
		return _occurance;
	}

	public int getWeight() {
		return _weight;
	}

	public String getIdentityKey() {
		return "";
	}
}
