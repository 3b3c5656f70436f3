/*
 * Declares REST processing, optionally with metadata replacement values, and fetching IJSONO data
 * for an input map.
 */
package com.bh.at.iapiutilinternal;

import com.bh.icommonallutil.IJSONO;

import java.util.Map;

public interface IRestAPIProcessor extends IAPIProcessor
{
	void processApiData();
	void processApiData(Map<String, Object> metaInfoReplacementData);
	
	IJSONO getAPIData(Map<String, Object> inputData);
}
