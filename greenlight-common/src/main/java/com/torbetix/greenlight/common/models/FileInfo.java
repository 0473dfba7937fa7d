package com.torbetix.greenlight.common.models;

import java.io.File;
import java.io.Serializable;

import lombok.Data;

@Data
public abstract class FileInfo implements Serializable {

    private static final long serialVersionUID = 7441518305370087121L;

    private int fileId;
    private String file;
    private int line;
    private int endLine;
    private int relativeLocation;
    private int functionLine;
    private String functionName;
    private String qualifiedFunctionName;
    private String functionPrototype;
    private String scope;

    /**
     * Extracts the file name from the given path string
     *
     * @param fileName Path string to parse
     * @return File name extracted from path string
     */
    public static String getFilenameWithoutPath(String fileName) {
        // Of the path-list separator, the platform separator and '/', the one found last in the
        // name wins.
        int endPos = fileName.lastIndexOf(File.pathSeparatorChar);
        if (endPos < fileName.lastIndexOf(File.separatorChar)) {
            endPos = fileName.lastIndexOf(File.separatorChar);
        }
        if (endPos < fileName.lastIndexOf('/')) {
            endPos = fileName.lastIndexOf('/');
        }
        // With no separator found, the input comes back unchanged; a null input throws
        // NullPointerException.
        if (endPos == -1) {
            return fileName;
        }
        return fileName.substring(endPos + 1);
    }

    /**
     * Converts bytes to megabytes
     *
     * @param bytes Bytes value to convert
     * @return Megabytes computed from the given bytes value
     */
    public static double bytesToMegabytes(long bytes) {
        // Binary megabytes: 1048576 bytes gives 1.0 and 524288 gives 0.5.
        return (bytes / 1024.0) / 1024.0;
    }

}
