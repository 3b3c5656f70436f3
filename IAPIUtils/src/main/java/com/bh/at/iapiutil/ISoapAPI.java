/*
 * SOAP executor type; it declares no methods of its own.
 */
package com.bh.at.iapiutil;

public interface ISoapAPI extends IApiExecutor {
}
