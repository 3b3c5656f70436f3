package com.bh.at.iapiutil;

/**
 * Common type of the objects that send REST and SOAP requests.
 */
public interface IApiExecutor {
}
