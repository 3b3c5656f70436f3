/*
 * Callers prepare the definition's data, then send either a request picked by metaInfo or a
 * prepared JSON request; in the tests callAPI's boolean reflects the status and body check. The
 * getters then give what was sent, received and expected. The three validate methods compare the
 * actual and expected bodies in different directions.
 */
package com.bh.at.iapiutil;

import com.bh.icommonallutil.IJSONO;

import java.util.Map;

/**
 * Prepares, sends and checks the requests of one API definition file.
 */
public interface IAPIHelper {
	void processApiData();

	void processApiData(Map<String, Object> metaInfoReplacementData);

	boolean callAPI(Map<String, Object> metaInfo);

	boolean callAPI(IJSONO apiJson);

	<T extends IAPICallData> T getApiCallData();

	<T extends IAPICallData> T getApiCallData(String apiName);

	<T extends IAPICallData> T getApiCallData(String apiName, int ndx);

	IJSONO getActRespBody();

	String getActRespCode();

	IJSONO getActRespHeaders();

	IJSONO getExpRespBody();

	String getExpRespCode();

	IJSONO getExpRespHeaders();

	IJSONO getRequestBodySent();

	IJSONO getRequestHeadersSent();

	boolean validateRespBodySuperset();

	boolean validateRespBodySubset();

	boolean validateRespBodyEqual();

	IJSONO getApiJsono();
}
