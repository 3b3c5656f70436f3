package com.bh.at.example;

import com.bh.at.iapiutil.IAPIHelper;
import com.bh.at.iapiutil.IAPIUtilFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Posts a message to the service that example/apis/echo.json describes (its url: the echo server on
 * localhost) and checks that the answer holds what was sent.
 */
public final class ApiExample {
	private ApiExample() {
	}

	public static void main(String[] args) {
		IAPIUtilFactory factory = ServiceLoader.load(IAPIUtilFactory.class).findFirst().orElseThrow();
		IAPIHelper helper = factory.getAPIHelper(List.of("example/apis"), "echo.json", null, -1, false);
		Map<String, Object> metaInfo = new HashMap<>();
		metaInfo.put("cyborg:reqName", "post:echo");
		metaInfo.put("{{message}}", args.length > 0 ? args[0] : "hello");
		metaInfo.put("validateResponse", "sub");
		boolean passed = helper.callAPI(metaInfo);
		System.out.println("status: " + helper.getActRespCode());
		System.out.println("body: " + helper.getActRespBody());
		System.out.println("check passed: " + passed);
	}
}
