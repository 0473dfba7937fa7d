/*
 * Unchecked exception that carries only a message, no cause.
 */
package com.torbetix.greenlight.common.exceptions;

public class ScanFailedException extends RuntimeException {

	public ScanFailedException(String msg) {
		super(msg);
	}

}
