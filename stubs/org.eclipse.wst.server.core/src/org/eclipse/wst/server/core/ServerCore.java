/*
 * Stand-in for the server tools bundle org.eclipse.wst.server.core, which Debian does not package: only the
 * types and members the Greenlight plug-in calls. Servers are declared in a plain file, servers.txt, in this
 * bundle's folder of the workspace metadata (.metadata/.plugins/org.eclipse.wst.server.core/): one line a server,
 * name|runtime base directory|runtime name|mode|deployed projects (comma-separated).
 */
package org.eclipse.wst.server.core;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public final class ServerCore {

	public static final String SERVERS_FILE = "servers.txt";

	private ServerCore() {
	}

	/** The servers declared in servers.txt, read anew on each call; none when there is no file. */
	public static IServer[] getServers() {
		java.nio.file.Path file = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.server.core"))
				.append(SERVERS_FILE).toFile().toPath();
		List<IServer> servers = new ArrayList<>();
		try {
			if (Files.isRegularFile(file)) {
				for (String line : Files.readAllLines(file)) {
					String[] fields = line.split("\\|", -1);
					// Lines with any other field count, such as a stray |, are skipped silently.
					if (!line.startsWith("#") && fields.length == 5) {
						servers.add(new DeclaredServer(fields));
					}
				}
			}
		} catch (IOException e) {
			Platform.getLog(ServerCore.class).error("Cannot read " + file, e);
		}
		return servers.toArray(new IServer[0]);
	}

	/** A server of servers.txt. Its adapters are found with Platform.getAdapterManager(). */
	static final class DeclaredServer implements IServer {

		private final String name;
		private final IPath location;
		private final String runtimeName;
		private final String mode;
		private final IModule[] modules;

		DeclaredServer(String[] fields) {
			name = fields[0].trim();
			location = new Path(fields[1].trim());
			runtimeName = fields[2].trim();
			mode = fields[3].trim();
			List<IModule> deployed = new ArrayList<>();
			for (String project : fields[4].split(",")) {
				if (!project.isBlank()) {
					IProject workspaceProject = ResourcesPlugin.getWorkspace().getRoot().getProject(project.trim());
					deployed.add(() -> workspaceProject);
				}
			}
			modules = deployed.toArray(new IModule[0]);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getMode() {
			return mode;
		}

		@Override
		public IRuntime getRuntime() {
			// Gives a new IRuntime on each call, unlike the real server's single runtime, so ==
			// between calls is false.
			return new IRuntime() {
				@Override
				public String getName() {
					return runtimeName;
				}

				@Override
				public IPath getLocation() {
					return location;
				}
			};
		}

		@Override
		public IModule[] getModules() {
			return modules;
		}

		@Override
		public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
			return Platform.getAdapterManager().loadAdapter(this, adapter.getName());
		}
	}
}
