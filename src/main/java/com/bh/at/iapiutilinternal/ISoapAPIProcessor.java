/*
 * Marks SOAP processors as API processors; it adds no methods.
 */
package com.bh.at.iapiutilinternal;

public interface ISoapAPIProcessor extends IAPIProcessor
{
	
}
