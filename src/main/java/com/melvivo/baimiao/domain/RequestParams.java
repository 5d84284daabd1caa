/*
 * Describes request data as two maps keyed by name: one holds text values and the other holds
 * files.
 */
package com.melvivo.baimiao.domain;

import java.io.File;
import java.util.Map;

public interface RequestParams {

	Map<String, String> getStringParams();

	Map<String, File> getFileParams();
}
