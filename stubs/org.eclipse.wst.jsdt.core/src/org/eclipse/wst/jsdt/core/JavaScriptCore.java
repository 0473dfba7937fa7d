/*
 * Stand-in for the JavaScript development tools bundle org.eclipse.wst.jsdt.core, which Debian does not
 * package: only the types and members the Greenlight plug-in calls.
 */
package org.eclipse.wst.jsdt.core;

import java.util.Locale;

public final class JavaScriptCore {

	private JavaScriptCore() {
	}

	/** Whether the file name ends with a JavaScript extension (.js, .jsx, .mjs). */
	public static boolean isJavaScriptLikeFileName(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.endsWith(".js") || lower.endsWith(".jsx") || lower.endsWith(".mjs");
	}
}
