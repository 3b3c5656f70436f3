/*
 * Marks SOAP call data by its interface type alone, with no members.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.ISoapAPICallData;

public class CySoapApiCallData implements ISoapAPICallData {

}
