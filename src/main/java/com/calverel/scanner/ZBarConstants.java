/*
 * Shared string keys for passing scan results, result types, errors and modes.
 */
package com.calverel.scanner;

public interface ZBarConstants {

    String SCAN_RESULT = "SCAN_RESULT";
    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    String ERROR_INFO = "ERROR_INFO";

    String SCAN_MODES = "SCAN_MODES";
}
