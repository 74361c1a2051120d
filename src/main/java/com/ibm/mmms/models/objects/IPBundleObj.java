package com.ibm.mmms.models.objects;

import java.io.Serializable;

/**
 * An IP address with where it is, the number of hits it has and its weight among the others
 *    
 */
public class IPBundleObj implements ModelObj, Serializable {

	/**
	 * @serial serialization version
	 */
	static final long serialVersionUID = 1L;
	
	private String _ip;
	private String _lat;
	private String _long;
	private int _hits;
	private int _weight;
	
	public IPBundleObj(String ip, String lat, String lon, int hits, int weight) {
		_ip = ip;
		_lat = lat == null ? "" : lat;
		_long = lon == null ? "" : lon;
		_hits = hits;
		_weight = weight;
	}

	public String getIp() {
		return _ip;
	}

	public String getLat() {
		return _lat;
	}

	public String getLong() {
		return _long;
	}

	public int getHits() {
		return _hits;
	}

	public int getWeight() {
		return _weight;
	}

	public String getIdentityKey() {
		return "";
	}
}
