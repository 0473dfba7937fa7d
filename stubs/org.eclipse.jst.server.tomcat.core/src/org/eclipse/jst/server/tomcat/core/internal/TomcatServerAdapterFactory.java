/*
 * Stand-in for the Tomcat server tools bundle org.eclipse.jst.server.tomcat.core, which Debian does not package:
 * only the types and members the Greenlight plug-in calls. A server declared in the server core stand-in adapts
 * to TomcatServer through the adapter factory that plugin.xml registers.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.wst.server.core.IServer;

public class TomcatServerAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		// Never null, unlike the IAdapterFactory contract; a non-IServer object throws
		// ClassCastException.
		return adapterType.cast(new TomcatServer((IServer) adaptableObject));
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] {TomcatServer.class};
	}
}
