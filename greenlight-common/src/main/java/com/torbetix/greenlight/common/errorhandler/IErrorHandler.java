package com.torbetix.greenlight.common.errorhandler;

/**
 * Interface for implementers to provide their own error handling.
 * 
 */
public interface IErrorHandler {

	/**
	 * Implementations decide how the title, message and error flag are shown.
	 */
	public void logToStatusLine(String title, String msg, boolean iserror);
	
}
