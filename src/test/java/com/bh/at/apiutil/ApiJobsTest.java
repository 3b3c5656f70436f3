/*
 * Drives the helper as a caller would. Each test builds its metaInfo through call(), which adds
 * the shared server's baseUrl and a request key of the form method:name. The test sends it with
 * callAPI, then checks the boolean result, the helper's getters or what the server recorded. The
 * server and helper are static and built once in start, so every test talks to one server and one
 * helper, and the server's fields hold only the most recent request.
 */
package com.bh.at.apiutil;

import static com.bh.at.apiutil.CyAPIUtilFactory.apif;
import static com.bh.at.apiutil.TestServer.helper;
import static com.bh.jsonutil.CyJsonUtilFactory.juf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bh.at.iapiutil.IAPIHelper;
import com.bh.at.iapiutil.IAPIUtilFactory;
import com.bh.at.iapiutil.IAuthentication;
import com.bh.at.iapiutil.IRestAPI;
import com.bh.at.iapiutil.IRestAPICallData;
import com.bh.at.iapiutil.IRestApiHelper;
import com.bh.at.iapiutil.ISoapApiHelper;
import com.bh.commonutil.CyBaseRuntimeException;
import com.bh.icommonallutil.IJSONO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of a caller, through the factory and Apis/test.json against a local server.
 */
class ApiJobsTest {
	/**
	 * Shared by all tests; call() puts its url into each metaInfo as baseUrl.
	 */
	private static TestServer server;
	/**
	 * Built in start from a list whose first folder does not exist; the null entry still lets
	 * test.json be found.
	 */
	private static IAPIHelper helper;

	@BeforeAll
	static void start() throws Exception {
		// A null TLS context gives a plain HTTP server on the loopback address, on a free port.
		server = new TestServer(null);
		// A null path stands for resources:Apis.
		helper = apif.getAPIHelper(Arrays.asList("no/such/folder", null), "test.json", null, -1, false);
	}

	@AfterAll
	static void stop() {
		// Stops the server at once, releasing its port after the class.
		server.close();
	}

	/**
	 * The pairs in more are read as TestServer.meta reads them. baseUrl and cyborg:reqName are put
	 * afterwards, so a pair with either key is overwritten. reqName may be null, as the login test
	 * passes it.
	 */
	private static Map<String, Object> call(String reqName, Object... more) {
		Map<String, Object> meta = TestServer.meta(more);
		meta.put("baseUrl", server.url());
		meta.put("cyborg:reqName", reqName);
		return meta;
	}

	@Test
	void serviceLoaderFindsTheFactory() {
		// Declares at runtime that this module uses the factory; ServiceLoader refuses a service
		// that a named caller module has not declared.
		ApiJobsTest.class.getModule().addUses(IAPIUtilFactory.class);
		// findFirst takes the first provider found, which must be CyAPIUtilFactory.
		assertInstanceOf(CyAPIUtilFactory.class, ServiceLoader.load(IAPIUtilFactory.class).findFirst().orElseThrow());
	}

	@Test
	void definitionsLoadFromAFolderOrResourcesAndAreChecked() throws Exception {
		// The folder on disk holding the test resource, found through the class path.
		Path folder = Path.of(ApiJobsTest.class.getResource("/Apis/test.json").toURI()).getParent();
		// The first two entries name a folder and a resource folder that do not exist; the call
		// below passes only if loading goes on to the real folder.
		IAPIHelper fromFolder = apif.getAPIHelper(List.of("no/such/folder", "resources:NoSuch", folder.toString()),
				"test.json", null, -1, false);
		assertTrue(fromFolder.callAPI(call("get:default")));
		assertInstanceOf(IRestApiHelper.class, helper);
		// apiType SOAP with version 2 gives a SOAP helper, even with an empty apiData.
		assertInstanceOf(ISoapApiHelper.class, helper("{'version': 2, 'apiType': 'SOAP', 'apiData': {}}"));
		// Version 3 is refused with CyBaseRuntimeException.
		assertThrows(CyBaseRuntimeException.class, () -> helper("{'version': 3, 'apiData': {}}"));
		// An entry without response and cyborg breaks the schema.
		assertThrows(RuntimeException.class, () -> helper("{'apiData': {'get:default': {'request': {}}}}"));
	}

	@Test
	void requestIsPreparedFromTheDefinition() {
		// The cast reaches the implementation's getApiJsono(Map), which prepares the request
		// without sending it. {{who}} is a placeholder filled from metaInfo, and the jsonp pair
		// adds a body field.
		IJSONO request = ((CyRestApiHelper) helper).getApiJsono(
				call("post:echo", "{{who}}", "world", "jsonp:1:add:/request/body/added", 5));
		// The prepared url is the server's baseUrl followed by /echo.
		assertEquals(server.url() + "/echo", request.get("url"));
		assertEquals("post", request.get("requestType"));
		// Header values are arrays, one string per value.
		assertEquals("[\"application/json\"]", request.getJSONA("/request/headers/Content-Type").toString());
		// text and list come as the file gives them, who is the filled placeholder, and added is
		// the jsonp value 5.
		IJSONO expected = juf.getJSONOFromString("{'text': 'hi-2', 'list': [7, 'plain'], 'who': 'world', 'added': 5}");
		// isEqual compares the whole body; the prepared request is printed when it fails.
		assertTrue(expected.isEqual(request.getJSONO("/request/body")), request.toString());
	}

