/*
 * Provides SOAP API helpers and a cache of SOAP API clients. getSoapApi keeps one CySoapAPI per
 * proxy, port and SSL setting in a static map, each built with the historian stored under the
 * empty key, while getSoapApiHelper builds a new helper on every call.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAPICallData;
import com.bh.at.iapiutil.ISoapAPI;
import com.bh.at.iapiutil.ISoapApiHelper;
import com.bh.icommonallutil.IJSONO;

import java.util.HashMap;
import java.util.Map;

public class CySoapApiHelper extends CyAPIHelper implements ISoapApiHelper {
    /**
     * Shared by all callers: a second getSoapApi call with an equal key returns the same instance
     * rather than a new one.
     */
    private static final Map<String, ISoapAPI> soapApis = new HashMap<>();

    public CySoapApiHelper( String apiFile, IJSONO apiObj, ISoapAPI soapApi) {
        super(apiFile);
    }

    /**
     * A client is built only when the key is not yet in the map.
     */
    public static ISoapAPI getSoapApi(String proxyUrl, int proxyPort, boolean ignoreSSL) {
        ISoapAPI soapApi;
        // The key is the three values joined by ':', e.g. "proxy", 8080, true gives
        // "proxy:8080:true". A null proxyUrl becomes "null".
        String key = proxyUrl + ":" + proxyPort + ":" + ignoreSSL;
        if(soapApis.containsKey(key)) {
            soapApi = soapApis.get(key);
        } else {
            soapApi = new CySoapAPI(proxyUrl, proxyPort, ignoreSSL, CySoapApiHistorian.getSoapApiHistorian());
            soapApis.put(key, soapApi);
        }
        return soapApi;
    }

    /**
     * No caching here, unlike getSoapApi.
     */
    public static ISoapApiHelper getSoapApiHelper(String apiFile, IJSONO apiObj, ISoapAPI apiExec) {
        return new CySoapApiHelper(apiFile, apiObj, apiExec);
    }

    public void processApiData() {

    }

    @Override
    public void processApiData(Map<String, Object> metaDataReplData) {

    }

    public IJSONO getActRespBody() {
        return null;
    }

    public String getActRespCode() {
        return null;
    }

    public IJSONO getActRespHeaders() {
        return null;
    }

    public IJSONO getExpRespBody() {
        return null;
    }

    public String getExpRespCode() {
        return null;
    }

    public IJSONO getExpRespHeaders() {
        return null;
    }

    public IJSONO getRequestBodySent() {
        return null;
    }

    public IJSONO getRequestHeadersSent() {
        return null;
    }

    public boolean validateRespBodySuperset() {
        return false;
    }

    public boolean validateRespBodySubset() {
        return false;
    }

    public boolean validateRespBodyEqual() {
        return false;
    }

    public IJSONO getApiJsono() {
        return null;
    }

    public IJSONO getApiJsono(Map<String, Object> inputData) {
        return null;
    }

    public boolean callAPI(Map<String, Object> callInfo) {
        return false;
    }

    public boolean callAPI(IJSONO apiJsonObj) {
        return false;
    }

    public <T extends IAPICallData> T getApiCallData() {
        return null;
    }

    public <T extends IAPICallData> T getApiCallData(String apiName) {
        return null;
    }

    public <T extends IAPICallData> T getApiCallData(String apiName, int index) {
        return null;
    }

    public ISoapAPI getSoapApi() {
        return null;
    }
}
