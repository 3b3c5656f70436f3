/*
 * Helper type given for SOAP definitions; it adds no methods.
 */
package com.bh.at.iapiutil;

public interface ISoapApiHelper extends IAPIHelper {
}
