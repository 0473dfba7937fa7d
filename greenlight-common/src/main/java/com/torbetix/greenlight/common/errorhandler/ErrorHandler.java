/*
 * Routes status-line messages through one static IErrorHandler, a DefaultErrorHandler until
 * setErrorHandler replaces it for all later calls.
 */
package com.torbetix.greenlight.common.errorhandler;

import com.torbetix.greenlight.common.logging.GreenlightLogger;

/**
 * Singleton interface to an IErrorHandler implementation
 * 
 */
public class ErrorHandler {
		static IErrorHandler errorHandler = new DefaultErrorHandler();
		
		public static void setErrorHandler(IErrorHandler errorHandler) {
			ErrorHandler.errorHandler = errorHandler;
		}
		 
		public static void logToStatusLine(String title, String msg, boolean iserror) {
			errorHandler.logToStatusLine(title, msg, iserror);
		}
		
		public static void logToStatusLine(String title, String msg, boolean iserror, boolean failSilently) {
			if(!failSilently){
				errorHandler.logToStatusLine(title, msg, iserror);
			}
			else {
				// failSilently bypasses the handler: title and message go to the log as a warning,
				// even when iserror is true.
				GreenlightLogger.getLog().warning(title + " " + msg);
			}
		}
}
