/*
 * Holds one request and the response it produced, as handed to the historian by CyRestAPI, and
 * exposes the status code and both header sets as JSON wrappers.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IRestAPICallData;
import com.bh.icommonallutil.IJSONO;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

record CyRestAPICallData(HttpRequest request, HttpResponse<?> response) implements IRestAPICallData {

    @Override
    public HttpRequest getRequest() {
        return request;
    }

    @Override
    public HttpResponse<?> getResponse() {
        return response;
    }

    @Override
    public IJSONO getResponseBody() {
        // The body's toString is wrapped, so a download response, whose body is a file Path,
        // yields the path text rather than the file content.
        return CyJsonUtilFactory.juf.getJSONOWrapped(response.body().toString());
    }

    @Override
    public IJSONO getResponseHeaders() {
        // Each header name maps to the list of all its values.
        return CyJsonUtilFactory.juf.getJSONOFromMap(response.headers().map());
    }

    @Override
    public String getResponseStatusCode() {
        return String.valueOf(response.statusCode());
    }

    @Override
    public IJSONO getRequestHeaders() {
        return CyJsonUtilFactory.juf.getJSONOFromMap(request.headers().map());
    }
}
