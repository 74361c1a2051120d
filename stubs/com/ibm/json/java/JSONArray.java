/*
 * Stand-in for the host's JSON array class (not served by any registry): an ArrayList that parses
 * and serializes JSON through Gson. Integral numbers parse as Long, others as Double.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Parses text or UTF-8 bytes with Gson, converts the tree recursively into JSONArray, JSONObject,
 * Boolean, Long, Double or String values, and throws IOException on a non-array top level or a
 * Gson parse error; serialize keeps null members.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class JSONArray extends ArrayList {

	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public static JSONArray parse(String s) throws IOException {
		return parse(new StringReader(s));
	}

	public static JSONArray parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, "UTF-8"));
	}

	private static JSONArray parse(Reader r) throws IOException {
		try {
			Object o = convert(JsonParser.parseReader(r));
			if (!(o instanceof JSONArray)) throw new IOException("Not a JSON array");
			return (JSONArray) o;
		} catch (JsonParseException e) {
			throw new IOException(e);
		}
	}

	static Object convert(JsonElement e) {
		if (e == null || e.isJsonNull()) return null;
		if (e.isJsonArray()) {
			JSONArray a = new JSONArray();
			for (JsonElement x : (JsonArray) e) a.add(convert(x));
			return a;
		}
		if (e.isJsonObject()) {
			JSONObject o = new JSONObject();
			for (Map.Entry<String, JsonElement> x : ((JsonObject) e).entrySet()) o.put(x.getKey(), convert(x.getValue()));
			return o;
		}
		JsonPrimitive p = (JsonPrimitive) e;
		if (p.isBoolean()) return p.getAsBoolean();
		if (p.isNumber()) {
			String t = p.getAsString();
			try {
				return Long.valueOf(t);
			} catch (NumberFormatException ex) {
				return Double.valueOf(t);
			}
		}
		return p.getAsString();
	}

	public String serialize() throws IOException {
		return GSON.toJson(this);
	}
}
