package com.torbetix.greenlight.common.models;

import java.io.Serializable;

import lombok.Data;

/**
 * A CWE id with its description, as shown and filtered on in the results.
 */
@Data
public class CWE implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String description;
}
