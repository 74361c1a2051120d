/*
 * Stand-in for the host's JSON object class (not served by any registry): a HashMap of the
 * members of a JSON object; JSONArray parses into it and serializes it.
 */
package com.ibm.json.java;

import java.util.HashMap;

@SuppressWarnings({"rawtypes", "serial"})
public class JSONObject extends HashMap {
}
