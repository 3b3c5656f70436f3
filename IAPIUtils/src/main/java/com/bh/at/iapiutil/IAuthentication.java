/*
 * Logs a user in, returning whether the login succeeded.
 */
package com.bh.at.iapiutil;

import java.util.Map;

public interface IAuthentication {
	boolean login(Map<String, Object> metaInfo, String username, String password);
}
