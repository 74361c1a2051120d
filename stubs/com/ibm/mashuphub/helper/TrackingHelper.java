/*
 * Stand-in for the Mashup Hub host's tracking helper (not served by any registry): no hub runs
 * here, so no offering has a policy feed.
 */
package com.ibm.mashuphub.helper;

public class TrackingHelper {
	public static String getPolicyFeedUrl(String id) {
		return null;
	}
}
