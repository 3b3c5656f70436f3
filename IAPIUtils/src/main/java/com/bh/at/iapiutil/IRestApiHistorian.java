/*
 * Records REST calls under an API name and looks them up by name and index.
 */
package com.bh.at.iapiutil;

public interface IRestApiHistorian {
	void addToHistorian(String apiName, IRestAPICallData callData);

	IRestAPICallData getCallData(String apiName, int ndx);

	IRestAPICallData getCallData(String apiName);

	IRestAPICallData getCallData();
}
