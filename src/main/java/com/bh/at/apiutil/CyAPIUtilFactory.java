/*
 * Factory, registered as the module's IAPIUtilFactory service, that builds API helpers, REST and
 * SOAP executors, authenticators and REST historians. The main path takes an API definition, from
 * a stream or by searching a list of locations, and parses it to JSON. It reads its apiType,
 * defaulting to REST, gets an executor for the proxy and SSL settings, and hands both to
 * CyAPIHelper.getApiHelper. The location search tries each path in order and stops at the first
 * one that opens and yields a helper.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAPIHelper;
import com.bh.at.iapiutil.IAPIUtilFactory;
import com.bh.at.iapiutil.IApiExecutor;
import com.bh.at.iapiutil.IAuthentication;
import com.bh.at.iapiutil.IRestAPI;
import com.bh.at.iapiutil.IRestApiHelper;
import com.bh.at.iapiutil.IRestApiHistorian;
import com.bh.at.iapiutil.ISoapAPI;
import com.bh.commonutil.CyFileUtil;
import com.bh.icommonallutil.IJSONO;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyAPIUtilFactory implements IAPIUtilFactory {
	private static final Logger LOG = LoggerFactory.getLogger(CyAPIUtilFactory.class);
	/**
	 * Location used in place of a null entry in the search list.
	 */
	private static final String RESOURCES_APIS = "resources:Apis";
	/**
	 * Shared instance that callers can use instead of constructing a factory.
	 */
	public static final IAPIUtilFactory apif = new CyAPIUtilFactory();

	public static final String RESOURCES = "resources:";
	public static final String KEY_API_TYPE = "apiType";
	public static final String SOAP_API_TYPE = "SOAP";
	public static final String REST_API_TYPE = "REST";

	@Override
	public IRestApiHistorian getRestAPIHistorian(IRestAPI restApi) {
		// The historian comes from the given REST API object rather than from stored credentials.
		return restApi.getHistorian();
	}

	@Override
	public IRestApiHistorian getRestAPIHistorian(String userName, String authKey) {
		return CyRestApiHistorian.getRestApiHistorian(userName, authKey);
	}

	/**
	 * Method to retrieve the API by filename
	 *
	 * @param apiFile API file name
	 * @param apiStream stream with the API definition
	 * @param proxyUrl proxy url
	 * @param proxyPort proxy port
	 * @param ignoreSSL whether to ignore SSL violations
	 * @return IAPIHelper
	 */
	@Override
	public IAPIHelper getAPIHelper(String apiFile, InputStream apiStream, String proxyUrl, int proxyPort,
			boolean ignoreSSL) {
	    final IJSONO apiObj = CyJsonUtilFactory.juf.getJSONOFromInputStream(apiStream);
	    // A definition without apiType is treated as REST.
	    final String apiType = apiObj.get(KEY_API_TYPE, REST_API_TYPE);
		final IApiExecutor apiExec = CyAPIHelper.getApiExec(apiType, proxyUrl, proxyPort, ignoreSSL);
		return CyAPIHelper.getApiHelper(apiFile, apiObj, apiExec);
	}

	@Override
	public IAuthentication getAuthenticator(IRestApiHelper apiHelper) {
		return new CyAuthentication(apiHelper);
	}

	@Override
	public IRestAPI getRestApi(String proxyUrl, int proxyPort, boolean ignoreSSL) {
		return new CyRestAPI(proxyUrl, proxyPort, ignoreSSL);
	}

	@Override
	public ISoapAPI getSoapApi(String proxyUrl, int proxyPort, boolean ignoreSSL) {
		return new CySoapAPI(proxyUrl, proxyPort, ignoreSSL);
	}

	@Override
	public IAPIHelper getAPIHelper(@NotNull List<String> apiFilePaths, @NotNull String apiFile, String proxyUrl, int proxyPort, boolean ignoreSSL) {
		IAPIHelper apiHelper = null;
		for (String filePath : apiFilePaths) {
			// For example, a null entry with apiFile "x.json" becomes "resources:Apis" and then
			// the classpath path "/Apis/x.json"; any other entry is joined with apiFile as a
			// file-system path.
			filePath = filePath == null ? RESOURCES_APIS : filePath;
			boolean isResourceFile = false;
			if (filePath.startsWith(RESOURCES)) {
				isResourceFile = true;
				filePath = "/" + filePath.split(":")[1] + "/" + apiFile;
			}
			// The stream is closed when the block ends, so the definition must be fully parsed
			// inside getAPIHelper.
			try (InputStream stream = isResourceFile ? this.getClass().getResourceAsStream(filePath)
					: new FileInputStream(CyFileUtil.getSanitizedPath(filePath, apiFile).toString())) {
				// A resource that is not there opens no stream; the next path is tried.
				if (null == stream) throw new FileNotFoundException(filePath);
				apiHelper = getAPIHelper(apiFile, stream, proxyUrl, proxyPort, ignoreSSL);
			} catch (IOException ex) {
				LOG.warn("Exception while opening {}", apiFile, ex);
				continue;
			}
			// Reached only after a helper was built, so later paths are not read.
			break;
		}
		// Null when the list is empty or no path could be opened.
		return apiHelper;
	}
}
