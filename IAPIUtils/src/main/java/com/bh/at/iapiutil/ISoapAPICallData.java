/*
 * Data type for a SOAP call; it declares no methods.
 */
package com.bh.at.iapiutil;

public interface ISoapAPICallData extends IAPICallData {
}
