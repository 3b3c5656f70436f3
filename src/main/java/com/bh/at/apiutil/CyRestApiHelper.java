package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAPICallData;
import com.bh.at.iapiutil.IRestAPI;
import com.bh.at.iapiutil.IRestApiHelper;
import com.bh.at.iapiutilinternal.IRestAPIProcessor;
import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;
import com.bh.icommonallutil.IJSONOA;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyRestApiHelper extends CyAPIHelper implements IRestApiHelper {
	private static final Logger LOG = LoggerFactory.getLogger(CyRestApiHelper.class);
	private static final Map<String, IRestAPI> restApis = new HashMap<>();
	
	private final IRestAPIProcessor apiProcessor;
	private final IRestAPI restApi;
	private IJSONO actRespBody, apiJsono, expRespBody, expRespHeaders;
	private Map<String, List<String>> actRespHttpHeaders;
	private String actRespCode, expRespCode, validateResponse = "no";
	
	public static final String SUCCESS_CODE = "200", JSON_OBJ = "jsonObj";
	
	/**
	 *
	 * @param apiFile api file name to be used for results reporting
	 * @param apiObject api json object to be used
	 * @param restApi the rest API object
	 */
	public CyRestApiHelper(String apiFile, IJSONO apiObject, IRestAPI restApi) {
		super(apiFile);
		this.restApi = restApi;
		this.apiProcessor = CyRestApiProcessor.getProcessor(apiObject);
	}

	/**
	 * Get one of the http methods based on the http client parameters
	 * @param proxyUrl proxy url if needed, else null
	 * @param proxyPort proxy port number if needed, else -1
	 * @param ignoreSSL true if the ignore ssl errors
	 * @return reference to object of a RestAPI
	 */
	public static IRestAPI getRestApi(String proxyUrl, int proxyPort, boolean ignoreSSL) {
		// One CyRestAPI is cached per proxy/port/SSL combination in a static map and shared by
		// every helper, e.g. "host", 8080, true gives key "host:8080:true"; a null proxy contributes
		// the text "null".
		final String key = proxyUrl+":"+proxyPort+":"+ignoreSSL;
		IRestAPI retVal;
		if (restApis.containsKey(key))
			retVal = restApis.get(key);
		else {
			retVal = new CyRestAPI(proxyUrl, proxyPort, ignoreSSL);
			restApis.put(key, retVal);
		}
		return retVal;
	}
	
	public static IRestApiHelper getRestApiHelper(String apiFile, IJSONO apiObject, IRestAPI apiExec) {
		return new CyRestApiHelper(apiFile, apiObject, apiExec);
	}

	// region implemented API
	@Override
	public void processApiData() { apiProcessor.processApiData(); }
	
	@Override
	public void processApiData(Map<String, Object> metaInfoReplacementData) { apiProcessor.processApiData(metaInfoReplacementData); }
	
	/**
	 * The metaInfo value replaces the "cyborg" validateResponse read from the API file; without
	 * the key "no" is passed, so body validation is skipped.
	 */
	@Override
	public boolean callAPI(Map<String, Object> metaInfo) { return callApiHelper(getResponse(metaInfo), metaInfo.containsKey("validateResponse")?metaInfo.get("validateResponse").toString():"no"); }
	
	/**
	 * Passing null keeps the validateResponse read from the API JSON's "cyborg" block in
	 * getResponse.
	 */
	@Override
	public boolean callAPI(IJSONO apiJson) { apiJsono = apiJson; return callApiHelper(getResponse(apiJsono), null); }
	
	@Override
	public <T extends IAPICallData>T getApiCallData() { return (T) restApi.getHistorian().getCallData(); }
	
	@Override
	public <T extends IAPICallData>T getApiCallData(String apiName) { return (T) restApi.getHistorian().getCallData(apiName); }
	
	@Override
	public <T extends IAPICallData>T getApiCallData(String apiName, int ndx) { return (T) restApi.getHistorian().getCallData(apiName, ndx); }
	
	@Override
	public IJSONO getActRespBody() { return actRespBody; }
	
	@Override
	public String getActRespCode() { return actRespCode; }
	
	/**
	 * Only usable after a call returned a response; before that actRespHttpHeaders is null.
	 */
	@Override
	public IJSONO getActRespHeaders() {
		final IJSONO headers = CyJsonUtilFactory.juf.getJSONO();
		for (Map.Entry<String, List<String>> each : actRespHttpHeaders.entrySet()) {
			final IJSONA eachObj = CyJsonUtilFactory.juf.getJSONA();
			for (String eachItem : each.getValue()) {
				eachObj.append(eachItem);
			}
			headers.put(each.getKey(), eachObj);
		}
		return headers;
	}
	
	@Override
	public IJSONO getExpRespBody() { return expRespBody; }
	
	@Override
	public String getExpRespCode() { return expRespCode; }
	
	@Override
	public IJSONO getExpRespHeaders() { return expRespHeaders; }
	
	/**
	 * Returns an empty object when the path is absent, and null only when no API JSON has been
	 * set.
	 */
	@Override
	public IJSONO getRequestBodySent() { return null == apiJsono ? null : apiJsono.getJSONO("/request/body", CyJsonUtilFactory.juf.getJSONO()); }
	
	@Override
	public IJSONO getRequestHeadersSent() { return null == apiJsono ? null : apiJsono.getJSONO("/request/headers", CyJsonUtilFactory.juf.getJSONO()); }
	
	@Override
	public boolean validateRespBodySuperset() { return actRespBody.subsetOf(expRespBody); }
	
	@Override
	public boolean validateRespBodySubset() { return expRespBody.subsetOf(actRespBody); }
	
	@Override
	public boolean validateRespBodyEqual() { return expRespBody.isEqual(actRespBody); }

	@Override
	public IJSONO getApiJsono() {	return apiJsono; }
	
	// endregion implemented API

	public IJSONO getApiJsono(Map<String, Object> metaInfo) {
		apiJsono = apiProcessor.getAPIData(metaInfo);
		return apiJsono;
	}

	@Override
	public IRestAPI getRestApi() { return restApi; }

	/**
	 * Validate the response status code with the expectation
	 * @return true on success, else false
	 */
	boolean validateResponseCode() { return actRespCode.matches(expRespCode); }

	/**
	 * Convert the object returned from the http comman to a json object
	 * @param respBody body to be converted
	 * @return The json object version of the parameter object
	 */
	private static IJSONO bodyToJson(Object respBody) {
		// Every body is wrapped under JSON_OBJ so objects, arrays and plain text compare the same
		// way. A JSON object is tried first, then an array, then the raw value; null becomes "".
		final IJSONO retVal = CyJsonUtilFactory.juf.getJSONO();
		if (null == respBody) {
			retVal.put(JSON_OBJ, "");
		} else if (respBody instanceof IJSONOA)
			retVal.put(JSON_OBJ, respBody);
		else {
			try {
				retVal.put(JSON_OBJ, CyJsonUtilFactory.juf.getJSONOFromString(respBody.toString()));
			} catch (Exception ex1) {
				try {
					retVal.put(JSON_OBJ, CyJsonUtilFactory.juf.getJSONAFromString(respBody.toString()));
				} catch (Exception ex2) {
					retVal.put(JSON_OBJ, respBody);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Helper to validate response
	 * @param respBody response body returned by http command
	 * @return If the validation was successful, returns true, else false
	 */
	private boolean callApiHelper(HttpResponse<?> respBody, String validateResp) {
		boolean retVal = false;
		if (null != respBody) {
			// The body is turned into a string first so bodyToJson can parse it as JSON.
			actRespBody = bodyToJson(respBody.body().toString());
			actRespCode = String.valueOf(respBody.statusCode());
			actRespHttpHeaders = null == respBody.headers() ? new HashMap<>() : respBody.headers().map();
			retVal = validateResponseCode();
			// getResponse has already run as an argument, so the file's setting is in place here.
			// The caller's value overrides it only when the status code matched.
			if (!retVal)
				LOG.error("Status code expected {}, actual {}", expRespCode, actRespCode, new Throwable());
			else if (null != validateResp)
				validateResponse = validateResp;
			if(retVal && !validateResponse.equalsIgnoreCase("no"))
			{
				// The match is case-sensitive while the "no" check above is not, so "Equal"
				// reaches default and fails.
				retVal = switch (validateResponse) {
					case "equal" -> expRespBody.isEqual(actRespBody);
					case "super" -> actRespBody.subsetOf(expRespBody);
					case "sub" -> expRespBody.subsetOf(actRespBody);
					default -> {
						LOG.error("Invalid value for validateResponse {}", validateResponse);
						yield false;
					}
				};
				if(!retVal)
					LOG.error("Validating response for {} failed,\nexpected\n{},\nactual\n{}", validateResponse, expRespBody, actRespBody);
			}
		}
		return retVal;
	}
	
	/**
	 * Given the meta-info, prepare the api data and send it to the http command
	 * @param metaInfo meta info to be used ot complete the api file
	 * @return response from the http command
	 */
	private HttpResponse<?> getResponse(Map<String, Object> metaInfo) { return getResponse(getApiJsono(metaInfo)); }

	/**
	 * Send the api data to the http command to run test
	 * @param apiJsono api data to be used by http command
	 * @return response from the http command, null when none came
	 */
	@Nullable
	private HttpResponse<?> getResponse(IJSONO apiJsono) {
		// "response" is optional; without it the body is empty and the status code 200.
		final IJSONO resp = apiJsono.getJSONO("response", CyJsonUtilFactory.juf.getJSONO());
		// "cyborg" is optional; without it validation is "no" and timeMe is -1.
		final IJSONO cyborg = apiJsono.getJSONO("cyborg", CyJsonUtilFactory.juf.getJSONO());
		validateResponse = cyborg.get("validateResponse", "no");
		int minTimeInMSecs = cyborg.get("timeMe", -1);
		// populate expected response
		// the library smartly converts json objects/arrays to string
		// if the value of the body cannot be converted to a json object/array, return the value
		expRespBody = bodyToJson(resp.get("body"));
		expRespHeaders = resp.get("headers", CyJsonUtilFactory.juf.getJSONO());
		expRespCode = resp.getString("statusCode", SUCCESS_CODE);
		// An explicitly empty statusCode also falls back to 200.
		if(expRespCode.isEmpty()) {
			LOG.error("Response code not found in the api file {}, assuming it to be {}", apiFile, SUCCESS_CODE);
			expRespCode = SUCCESS_CODE;
		}
		// Only the HTTP invocation is timed, not the preparation of expectations.
		final long start = System.currentTimeMillis();
		//Get http response from the api execution method
		final HttpResponse<?> retVal = restApi.httpMethodInvoke(apiJsono);
		
		// No response, as when the server cannot be reached, is left to callApiHelper to fail.
		if (null != retVal) logTime(retVal.uri(), System.currentTimeMillis() - start, minTimeInMSecs);
		return retVal;
	}
}
