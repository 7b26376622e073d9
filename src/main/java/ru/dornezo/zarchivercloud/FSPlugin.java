/*
 * Shared string constants: underscore-prefixed field and extra keys, "get=..." query strings and
 * plain method names.
 */
package ru.dornezo.zarchivercloud;

public interface FSPlugin {
	String NAME = "_name";
	String DIR  = "_dir";
	String ID   = "_id";
	String PATH = "_path";
	String LAST_MODIFIED = "_last_mod";
	String SIZE = "_size";

	String EXTRA_URI     = "_uri";
	String EXTRA_URI_TO  = "_uri_to";
	/**
	 * Same value as NAME, so both constants address the same key.
	 */
	String EXTRA_NAME    = "_name"; // NAME
	String EXTRA_FREE    = "_free";
	String EXTRA_USED    = "_used";
	String EXTRA_RESULT  = "_ret";
	String EXTRA_TEXT    = "_text";
	String EXTRA_ACCOUNT = "_account";

	String QUERY_PATH_LIST = "get=list";
	String QUERY_ACCOUNTS  = "get=accounts";
	String QUERY_SEARCH = "get=search";
	String QUERY_FILE_INFO = "get=file";

	String METHOD_MKDIR = "mkdir";
	String METHOD_FILE_REMOVE = "remove";
	String METHOD_FILE_RENAME = "rename";
	String METHOD_FILE_COPY = "copy";
	String METHOD_FILE_MOVE = "move";
	String METHOD_FILE_FLUSH = "flush";
	String METHOD_DISK_INFO = "disk";
	String METHOD_LAST_ERROR = "error";
}
