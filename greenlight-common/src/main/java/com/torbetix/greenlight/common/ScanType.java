package com.torbetix.greenlight.common;

/**
 * What kind of element a scan was started on. The order is used for sorting.
 */
public enum ScanType {
    /**
     * Constants sort by where they are declared, so place new ones deliberately.
     */
    FILE, PACKAGE, FOLDER
}
