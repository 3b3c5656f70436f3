/*
 * Sends a request described as JSON, with default headers added, and exposes its call history.
 */
package com.bh.at.iapiutil;

import com.bh.icommonallutil.IJSONO;

import java.net.http.HttpResponse;

public interface IRestAPI extends IApiExecutor {
	void addDefaultHeaders(IJSONO headers);

	HttpResponse<?> httpMethodInvoke(IJSONO jsono);

	IRestApiHistorian getHistorian();
}
