package com.torbetix.greenlight.common.annotations;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SuppressFlaw annotation recorded for a source file: the flaw it suppresses and where it sits.
 */
@Data
@NoArgsConstructor
public class AnnotationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Lombok equals and hashCode cover all five fields, so name, fileName and classLevel affect
     * equality too.
     */
    private int cweId;
    private long flawHash;
    private String name = null;
    private String fileName;
    private boolean classLevel;

    public AnnotationInfo(int cweId, long flawHash) {
        this.cweId = cweId;
        this.flawHash = flawHash;
    }
}
