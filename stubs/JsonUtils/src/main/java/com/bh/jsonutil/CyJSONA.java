// Stand-in for JsonUtils: IJSONA on an org.json JSONArray.
package com.bh.jsonutil;

import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;

import java.util.Iterator;
import java.util.stream.IntStream;

import org.json.JSONArray;

final class CyJSONA implements IJSONA {
	final JSONArray arr;

	CyJSONA(JSONArray arr) {
		this.arr = arr;
	}

	@Override
	public int length() {
		return arr.length();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(int index) {
		return (T) CyJsonUtilFactory.wrap(arr.opt(index));
	}

	@Override
	public IJSONO getJSONO(int index) {
		return get(index) instanceof IJSONO obj ? obj : null;
	}

	@Override
	public void append(Object value) {
		arr.put(CyJsonUtilFactory.unwrap(value));
	}

	@Override
	public Iterator<Object> iterator() {
		return IntStream.range(0, length()).mapToObj(this::get).iterator();
	}

	@Override
	public String toString() {
		return arr.toString();
	}
}
