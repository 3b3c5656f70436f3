/*
 * A definition helper that also hands out its REST executor.
 */
package com.bh.at.iapiutil;

public interface IRestApiHelper extends IAPIHelper {
	IRestAPI getRestApi();
}
