package com.bh.at.apiutil;

import com.bh.at.iapiutil.IRestAPI;
import com.bh.at.iapiutil.IRestApiHistorian;
import com.bh.commonutil.CyBaseRuntimeException;
import com.bh.commonutil.CyCommonUtilFactory;
import com.bh.commonutil.CyFileUtil;
import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;
import com.bh.icommonallutil.IMIMETypeUtil;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief CyRestAPI provides the basic methods to perform the http requests and fetch the corresponding response.
 * http and https requests along with custom http methods are supported.
 * <p>
 * There are 2 scenarios which can cause exceptions. <br>
 * 1. User may send incorrect data which may create some
 * problem in building the request, in which case we log it and make no further progress. Just return null as response. <br>
 * 2. Errors from OS/System and we cannot handle.
 */
public class CyRestAPI implements IRestAPI {
    // Logger.
    private static final Logger LOG = LoggerFactory.getLogger(CyRestAPI.class);
    // Historian to store the api calls.
    private final IRestApiHistorian apiHistorian;
    // To store incoming response.
    private HttpResponse<?> response = null;
    // To store outgoing request.
    private HttpRequest request = null;
    // default headers configured at module level.
    private IJSONO defaultHeaders = CyJsonUtilFactory.juf.getJSONO();
    // Builder for the outgoing request.
    private HttpRequest.Builder builder;
    // The client to execute the api.
    private HttpClient client;
    // The constants related to request body of type multipart/form-data.
    static final String NAME = "name";
    static final String TYPE_STR = "type";
    static final String VALUE_STR = "value";
    static final String MIMETYPE_STR = "mimeType";
    static final String EMPTY_STRING = "";
    static final String FILE = "file";
    static final String TEXT = "text";
    // The request method type constants and header constants.
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String PATCH = "PATCH";
    public static final String DELETE = "DELETE";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";

    /**
     * @param proxy     proxy name
     * @param port      proxy port
     * @param ignoreSSL true for self signed cert, false for cert issued by trusted authority.
     */
    public CyRestAPI(String proxy, int port, boolean ignoreSSL) {
        this(proxy, port, ignoreSSL, CyRestApiHistorian.getRestApiHistorian());
    }

