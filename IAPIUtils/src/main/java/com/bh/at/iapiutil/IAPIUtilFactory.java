/*
 * Builds REST and SOAP executors, definition helpers, authenticators and historians. In the tests
 * a helper loads from a stream, or from a folder list in which folders without the file are passed
 * over. The same user and key pair gives one shared historian.
 */
package com.bh.at.iapiutil;

import java.io.InputStream;
import java.util.List;

/**
 * Entry point of the API utilities; implementations are found through ServiceLoader.
 */
public interface IAPIUtilFactory {
	IRestApiHistorian getRestAPIHistorian(IRestAPI restApi);

	IRestApiHistorian getRestAPIHistorian(String userName, String authKey);

	IAPIHelper getAPIHelper(String apiFile, InputStream apiStream, String proxyUrl, int proxyPort, boolean ignoreSSL);

	IAPIHelper getAPIHelper(List<String> apiFilePaths, String apiFile, String proxyUrl, int proxyPort, boolean ignoreSSL);

	IAuthentication getAuthenticator(IRestApiHelper apiHelper);

	IRestAPI getRestApi(String proxyUrl, int proxyPort, boolean ignoreSSL);

	ISoapAPI getSoapApi(String proxyUrl, int proxyPort, boolean ignoreSSL);
}
