/*
 * Serializable holder for an issue's procedure, prototype, flaw and cause hashes plus the flaw and
 * cause counts and ordinals; Lombok supplies accessors, equals and hashCode.
 */
package com.torbetix.greenlight.common.issues;

import java.io.Serializable;

import lombok.Data;

/**
 * Issue match data (procedure, prototype, flaw and cause hashes)
 * 
 */
@Data
public class BaseIssueMatch implements Serializable {

	private static final long serialVersionUID = 1703309819373989218L;

	private long procedureHash;
	private long prototypeHash;
	private long flawHash;
	private int flawHashCount;
	private int flawHashOrdinal;
	private long causeHash;
	private int causeHashCount;
	private int causeHashOrdinal;
}
