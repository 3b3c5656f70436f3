/**
 * Exports the API interfaces; modules reading it also read ICommonAllUtils and java.net.http.
 */
module IAPIUtils {
	requires transitive ICommonAllUtils;
	requires transitive java.net.http;
	exports com.bh.at.iapiutil;
}
