/*
 * Keeps one historian per key in a static map; the private constructor leaves getSoapApiHistorian
 * as the only way to get one.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.ISoapApiHistorian;

import java.util.HashMap;
import java.util.Map;

public class CySoapApiHistorian implements ISoapApiHistorian {
    private static final Map<String, CySoapApiHistorian> soapApiHistorians = new HashMap<>();


    private CySoapApiHistorian() {
        //Do nothing constructor
    }

    /**
     * Keys are joined with "/~/", so ("a", "b") maps to "a/~/b" and no key maps to ""; an equal
     * key returns the same instance.
     */
    public static ISoapApiHistorian getSoapApiHistorian(String... key) {
        CySoapApiHistorian apiHistorian;
        String finalKey = "";

        if (key.length > 0) {
            finalKey = String.join("/~/", key);
        }

        if(soapApiHistorians.containsKey(finalKey)) {
            apiHistorian = soapApiHistorians.get(finalKey);
        } else {
            apiHistorian = new CySoapApiHistorian();
            soapApiHistorians.put(finalKey, apiHistorian);
        }

        return apiHistorian;
    }
}
