package com.torbetix.greenlight.common.errorhandler;

import com.torbetix.greenlight.common.logging.GreenlightLogger;

/**
 * The default implementation of the IErrorHandler, writing to the Greenlight log
 * 
 */
public class DefaultErrorHandler implements IErrorHandler {

	/* (non-Javadoc)
	 * @see com.torbetix.greenlight.common.errorhandler.IErrorHandler#logToStatusLine(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void logToStatusLine(String title, String msg, boolean iserror) {
		// The title is never logged here, and errors get an "ERROR: " prefix while other messages
		// go to the warning level.
		if (iserror) {
			GreenlightLogger.getLog().error("ERROR: " + msg);
		} else {
			GreenlightLogger.getLog().warning(msg);
		}
	}

}
