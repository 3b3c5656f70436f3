/*
 * SOAP historian type, with no methods of its own.
 */
package com.bh.at.iapiutil;

public interface ISoapApiHistorian {
}
