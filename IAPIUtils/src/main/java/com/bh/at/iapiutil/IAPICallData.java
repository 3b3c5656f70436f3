package com.bh.at.iapiutil;

/**
 * Common type of the data kept for one API call.
 */
public interface IAPICallData {
}
