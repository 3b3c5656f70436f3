/*
 * Represents a SOAP API client; the three-argument constructor passes on the historian stored
 * under the empty key.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.ISoapAPI;
import com.bh.at.iapiutil.ISoapApiHistorian;

public class CySoapAPI implements ISoapAPI {

    public CySoapAPI(String proxy, int port, boolean ignoreSSL) {
        this(proxy, port, ignoreSSL, CySoapApiHistorian.getSoapApiHistorian());
    }
    public CySoapAPI(String proxy, int port, boolean ignoreSSL, ISoapApiHistorian historian) {
    }
}
