/*
 * Unchecked exception raised when credentials cannot be loaded.
 */
package com.torbetix.greenlight.common.exceptions;

public class ExternalCredentialLoaderException extends RuntimeException {
	
	public ExternalCredentialLoaderException(String msg)
	{
		// Only this constructor adds the prefix; the cause-taking one passes msg through
		// unchanged.
		super("Unable to load credentials: " + msg);
	}
	
	public ExternalCredentialLoaderException(String msg, Throwable cause)
	{
		super(msg,cause);
	}
	
}
