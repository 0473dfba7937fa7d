/*
 * Serializable record of one scan of a path, with its success flag, start and end times.
 */
package com.torbetix.greenlight.common.models;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hash use only filePathOS, so two scans of one path are equal.
 */
@Getter
@EqualsAndHashCode(of = "filePathOS")
public class CompletedScan implements Serializable {
    private static final long serialVersionUID = -4352128596349489856L;

    private final String filePathOS;
    private final boolean success;
    private final long startTime;
    private final long endTime;
    private final long duration;

    public CompletedScan(String filePathOS, boolean success, long startTime, long endTime) {
        this.filePathOS = filePathOS;
        this.success = success;
        this.startTime = startTime;
        this.endTime = endTime;
        // For example, a start of 1000 and an end of 1250 give 250.
        this.duration = endTime - startTime;
    }
}
