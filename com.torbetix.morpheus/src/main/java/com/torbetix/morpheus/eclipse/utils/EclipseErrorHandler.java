package com.torbetix.morpheus.eclipse.utils;

import com.torbetix.greenlight.common.errorhandler.IErrorHandler;
import com.torbetix.morpheus.Activator;

/**
 * Shows the library's errors and messages on the workbench status line.
 */
public class EclipseErrorHandler implements IErrorHandler {

	@Override
	public void logToStatusLine(String title, String msg, boolean iserror) {
		// Title and message are shown as "title: msg", and iserror selects error display.
		Activator.getDefault().asyncLogToDisplayStatusLine(title + ": " + msg, iserror);
	}
}
