/*
 * Holds one REST call: the request sent and its headers, the raw response, and its body and
 * headers as JSON and its status as text.
 */
package com.bh.at.iapiutil;

import com.bh.icommonallutil.IJSONO;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public interface IRestAPICallData extends IAPICallData {
	HttpRequest getRequest();

	HttpResponse<?> getResponse();

	IJSONO getResponseBody();

	IJSONO getResponseHeaders();

	String getResponseStatusCode();

	IJSONO getRequestHeaders();
}
