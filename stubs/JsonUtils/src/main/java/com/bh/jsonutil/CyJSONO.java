// Stand-in for JsonUtils: IJSONO on an org.json JSONObject; schemas are checked with everit-json-schema.
package com.bh.jsonutil;

import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Nested objects and arrays handed out are live views of this object, not copies.
 */
final class CyJSONO implements IJSONO {
	final JSONObject obj;

	CyJSONO(JSONObject obj) {
		this.obj = obj;
	}

	/**
	 * A key present as written is one part; else "/a/b" is a JSON pointer and "a.b" a dotted path.
	 */
	private String[] path(String key) {
		if (obj.has(key)) {
			return new String[] {key};
		}
		if (!key.startsWith("/")) {
			return key.split("\\.");
		}
		String[] parts = key.substring(1).split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].replace("~1", "/").replace("~0", "~");
		}
		return parts;
	}

	/**
	 * The object or array holding the last part of the path, null when there is none; with create,
	 * missing objects on the way are made.
	 */
	private Object parent(String[] parts, boolean create) {
		Object current = obj;
		for (int i = 0; i < parts.length - 1 && null != current; i++) {
			Object next = child(current, parts[i]);
			if (null == next && create && current instanceof JSONObject container) {
				next = new JSONObject();
				container.put(parts[i], next);
			}
			current = next;
		}
		return current;
	}

	private static Object child(Object container, String part) {
		if (container instanceof JSONObject parent) {
			return parent.opt(part);
		}
		if (container instanceof JSONArray parent && part.matches("\\d+")) {
			return parent.opt(Integer.parseInt(part));
		}
		return null;
	}

	private Object raw(String key) {
		String[] parts = path(key);
		return child(parent(parts, false), parts[parts.length - 1]);
	}

	@Override
	public <T> T get(String key) {
		return get(key, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		Object value = raw(key);
		return null == value ? defaultValue : (T) CyJsonUtilFactory.wrap(value);
	}

	@Override
	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return null == value ? defaultValue : value.toString();
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return get(key) instanceof Number value ? value.intValue() : defaultValue;
	}

	/**
	 * The value under the key when it is of the type, else the default.
	 */
	private <T> T get(String key, Class<T> type, T defaultValue) {
		Object value = get(key);
		return type.isInstance(value) ? type.cast(value) : defaultValue;
	}

	@Override
	public IJSONO getJSONO(String key) {
		return get(key, IJSONO.class, null);
	}

	@Override
	public IJSONO getJSONO(String key, IJSONO defaultValue) {
		return get(key, IJSONO.class, defaultValue);
	}

	@Override
	public IJSONA getJSONA(String key) {
		return get(key, IJSONA.class, null);
	}

	@Override
	public IJSONA getJSONA(String key, IJSONA defaultValue) {
		return get(key, IJSONA.class, defaultValue);
	}

	@Override
	public void put(String key, Object value) {
		String[] parts = path(key);
		String last = parts[parts.length - 1];
		Object parent = parent(parts, true);
		if (parent instanceof JSONObject container) {
			container.put(last, CyJsonUtilFactory.unwrap(value));
		} else if (parent instanceof JSONArray container && last.matches("\\d+")) {
			container.put(Integer.parseInt(last), CyJsonUtilFactory.unwrap(value));
		}
	}

	/**
	 * Merges into the object already under the key, else puts a copy of the value there.
	 */
	@Override
	public void putMerge(String key, IJSONO value) {
		if (raw(key) instanceof JSONObject existing) {
			merge(existing, ((CyJSONO) value).obj);
		} else {
			put(key, CyJsonUtilFactory.copy(((CyJSONO) value).obj));
		}
	}

	@Override
	public void merge(IJSONO other) {
		if (null != other) {
			merge(obj, ((CyJSONO) other).obj);
		}
	}

	/**
	 * The values of from win; objects under the same key merge deeply; what is put is a copy.
	 */
	private static void merge(JSONObject into, JSONObject from) {
		for (String key : from.keySet()) {
			Object value = from.get(key);
			if (value instanceof JSONObject fromChild && into.opt(key) instanceof JSONObject intoChild) {
				merge(intoChild, fromChild);
			} else {
				into.put(key, CyJsonUtilFactory.copy(value));
			}
		}
	}

	@Override
	public Iterator<String> getKeys() {
		return obj.keys();
	}

	@Override
	public Set<String> keySet() {
		return obj.keySet();
	}

	@Override
	public boolean hasKey(String key) {
		return null != raw(key);
	}

	@Override
	public void remove(String key) {
		String[] parts = path(key);
		String last = parts[parts.length - 1];
		Object parent = parent(parts, false);
		if (parent instanceof JSONObject container) {
			container.remove(last);
		} else if (parent instanceof JSONArray container && last.matches("\\d+")) {
			container.remove(Integer.parseInt(last));
		}
	}

	@Override
	public void move(String fromKey, String toKey) {
		Object value = raw(fromKey);
		if (null != value) {
			remove(fromKey);
			put(toKey, value);
		}
	}

	@Override
	public IJSONO getACopy() {
		return new CyJSONO((JSONObject) CyJsonUtilFactory.copy(obj));
	}

	/**
	 * Every key of this is in other with an equal value; objects are compared as subsets.
	 */
	@Override
	public boolean subsetOf(IJSONO other) {
		return null != other && subset(obj, ((CyJSONO) other).obj);
	}

	private static boolean subset(JSONObject part, JSONObject whole) {
		for (String key : part.keySet()) {
			Object value = part.get(key), wholeValue = whole.opt(key);
			boolean same = value instanceof JSONObject partChild && wholeValue instanceof JSONObject wholeChild
					? subset(partChild, wholeChild) : equal(value, wholeValue);
			if (!same) {
				return false;
			}
		}
		return true;
	}

	private static boolean equal(Object value, Object other) {
		if (value instanceof JSONObject container) {
			return container.similar(other);
		}
		if (value instanceof JSONArray container) {
			return container.similar(other);
		}
		if (value instanceof Number number && other instanceof Number otherNumber) {
			return new BigDecimal(number.toString()).compareTo(new BigDecimal(otherNumber.toString())) == 0;
		}
		return value.equals(other);
	}

	@Override
	public boolean isEqual(IJSONO other) {
		return null != other && obj.similar(((CyJSONO) other).obj);
	}

	/**
	 * The messages of the JSON Schema check, empty when this object is valid.
	 */
	@Override
	public List<String> validateJson(InputStream schema) {
		try {
			SchemaLoader.load(new JSONObject(new JSONTokener(schema))).validate(obj);
			return new ArrayList<>();
		} catch (ValidationException ex) {
			return ex.getAllMessages();
		}
	}

	@Override
	public String toString() {
		return obj.toString();
	}
}
