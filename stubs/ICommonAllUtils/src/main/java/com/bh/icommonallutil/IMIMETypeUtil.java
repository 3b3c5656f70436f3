// Stand-in for ICommonAllUtils: guesses the MIME type of a file.
package com.bh.icommonallutil;

import java.nio.file.Path;

public interface IMIMETypeUtil {
	String getMimeType(Path path);
}
