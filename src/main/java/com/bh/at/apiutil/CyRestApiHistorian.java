/*
 * Keeps REST call records per key. A static registry hands out one historian per joined key. Each
 * historian files every call under its API name in arrival order, and also remembers the latest
 * call of any name. Lookups by name return the last entry or the entry at a signed index.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IRestAPICallData;
import com.bh.at.iapiutil.IRestApiHistorian;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CyRestApiHistorian implements IRestApiHistorian {
	private static final Map<String, CyRestApiHistorian> restApiHistorians = new HashMap<>();

	private final Map<String, List<IRestAPICallData>> restApiCallData;
	private IRestAPICallData callData;
	private String[] key;

	private CyRestApiHistorian() {
		restApiCallData = new HashMap<>();
		key = null;
	}
	
	public static IRestApiHistorian getRestApiHistorian(String... key) {
		CyRestApiHistorian apiHistorian;
		String finalKey = "";
		if(key.length > 0)
			finalKey = String.join("/~/", key);
		if(restApiHistorians.containsKey(finalKey)) {
			apiHistorian = restApiHistorians.get(finalKey);
		}
		else {
			apiHistorian = new CyRestApiHistorian();
			apiHistorian.key = key;
			restApiHistorians.put(finalKey, apiHistorian);
		}
		return apiHistorian;
	}
	
	
	@Override
	public void addToHistorian(String apiName, IRestAPICallData callData) {
		// Kept whatever the name, so getCallData() returns the latest call overall.
		this.callData = callData;
		List<IRestAPICallData> apiCallData = restApiCallData.computeIfAbsent(apiName, k -> new ArrayList<>());
		apiCallData.add(callData);
	}

	@Override
	public IRestAPICallData getCallData(String apiName, int ndx) {
		IRestAPICallData callDataTemp = null;
		final List<IRestAPICallData> apiCallData = restApiCallData.get(apiName);
		if(null != apiCallData) {
			int listSize = apiCallData.size();
			if(ndx >= 0 && ndx < listSize) {
				callDataTemp = apiCallData.get(ndx);
			}
			else if(ndx < 0 && Math.abs(ndx) <= listSize){
				callDataTemp = apiCallData.get(listSize + ndx);
			}
		}
		return callDataTemp;
	}

	@Override
	public IRestAPICallData getCallData(String apiName) {
		final List<IRestAPICallData> apiCallData = restApiCallData.get(apiName);
		return null == apiCallData || apiCallData.isEmpty() ? null : apiCallData.get(apiCallData.size()-1);
	}

	@Override
	public IRestAPICallData getCallData() { return callData; }

	public String[] getKey() {
		return key.clone();
	}
}
