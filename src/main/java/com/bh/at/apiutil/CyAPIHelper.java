/*
 * Base class for the API helpers, with static factory methods that choose the SOAP or REST
 * variant. When the class loads, it opens logs/ApiPerf.log in append mode through one writer pair
 * that every instance shares. It also registers a shutdown hook that flushes and closes that pair.
 * getApiExec picks the executor from the API type string, and getApiHelper wraps that executor in
 * the matching helper and runs its initial processing. logTime appends a "uri : millis" line for
 * each call whose duration reaches a threshold.
 */
package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAPIHelper;
import com.bh.at.iapiutil.IApiExecutor;
import com.bh.at.iapiutil.IRestAPI;
import com.bh.at.iapiutil.ISoapAPI;
import com.bh.commonutil.CyFileUtil;
import com.bh.icommonallutil.IJSONO;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CyAPIHelper implements IAPIHelper {
	private static final Logger LOG = LoggerFactory.getLogger(CyAPIHelper.class);
	private static final String LOG_FOLDER = "logs";

	/**
	 * Static and shared by all helpers; both stay null if the log file could not be created, and
	 * logTime and the hook check fw before writing.
	 */
	protected static FileWriter fw;
	protected static BufferedWriter bw;

	protected String apiFile;

	static {
		try {
			Path logFolderPath = CyFileUtil.getSanitizedPath(LOG_FOLDER);
			CyFileUtil.mkdirs(logFolderPath);
			String perfmonFile = CyFileUtil.appendTo(logFolderPath, "ApiPerf.log").toString();
			// The true argument appends, so lines from earlier runs are kept.
			fw = new FileWriter(perfmonFile, Charset.defaultCharset(), true);
			bw = new BufferedWriter(fw);
		} catch (IOException ex) {
			LOG.error("Error in creating perfMon file", ex);
			fw = null;
			bw = null;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (null != fw) {
				try {
					bw.flush();
					fw.flush();
					fw.close();
					bw.close();
				} catch (IOException ex) {
					LOG.warn("Exception in shutdown hook.");
				}
			}
		}));
	}

	CyAPIHelper(String apiFile) {
		this.apiFile = apiFile;
	}

	/**
	 * Any type other than exactly "SOAP" yields a REST executor; apiType must not be null because
	 * equals is called on it.
	 */
	public static IApiExecutor getApiExec(String apiType, String proxy, int port, boolean ignoreSSL) {
		return (apiType.equals(CyAPIUtilFactory.SOAP_API_TYPE)
				? CySoapApiHelper.getSoapApi(proxy, port, ignoreSSL)
				: CyRestApiHelper.getRestApi(proxy, port, ignoreSSL));
	}

	/**
	 * The helper class follows the executor's runtime type, not the API type string, and
	 * processApiData(null) runs before the caller gets the helper.
	 */
	public static IAPIHelper getApiHelper(String apiFile, IJSONO apiObj, IApiExecutor apiExec) {
		IAPIHelper apiHelper = (apiExec instanceof ISoapAPI soapApi ? new CySoapApiHelper(apiFile, apiObj, soapApi)
				: new CyRestApiHelper(apiFile, apiObj, (IRestAPI) apiExec));
		apiHelper.processApiData(null);
		return apiHelper;
	}

	/**
	 * A threshold of -1 turns logging off. For example, diffTime 250 with minTimeToLog 200 writes
	 * "uri : 250". Each line is flushed at once so it is on disk even without the hook.
	 */
	void logTime(URI uri, long diffTime, int minTimeToLog) {
		if (minTimeToLog != -1 && diffTime >= minTimeToLog && null != fw) {
			try {
				String msg = uri + " : " + diffTime + "\n";
				bw.write(msg);
				bw.flush();
				fw.flush();
			} catch (IOException ex) {
				LOG.error(" Error while writing timing information {}", diffTime, ex);
			}
		}
	}
}
