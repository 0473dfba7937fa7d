package com.torbetix.morpheus.tests;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Helpers of the UI tests, which run on the UI thread. */
public final class TestUtils {

	private TestUtils() {
	}

	/** Runs the event loop until the condition holds, failing after 60 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// Must be called on the UI thread. Display.getCurrent() is null on other threads, and
		// readAndDispatch would then throw.
		long end = System.currentTimeMillis() + 60_000;
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("condition not met within 60 s");
			}
			// With no event queued, the thread sleeps until one arrives. The condition is checked
			// again only after some event or timer wakes the display.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** A built Java project, src/ on the JRE, with the given files (project-relative path, content, ...). */
	public static IJavaProject createJavaProject(String name, String... pathsAndContents) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project is created and opened before the Java nature is set. The classpath is set
		// only after that.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] {JavaCore.NATURE_ID});
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		// Sources come from src/, the JRE container supplies the library, and output goes to bin/.
		javaProject.setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER"))},
				project.getFullPath().append("bin"), null);
		// Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException on the
		// last path.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			createFile(project, pathsAndContents[i], pathsAndContents[i + 1]);
		}
		// A full build, so the sources are compiled before the project is returned.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return javaProject;
	}

	public static IFile createFile(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		createFolders(file.getParent());
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static void createFolders(IContainer container) throws CoreException {
		// Missing parents are created first, top-down. The recursion stops at the project, which
		// is not an IFolder.
		if (container instanceof IFolder && !container.exists()) {
			createFolders(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/** Runs the command in the active part, as its menu item does. */
	public static void execute(String commandId) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
	}

	/** Runs the event loop for the time given. */
	public static void runEventLoop(long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// The empty 50 ms timer wakes sleep(), so the clock is checked at least that often
				// even when no events arrive.
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	/**
	 * Hands every shell to the action each 100 ms, also inside the event loops of dialogs that block in open(), until
	 * the returned runnable is run.
	 */
	public static Runnable pollShells(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					action.accept(shell);
				}
				// Reschedules itself. Timers also fire in the nested event loop of a modal
				// dialog's open(), so polling goes on while one blocks.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, poll);
		// A negative delay cancels the pending run of this runnable.
		return () -> display.timerExec(-1, poll);
	}
}
