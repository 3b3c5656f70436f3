// Stand-in for CommonUtils: the factory of its utilities, here only the MIME type guesser.
package com.bh.commonutil;

import com.bh.icommonallutil.IMIMETypeUtil;

import java.io.IOException;
import java.nio.file.Files;

public final class CyCommonUtilFactory {
	public static final CyCommonUtilFactory cuf = new CyCommonUtilFactory();
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private CyCommonUtilFactory() {
	}

	/**
	 * Guesses with the JDK's file type detectors, application/octet-stream when they cannot tell.
	 */
	public IMIMETypeUtil getMimeTypeUtil() {
		return path -> {
			try {
				String mimeType = Files.probeContentType(path);
				return null == mimeType ? DEFAULT_MIME_TYPE : mimeType;
			} catch (IOException ex) {
				return DEFAULT_MIME_TYPE;
			}
		};
	}
}
