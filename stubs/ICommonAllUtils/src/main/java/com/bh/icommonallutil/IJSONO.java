// Stand-in for ICommonAllUtils: a JSON object, with only the members that APIUtils calls.
package com.bh.icommonallutil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A key is used as written when present; else "/a/b" is a JSON pointer and "a.b" a dotted path.
 */
public interface IJSONO extends IJSONOA {
	<T> T get(String key);

	<T> T get(String key, T defaultValue);

	String getString(String key, String defaultValue);

	int getInt(String key, int defaultValue);

	IJSONO getJSONO(String key);

	IJSONO getJSONO(String key, IJSONO defaultValue);

	IJSONA getJSONA(String key);

	IJSONA getJSONA(String key, IJSONA defaultValue);

	void put(String key, Object value);

	void putMerge(String key, IJSONO value);

	void merge(IJSONO other);

	Iterator<String> getKeys();

	Set<String> keySet();

	boolean hasKey(String key);

	void remove(String key);

	void move(String fromKey, String toKey);

	IJSONO getACopy();

	boolean subsetOf(IJSONO other);

	boolean isEqual(IJSONO other);

	List<String> validateJson(InputStream schema);
}
