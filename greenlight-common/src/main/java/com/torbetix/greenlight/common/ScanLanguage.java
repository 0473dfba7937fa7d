package com.torbetix.greenlight.common;

/**
 * The languages a scan can be uploaded for.
 */
public enum ScanLanguage {
    /**
     * Config picks the scan path and upload extension by testing for JAVASCRIPT only.
     */
    JAVA, JAVASCRIPT
}
