/*
 * Has no members; the private constructor blocks instances from outside.
 */
package com.bh.at.apiutil;

public class CySoapApiProcessor {
    private CySoapApiProcessor() {
    }
}
