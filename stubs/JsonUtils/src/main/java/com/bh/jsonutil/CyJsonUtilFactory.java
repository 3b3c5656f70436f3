// Stand-in for JsonUtils: creates IJSONO and IJSONA objects, handing on to org.json.
package com.bh.jsonutil;

import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CyJsonUtilFactory {
	public static final CyJsonUtilFactory juf = new CyJsonUtilFactory();

	private CyJsonUtilFactory() {
	}

	public IJSONO getJSONO() {
		return new CyJSONO(new JSONObject());
	}

	public IJSONA getJSONA() {
		return new CyJSONA(new JSONArray());
	}

	public IJSONO getJSONOFromString(String text) {
		return new CyJSONO(new JSONObject(text));
	}

	public IJSONA getJSONAFromString(String text) {
		return new CyJSONA(new JSONArray(text));
	}

	public IJSONO getJSONOFromInputStream(InputStream stream) {
		return new CyJSONO(new JSONObject(new JSONTokener(stream)));
	}

	public IJSONO getJSONOFromFile(String fileName) {
		try (InputStream stream = Files.newInputStream(Path.of(fileName))) {
			return getJSONOFromInputStream(stream);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Each key holds its list of values as an array.
	 */
	public IJSONO getJSONOFromMap(Map<String, List<String>> map) {
		JSONObject obj = new JSONObject();
		map.forEach((key, values) -> obj.put(key, new JSONArray(values)));
		return new CyJSONO(obj);
	}

	/**
	 * The text parsed as an object, else as an array, else kept as text, under the key "jsonObj".
	 */
	public IJSONO getJSONOWrapped(String text) {
		Object value;
		try {
			value = new JSONObject(text);
		} catch (JSONException notObject) {
			try {
				value = new JSONArray(text);
			} catch (JSONException notArray) {
				value = text;
			}
		}
		return new CyJSONO(new JSONObject().put("jsonObj", value));
	}

	/**
	 * org.json values as this module's types: objects and arrays wrapped, JSON null as null.
	 */
	static Object wrap(Object value) {
		if (value instanceof JSONObject obj) {
			return new CyJSONO(obj);
		}
		if (value instanceof JSONArray arr) {
			return new CyJSONA(arr);
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}

	/**
	 * Values of this module's types as org.json values; a null put removes the key, as in org.json.
	 */
	static Object unwrap(Object value) {
		if (value instanceof CyJSONO obj) {
			return obj.obj;
		}
		if (value instanceof CyJSONA arr) {
			return arr.arr;
		}
		return value;
	}

	/**
	 * A deep copy of objects and arrays; other values are immutable and shared.
	 */
	static Object copy(Object value) {
		if (value instanceof JSONObject obj) {
			JSONObject copy = new JSONObject();
			obj.keySet().forEach(key -> copy.put(key, copy(obj.get(key))));
			return copy;
		}
		if (value instanceof JSONArray arr) {
			JSONArray copy = new JSONArray();
			arr.forEach(each -> copy.put(copy(each)));
			return copy;
		}
		return value;
	}
}