    public CyRestAPI(String proxy, int port, boolean ignoreSSL, IRestApiHistorian historian) {
        this.apiHistorian = historian;
        TrustManager[] trustAllCerts = null;
        // if this flag is true, create a trust manager accepting every certificate and host name
        // for this client alone. else the default trust manager is used.
        if (ignoreSSL) {
            trustAllCerts = new TrustManager[]{
                    new X509ExtendedTrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) {
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
        }
        // The client instance that executes our request.
        try {
            // default proxy when none is given.
            ProxySelector proxySelector = null == proxy ? ProxySelector.getDefault() :
                    ProxySelector.of(new InetSocketAddress(proxy, port));
            // Creating the client builder.
            HttpClient.Builder tmpBuilder = HttpClient.newBuilder().proxy(proxySelector);
            // If ignoreSSL is set, we set some ssl params for the request.
            if (ignoreSSL) {
                // SSL context.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustAllCerts, new SecureRandom());
                // set ssl.
                LOG.info(">>>>>>>>>>>>> Ignore SSL<<<<<<<<<<<<<<<");
                tmpBuilder = tmpBuilder.sslContext(sc);
            }
            // always redirect.
            tmpBuilder.followRedirects(HttpClient.Redirect.ALWAYS);
            // build the client.
            // Client for executing the request.
            client = tmpBuilder.build();
        } catch (Exception ex) {
            AppConfig.logError(LOG, ex);
            // without a client no request could be sent.
            throw new CyBaseRuntimeException(ex.getMessage(), ex);
        }
    }

    // set the headers which are globally applicable.
    public void setDefaultHeaders(IJSONO headers) {
        defaultHeaders = headers;
        LOG.info("Default Headers{}", defaultHeaders);
    }

    @Override
    public void addDefaultHeaders(IJSONO headers) {
        defaultHeaders.merge(headers);
        LOG.info("Default Headers{}", defaultHeaders);
    }

    /**
     * We will process the json and form the request from it.
     *
     * @param jsono containing all the details of the given api.
     * @return the Http response for the given api call.
     */
    @Override
    public HttpResponse<?> httpMethodInvoke(@NotNull IJSONO jsono) {
        // req object.
        IJSONO req = jsono.getJSONO("request", CyJsonUtilFactory.juf.getJSONO());
        // query params of the url.
        IJSONO queryParamsJSON = req.getJSONO("/urlParams", CyJsonUtilFactory.juf.getJSONO());
        // headers for the http request.
        IJSONO headers = req.getJSONO("headers", CyJsonUtilFactory.juf.getJSONO());
        // The request body.
        Object requestBody = req.get("body", null);
        // get the api call type.
        String requestType = jsono.getString("requestType", GET).toUpperCase(Locale.ROOT);
        // the url of the api call.
        String url = jsono.get("url");
        // Let's set the query params.
        String urlWithQueryParams = url + setQueryParams(queryParamsJSON);

        // pre processing.
        HttpRequest.BodyPublisher reqBody = preProcess(urlWithQueryParams, headers, requestBody);

        // reset the previous request and response.
        response = null;
        request = null;

        // process the request if obj var builder is not null.
        if (null != builder) {
            switch (requestType) {
                case GET -> {
                    if (jsono.hasKey("/cyborg/download")) {
                        String downloadsDirPath = jsono.get("/cyborg/download");
                        if (null == downloadsDirPath || downloadsDirPath.isEmpty()) {
                            LOG.warn("The download dir path provided, is either null or is an empty string - \"{}\"," +
                                            " hence using default path - \"{}\".", downloadsDirPath,
                                    "downloads");
                            downloadsDirPath = "downloads";
                        }
                        response = downloadFile(builder.method(GET, reqBody), CyFileUtil.getSanitizedPath(downloadsDirPath));
                    } else {
                        response = getHttpResponse(builder.method(GET, reqBody));
                    }
                    historizeCall(jsono);
                }
                case POST -> {
                    response = getHttpResponse(builder.POST(reqBody));
                    historizeCall(jsono);
                }
                case PUT -> {
                    response = getHttpResponse(builder.PUT(reqBody));
                    historizeCall(jsono);
                }
                case PATCH -> {
                    response = getHttpResponse(builder.method(PATCH, reqBody));
                    historizeCall(jsono);
                }
                case DELETE -> {
                    response = getHttpResponse(builder.method(DELETE, reqBody));
                    historizeCall(jsono);
                }
                default -> LOG.info("Invalid requestType");
            }
        }
        return response;
    }

    /**
     * @return Api request.
     */
    public HttpRequest getApiRequest() {
        return request;
    }

    /**
     * @return Api response
     */
    public HttpResponse<?> getApiResponse() {
        return response;
    }

    /**
     * @return Historian for information.
     */
    @Override
    public IRestApiHistorian getHistorian() {
        return this.apiHistorian;
    }

    /**
     * @param headers of the http request.
     * @return set of header key value pair strings.
     */
    private static String[] getHeaders(@NotNull IJSONO headers) {
        // List for request headers.
        ArrayList<String> requestHeaders = new ArrayList<>();
        // Add everything from headers.
        headers.getKeys().forEachRemaining(key -> {
            // The values for the header.
            IJSONA values = headers.getJSONA(key);
            // If the values length <= 0, log it.
            if (values.length() <= 0) {
                LOG.warn("Header {} is empty", key);
            }
            // Add the values for the header key into the list.
            values.forEach(value -> {
                requestHeaders.add(key);
                requestHeaders.add(value.toString());
            });
        });
        // return the list as array.
        return requestHeaders.toArray(new String[0]);
    }

    /**
     * @param headers     containing headers for the request.
     * @param requestBody request body.
     * @return request body publishers generated based on content type.
     */
    private static HttpRequest.BodyPublisher getReqBody(@NotNull IJSONO headers, Object requestBody) {
        String contentType = headers.getJSONA(CONTENT_TYPE, CyJsonUtilFactory.juf.getJSONAFromString("[\"\"]")).get(0);
        return switch (contentType) {
            // setting the url encoded body.
            case "application/x-www-form-urlencoded" ->
                    HttpRequest.BodyPublishers.ofString(getUrlEncoded((IJSONO) requestBody));
            // setting the multi part.
            case "multipart/form-data" -> {
                String boundary = "!!BHBoundary" + UUID.randomUUID() + "!!";
                // setting the content type.
                headers.put(CONTENT_TYPE, CyJsonUtilFactory.juf.getJSONAFromString("[\"multipart/form-data; boundary=" + boundary + "\"]"));
                // the request body
                yield HttpRequest.BodyPublishers.ofByteArrays(getMultiPart(boundary, (IJSONA) requestBody));
            }
            // plain strings that are not json objects or arrays are sent quoted.
            case "application/json" -> {
                String reqBody = requestBody.toString();
                if (requestBody instanceof String && !reqBody.startsWith("{") && !reqBody.startsWith("[")) reqBody = "\"" + reqBody + "\"";
                yield HttpRequest.BodyPublishers.ofString(reqBody);
            }
            // only a file is supported as octet stream body.
            case "application/octet-stream" -> {
                IJSONO jsono = (IJSONO) requestBody;
                String value = jsono.getString(VALUE_STR, EMPTY_STRING);
                String type = jsono.getString(TYPE_STR, EMPTY_STRING);
                if (type.equalsIgnoreCase(FILE)){
                    Path filePath = CyFileUtil.getSanitizedPath(value);
                    try {
                        yield HttpRequest.BodyPublishers.ofFile(filePath);
                    } catch (IOException ex) {
                        String errorMsg = String.format("Cannot read the file. " +
                                "User path - \"%s\", Evaluated user path - \"%s\".", value, filePath);
                        throw new CyBaseRuntimeException(errorMsg);
                    }
                } else {
                    String errorMsg = String.format("Only file is supported, Expected - \"%s\", actual - \"%s\".", FILE, type);
                    throw new CyBaseRuntimeException(errorMsg);
                }
            }
            // setting the string if none of the conditions matches.
            default -> HttpRequest.BodyPublishers.ofString(requestBody.toString());
        };
    }

    /**
     * @param queryParams request query params of the Api.
     * @return string containing the query params for the Api object.
     */
    private static StringBuilder setQueryParams(@NotNull IJSONO queryParams) {
        Iterator<String> keys = queryParams.getKeys();
        // Creating a string builder.
        StringBuilder queryParamString = new StringBuilder();
        // adding params in key and values.
        while (keys.hasNext()) {
            queryParamString.append(0 == queryParamString.length() ? "?" : "&");
            // adding key and value.
            String rawKey = keys.next();
            String key = URLEncoder.encode(rawKey, StandardCharsets.UTF_8);
            String value = URLEncoder.encode(queryParams.getString(rawKey, EMPTY_STRING), StandardCharsets.UTF_8);
            // Adding key and value.
            queryParamString.append(key).append("=").append(value);
        }
        return queryParamString;
    }

    /**
     * @param params the IJSONO for which the encoded string is to be found out.
     * @return the url encoded string.
     */
    private static String getUrlEncoded(@NotNull IJSONO params) {
        // url encoded string.
        StringBuilder result = new StringBuilder();
        // separator.
        String separator = "";
        Iterator<String> keys = params.getKeys();
        // getting all the key value pairs.
        while (keys.hasNext()) {
            String key = keys.next();
            // adding the separator.
            result.append(separator);
            separator = "&";
            // adding encoded key.
            result.append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            result.append("=");
            // adding encoded value.
            result.append(URLEncoder.encode(params.get(key, EMPTY_STRING), StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    /**
     * @param boundary   boundary for separation.
     * @param multiParts list containing the fields and info necessary to form the multipart request.
     * @return the byte arrays forming the multipart request body.
     */
    private static List<byte[]> getMultiPart(String boundary, IJSONA multiParts) {
        List<byte[]> byteArrays = new ArrayList<>();
        String separator = "--" + boundary + "\r\nContent-Disposition: form-data; name=";
        // the mime type util for getting the mime type in case not provided by the user.
        IMIMETypeUtil mimeTypeUtil = CyCommonUtilFactory.cuf.getMimeTypeUtil();
        for (int i = 0, size = multiParts.length(); i < size; i++) {
            // get the json
            IJSONO jsono = multiParts.getJSONO(i);
            String name = jsono.getString(NAME, FILE);
            String value = jsono.getString(VALUE_STR, EMPTY_STRING);
            String mimeType = jsono.getString(MIMETYPE_STR, EMPTY_STRING);
            String type = jsono.getString(TYPE_STR, EMPTY_STRING);

            byteArrays.add(separator.getBytes(StandardCharsets.UTF_8));
            switch (type.toLowerCase(Locale.ROOT)) {
                case FILE -> {
                    Path filePath = CyFileUtil.getSanitizedPath(value);
                    if (filePath.toFile().exists()) {
                        mimeType = mimeType.isEmpty() ? mimeTypeUtil.getMimeType(filePath) : mimeType;
                        byteArrays.add(("\"" + name + "\"; filename=\"" + filePath.getFileName()
                                + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        byteArrays.add(CyFileUtil.readAllBytes(filePath));
                        byteArrays.add("\r\n".getBytes(StandardCharsets.UTF_8));
                    } else {
                        byteArrays.clear();
                        String errorMsg = String.format("File not found. " +
                                "User path - \"%s\", Evaluated user path - \"%s\".", value, filePath);
                        throw new CyBaseRuntimeException(errorMsg);
                    }
                }
                case TEXT -> byteArrays.add(("\"" + name + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
                default -> {
                    byteArrays.clear();
                    String errorMsg = String.format("Value of the field type, in multi part body is " +
                            "\"%s\", expected \"%s\" or \"%s\".", type, FILE, TEXT);
                    throw new CyBaseRuntimeException(errorMsg, new IllegalArgumentException(errorMsg));
                }
            }
        }
        byteArrays.add(("--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
        return byteArrays;
    }

    /**
     * @param requestBuilder   builder initialized with all the params.
     * @param downloadFilePath file the response body is written to, or the directory that takes it under the
     *                         file name of the response's Content-Disposition header.
     * @return api response.
     */
    private HttpResponse<?> downloadFile(HttpRequest.Builder requestBuilder, Path downloadFilePath) {
        // build the request.
        request = requestBuilder.build();
        response = null;
        try {
            // an earlier, longer file of the same name is replaced whole.
            StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING};
            response = client.send(request, Files.isDirectory(downloadFilePath)
                    ? HttpResponse.BodyHandlers.ofFileDownload(downloadFilePath, options)
                    : HttpResponse.BodyHandlers.ofFile(downloadFilePath, options));
        } catch (IOException ex) {
            AppConfig.logError(LOG, ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return response;
    }

    /**
     * @param requestBuilder builder initialized with all the params.
     * @return api response.
     */
    private HttpResponse<?> getHttpResponse(HttpRequest.Builder requestBuilder) {
        // build the request.
        request = requestBuilder.build();
        response = null;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            AppConfig.logError(LOG, ex);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return response;
    }

    /**
     * @param urlWithQueryParams the url which needs to be called.
     * @param headers            request headers.
     * @param requestBody        request body to be sent.
     * @return bodypublisher as per the content type.
     */
    private HttpRequest.BodyPublisher preProcess(String urlWithQueryParams, IJSONO headers, Object requestBody) {
        // Appending defaultHeaders to headers if any passed from user.
        headers.merge(defaultHeaders);

        // the body publisher as per the content type in headers.
        HttpRequest.BodyPublisher reqBody = null == requestBody ? HttpRequest.BodyPublishers.noBody() : getReqBody(headers, requestBody);

        // Create the request builder.
        createBuilder(urlWithQueryParams, headers);
        return reqBody;
    }

    /**
     * @param urlWithQueryParams the url which needs to be called.
     * @param headers            request headers.
     */
    private void createBuilder(String urlWithQueryParams, IJSONO headers) {
        try {
            builder = HttpRequest.newBuilder();
            builder.uri(new URI(urlWithQueryParams));
            // headers.
            String[] headersArr = getHeaders(headers);
            // if the headerArray length is greater than 0, add the headers to the builder.
            if (headersArr.length > 0) builder.headers(headersArr);
        } catch (URISyntaxException | IllegalArgumentException uriException) {
            builder = null;
            LOG.info("ERROR: Check the URI parameters.");
            AppConfig.logError(LOG, uriException);
        }
    }

    /**
     * Historize the api calls, if historian is set up.
     */
    private void historizeCall(@NotNull IJSONO jsono) {
        String apiName = jsono.getString("apiName", "");
        // store the api call in the historian if available for future use.
        if (null != apiHistorian && !apiName.isEmpty()) apiHistorian.addToHistorian(apiName, new CyRestAPICallData(request,
                response));
    }
}
