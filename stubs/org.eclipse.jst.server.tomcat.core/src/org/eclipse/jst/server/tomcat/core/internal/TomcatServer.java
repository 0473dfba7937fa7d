/*
 * Stand-in for the Tomcat server tools bundle org.eclipse.jst.server.tomcat.core, which Debian does not package:
 * only the types and members the Greenlight plug-in calls. A server declared in the server core stand-in adapts
 * to TomcatServer through the adapter factory that plugin.xml registers.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IServer;

public class TomcatServer {

	private final IServer server;

	public TomcatServer(IServer server) {
		this.server = server;
	}

	public IServer getServer() {
		return server;
	}

	/** The Tomcat base folder, which holds the work folder of the compiled JSPs. */
	public IPath getRuntimeBaseDirectory() {
		// Always the runtime location; the real TomcatServer may give its instance or metadata
		// folder instead.
		return server.getRuntime().getLocation();
	}
}
