/*
 * Stand-in for the server tools bundle org.eclipse.wst.server.core, which Debian does not package: only the
 * types and members the Greenlight plug-in calls. Servers are declared in a plain file, servers.txt, in this
 * bundle's folder of the workspace metadata (.metadata/.plugins/org.eclipse.wst.server.core/): one line a server,
 * name|runtime base directory|runtime name|mode|deployed projects (comma-separated).
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;

public interface IModule {

	IProject getProject();
}