	@Test
	void callChecksStatusAndBodyAndTimesTheCall() throws Exception {
		assertTrue(helper.callAPI(call("post:echo", "validateResponse", "sub")));
		// The server echoes the method it got; the dotted key shows that the helper keeps the
		// server's JSON under jsonObj.
		assertEquals("POST", helper.getActRespBody().get("jsonObj.method"));
		// Two jsonp edits set urlExt to /timed and add cyborg.timeMe, which makes the call timed.
		assertTrue(helper.callAPI(call("get:default", "jsonp:1:add:/request/urlExt", "/timed", "jsonp:2:add:/cyborg/timeMe", 0)));
		// The timing line is written to logs/ApiPerf.log under the working folder, as the url
		// followed by " : ".
		assertTrue(Files.readString(Path.of("logs", "ApiPerf.log")).contains(server.url() + "/timed : "));
	}

	@Test
	void statusAndBodyValidationModes() {
		// The echo answer does not meet the super or equal check, though sub passes on the same
		// request.
		assertFalse(helper.callAPI(call("post:echo", "validateResponse", "super")));
		assertFalse(helper.callAPI(call("post:echo", "validateResponse", "equal")));
		// /fixed answers the same body every time, so an equal check can pass.
		assertTrue(helper.callAPI(call("get:fixed", "validateResponse", "equal")));
		// After b is added to the expected body, super passes while subset, run afterwards on the
		// same call, is false, so the two compare in opposite directions.
		assertTrue(helper.callAPI(call("get:fixed", "jsonp:1:add:/response/body/b", 2, "validateResponse", "super")));
		assertFalse(helper.validateRespBodySubset());
		// callAPI(IJSONO) takes the check from the request's cyborg block.
		IJSONO request = ((CyRestApiHelper) helper).getApiJsono(
				call("get:fixed", "jsonp:1:add:/cyborg/validateResponse", "equal", "jsonp:2:add:/response/body/a", 2));
		// Under equal, an expected a of 2 against the server's 1 fails.
		assertFalse(helper.callAPI(request));
		// A 500 answer fails the status check.
		assertFalse(helper.callAPI(call("get:default", "jsonp:1:add:/request/urlExt", "/status/500")));
		// statusCode is read as a regular expression, so 5\d\d accepts 503.
		assertTrue(helper.callAPI(call("get:default", "jsonp:1:add:/request/urlExt", "/status/503",
				"jsonp:2:add:/response/statusCode", "5\\d\\d")));
		// Without a response block the defaults apply: status 200, no body check.
		IJSONO noResponse = ((CyRestApiHelper) helper).getApiJsono(call("get:default"));
		noResponse.remove("response");
		assertTrue(helper.callAPI(noResponse));
	}

	@Test
	void aServerThatCannotBeReachedFailsTheCall() throws Exception {
		// Starting and closing a server gives a url with no server behind it.
		TestServer closed = new TestServer(null);
		closed.close();
		Map<String, Object> meta = call("get:default");
		meta.put("baseUrl", closed.url());
		// An unreachable host makes callAPI return false rather than throw.
		assertFalse(helper.callAPI(meta));
	}

	@Test
	void loginSendsTheTokenOnLaterRequests() {
		// The authenticator is built on the shared helper, so the token it gets goes with that
		// helper's later calls.
		IAuthentication authentication = apif.getAuthenticator((IRestApiHelper) helper);
		// call(null) gives metaInfo with no request key; the server answers 401 unless the body
		// holds "secret".
		assertFalse(authentication.login(call(null), "user", "wrong"));
		assertTrue(authentication.login(call(null), "user", "secret"));
		assertTrue(helper.callAPI(call("get:default")));
		// The server keeps the last request's headers; the token type and token from /login make
		// up the Authorization value.
		assertEquals("Bearer abc", server.headers.getFirst("Authorization"));
	}

	@Test
	void callsAreKeptInHistory() {
		// cyborg:apiName files both calls under the name history; {{who}} tells them apart.
		helper.callAPI(call("post:echo", "cyborg:apiName", "history", "{{who}}", "first"));
		helper.callAPI(call("post:echo", "cyborg:apiName", "history", "{{who}}", "second"));
		// Index -1 is the latest call under the name, and -2 the one before it.
		IRestAPICallData last = helper.getApiCallData("history", -1);
		// With no index the latest call under the name is returned, and with no name the latest
		// call of all.
		assertSame(last, helper.getApiCallData("history"));
		assertSame(last, helper.getApiCallData());
		// The echoed body holds the sent JSON as text, so contains finds the placeholder value.
		assertTrue(last.getResponseBody().getString("jsonObj.body", "").contains("second"));
		IRestAPICallData first = helper.getApiCallData("history", -2);
		assertTrue(first.getResponseBody().getString("jsonObj.body", "").contains("first"));
		// Going back past the two stored calls gives null, not an exception.
		assertNull(helper.getApiCallData("history", -3));
		assertEquals("200", last.getResponseStatusCode());
		// The call data keeps the request headers as arrays, read by plain key.
		assertEquals("[\"application/json\"]", last.getRequestHeaders().getJSONA("Content-Type").toString());
		IRestAPI restApi = ((IRestApiHelper) helper).getRestApi();
		// An executor's own historian is the one the factory gives for it.
		assertSame(restApi.getHistorian(), apif.getRestAPIHistorian(restApi));
		// Historians are kept per user and key: the same pair gives one object, and another key
		// gives a new one.
		assertSame(apif.getRestAPIHistorian("user", "key"), apif.getRestAPIHistorian("user", "key"));
		assertNotSame(apif.getRestAPIHistorian("user", "key"), apif.getRestAPIHistorian("user", "other"));
	}
}
