/*
 * Logs in through a REST helper by running the "post:login" request with the given credentials. On
 * success, it builds an Authorization header from the response's token_type and access_token and
 * adds it to the REST API's default headers, so later calls through that API carry the token.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAuthentication;
import com.bh.at.iapiutil.IRestApiHelper;
import com.bh.icommonallutil.IJSONA;
import com.bh.icommonallutil.IJSONO;
import com.bh.jsonutil.CyJsonUtilFactory;

import java.util.Map;

public class CyAuthentication implements IAuthentication {
	final IRestApiHelper apiHelper;

	CyAuthentication(IRestApiHelper apiHelper) {
		this.apiHelper = apiHelper;
	}

	@Override
	public boolean login(Map<String, Object> metaInfo, String username, String password) {
		boolean retVal = false;
		// The caller's map is changed, and these keys remain in it after the call.
		metaInfo.put("username", username);
		metaInfo.put("password", password);
		metaInfo.put(CONST.CYBORG_REQ_NAME, "post:login");

		// If Login Succeeded Add the Log in token as default
		if (apiHelper.callAPI(metaInfo)) {
			IJSONO respBody = apiHelper.getActRespBody();
				String key = "Authorization";
				// The value is the text token_type, a space and access_token, each empty if
				// missing, wrapped in brackets and parsed as a JSON array.
				IJSONA value = CyJsonUtilFactory.juf.getJSONAFromString("[" + respBody.getString("jsonObj.token_type", "") + " "
						+ respBody.getString("jsonObj.access_token", "") + "]");
				IJSONO headers = CyJsonUtilFactory.juf.getJSONO();
				headers.put(key, value);
			apiHelper.getRestApi().addDefaultHeaders(headers);
			retVal = true;
		}
		// False when callAPI fails, and then no header is added.
		return retVal;
	}
}
