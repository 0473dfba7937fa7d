/*
 * Stand-in for the JavaScript development tools bundle org.eclipse.wst.jsdt.core, which Debian does not
 * package: only the types and members the Greenlight plug-in calls.
 */
package org.eclipse.wst.jsdt.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class JavaScriptModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	public JavaScriptModelException(IStatus status) {
		super(status);
	}
}
