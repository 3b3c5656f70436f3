// Stand-in for ICommonAllUtils: a JSON array, with only the members that APIUtils calls.
package com.bh.icommonallutil;

public interface IJSONA extends IJSONOA, Iterable<Object> {
	int length();

	<T> T get(int index);

	IJSONO getJSONO(int index);

	void append(Object value);
}
