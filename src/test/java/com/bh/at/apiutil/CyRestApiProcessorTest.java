/*
 * Builds helpers from inline definitions and calls getApiJsono, which prepares a request without
 * sending it, to check how a body is rewritten. The definition from helper() carries its own
 * metaInfo, including two jsonp edits numbered 4 and 5, which combine with the metaInfo each call
 * passes.
 */
package com.bh.at.apiutil;

import static com.bh.at.apiutil.TestServer.meta;
import static com.bh.jsonutil.CyJsonUtilFactory.juf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bh.commonutil.CyBaseRuntimeException;
import com.bh.icommonallutil.IJSONO;

import org.junit.jupiter.api.Test;

/**
 * The rules of request preparation: "#" expressions, jsonp edits and the refused requests.
 */
class CyRestApiProcessorTest {
	private static CyRestApiHelper helper(String body) {
		// name and given are file-level values that # expressions read; a given in the call's
		// metaInfo wins, as 4.5 shows.
		return (CyRestApiHelper) TestServer.helper("{'url': 'http://localhost', 'metaInfo': {'name': 'n', 'given': 'file',"
				+ " 'jsonp:4:add:/request/body/z': 'm', 'jsonp:5:move:/request/body/z': '/request/body/w'},"
				+ " 'apiData': {'get:default': {'request': {'body': " + body + "}, 'response': {}, 'cyborg': {}}}}");
	}

	@Test
	void expressionsAreEvaluated() {
		// Each key starting with # becomes the key without it, holding the expression's result: a
		// format string with arguments, _quote for a quote character, a variable, utc and rnd.
		IJSONO body = helper("{'#three': '\"%d %d %d\", int(1), int(2), int(3)', '#quoted': '\"%s%s%s\", _quote, name, _quote',"
				+ " '#given': 'given', '#when': 'utc(\"days\", -1)', '#random': 'rnd(1, 2)'}")
				.getApiJsono(meta("given", 4.5)).getJSONO("/request/body");
		assertEquals("1 2 3", body.get("three"));
		assertEquals("\"n\"", body.get("quoted"));
		assertEquals(4.5, body.<Double>get("given"));
		// A day back is 86,400,000 ms; a minute of slack covers the run time.
		assertEquals(System.currentTimeMillis() - 86_400_000L, body.<Long>get("when"), 60_000);
		double random = body.get("random");
		// rnd(1, 2) gives a number from 1 up to but not including 2.
		assertTrue(random >= 1 && random < 2);
	}

	@Test
	void jsonpEditsApplyInKeyOrder() {
		// Edits run by number: 1 adds x, 2 moves it to y, and 3 deletes c, which needs an empty
		// value.
		IJSONO body = helper("{'c': 3}").getApiJsono(meta("jsonp:1:add:/request/body/x", "v",
				"jsonp:2:move:/request/body/x", "/request/body/y", "jsonp:3:delete:/request/body/c", "")).getJSONO("/request/body");
		// The last two edits and their values come from the file's metaInfo.
		assertTrue(juf.getJSONOFromString("{'y': 'v', 'w': 'm'}").isEqual(body), body.toString());
	}

	@Test
	void badRequestsAreRefused() {
		CyRestApiHelper helper = helper("{}");
		// An unknown request key is refused, and the message names it.
		assertTrue(assertThrows(CyBaseRuntimeException.class, () -> helper.getApiJsono(meta("cyborg:reqName", "get:nothing")))
				.getMessage().contains("get:nothing"));
		// A key that is not in two parts is refused.
		assertTrue(assertThrows(CyBaseRuntimeException.class, () -> helper.getApiJsono(meta("cyborg:reqName", "nothing")))
				.getMessage().contains("two part key"));
		// An unknown jsonp operation is rejected by name.
		assertTrue(assertThrows(CyBaseRuntimeException.class, () -> helper.getApiJsono(meta("jsonp:1:copy:/a", "/b")))
				.getMessage().contains("\"copy\""));
		// This definition gives no url, and the call gives no baseUrl.
		CyRestApiHelper noUrl = (CyRestApiHelper) TestServer.helper("{'apiData': {'get:default': {'request': {}, 'response': {}, 'cyborg': {}}}}");
		// Preparing a request with no url fails with Invalid url.
		assertTrue(assertThrows(CyBaseRuntimeException.class, () -> noUrl.getApiJsono(meta())).getMessage().contains("Invalid url"));
	}
}
