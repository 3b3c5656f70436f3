/*
 * Shared constants for this package: single characters, key names read from API definition JSON,
 * query-string pieces, numeric defaults, and keys and paths for request metadata and downloads.
 * The class is package-private and cannot be instantiated, so only classes in this package read
 * these values.
 */
package com.bh.at.apiutil;

class CONST {
	// Characters
	static final char DOUBLE_QUOTE = '"';
	static final char PARAM_DELIMITER = ',';
	static final char OPEN_PAREN = '(';
	static final char CLOSE_PAREN = ')';

	// Para Names
	static final String API_DATA = "apiData";
	static final String REPLACE_CODE = "#";
	static final String ARRAY_STR_REPLACE_CODE = "$#";
	static final String API_NAME = "apiName";
	static final String BODY = "body";
	static final String MULTI_PART_BODY = "multiPartBody";
	static final String END_POINT = "endPoint";
	static final String ERROR_MSG_FOR_URI = "ERROR: Check the URI parameters.";
	static final String HEADERS = "headers";
	static final String META_INFO = "metaInfo";
	static final String REPEAT = "repeat";
	static final String REQUEST = "request";
	static final String REQUEST_TYPE = "requestType";
	static final String RESPONSE = "response";
	static final String CYBORG = "cyborg";
	static final String VALIDATE_RESPONSE = "validateResponse";
	static final String TIME_ME = "timeMe";
	static final String STATUS_CODE = "statusCode";
	static final String TEST_DATA = "testData";
	static final String URL = "url";
	/**
	 * Unlike the other key names, these two and DOWNLOAD_JSONP begin with a slash.
	 */
	static final String URL_PARAMS = "/urlParams";
	static final String URL_EXT = "/urlExt";
	static final String VERSION = "version";

	// Query Parameter strings
	static final String QUERY_QUESTION_MARK = "?";
	static final String QUERY_AND = "&";

	// Numeric constants
	static final int DEFAULT_VERSION = 2;
	static final int DEFAULT_REPEAT = 1;
	static final int STRIP_FIRST_CHAR = 1;
	static final int OK_RESPONSE_STATUS = 200;
	static final int ONE_ARG = 1;
	static final int TWO_ARGS = 2;
	static final int DEFAULT_PORT_NUMBER = 80;

	// Files
	static final String CYBORG_REQ_NAME = "cyborg:reqName";
	static final String CYBORG_API_NAME = "cyborg:apiName";
	static final String JSONP = "jsonp";

	static final String DELETE_KEY = "delete";
	static final String MOVE_KEY = "move";
	static final String ADD_KEY = "add";
	static final String DOWNLOAD_JSONP = "/cyborg/download";
	static final String DEFAULT_DOWNLOAD_DIR = "downloads";

	// Utility class should not have any public or default constructor.
	private CONST() {}
}
