package com.torbetix.morpheus.tests;

import com.torbetix.morpheus.handlers.jobs.JobBase;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Helpers of the preference and dialog tests: a watcher that handles the dialogs the plug-in opens and
 * blocks in (so no test hangs on one), preference pages opened by id, commands run through the handler service, and
 * a small Java project to scan against the stand-in server.
 */
final class DialogTestSupport {

	/**
	 * Marker type of the plug-in's findings.
	 */
	static final String MARKER = "com.torbetix.morpheus.marker";

	private DialogTestSupport() {
	}

	/**
	 * Polls the shells every 100 ms, also inside the event loops of dialogs that block in open(). A visible shell
	 * whose title has a step is handed to it on each poll until the step returns true (the step closes it); the
	 * plug-in's error dialog is always recorded and closed. handled lists the title and texts of each one.
	 */
	static final class DialogWatcher implements Runnable {
		/**
		 * Filled only inside asyncExec runnables, on the UI thread.
		 */
		final List<String> handled = new ArrayList<>();
		private final Map<String, Predicate<Shell>> steps = new ConcurrentHashMap<>();
		/**
		 * A shell already handed over is not handed over again by later polls until its step has
		 * run.
		 */
		private final Set<Shell> pending = new HashSet<>();
		/**
		 * The watcher must be created on the UI thread; elsewhere there is no current display.
		 */
		private final Display display = Display.getCurrent();
		private boolean stopped;

		DialogWatcher() {
			// The plug-in's error dialog is always recorded and closed, even when a test registers
			// no step.
			on(Messages.EclipseError_title_text, DialogTestSupport::close);
			display.timerExec(100, this);
		}

		DialogWatcher on(String title, Predicate<Shell> step) {
			steps.put(title, step);
			return this;
		}

		@Override
		public void run() {
			// Stopping takes effect on the next poll, which then does not reschedule.
			if (stopped) {
				return;
			}
			for (Shell shell : display.getShells()) {
				Predicate<Shell> step = steps.get(shell.getText());
				// handed over from the event loop (asyncExec), not from inside the shell's own open()
				if (shell.isVisible() && step != null && pending.add(shell)) {
					display.asyncExec(() -> {
						pending.remove(shell);
						// The shell may have been disposed between the poll and this runnable.
						String text = shell.isDisposed() ? null : shell.getText() + ": " + texts(shell);
						// A step returning false leaves the shell open, and it is handed over
						// again on a later poll.
						if (text != null && step.test(shell)) {
							handled.add(text);
						}
					});
				}
			}
			// Rescheduled on each poll, so polling goes on inside the event loops of blocking
			// dialogs too.
			display.timerExec(100, this);
		}

		void stop() {
			stopped = true;
		}
	}

	static boolean close(Shell shell) {
		shell.close();
		return true;
	}

	/** The texts of the labels and links in the composite, in order. */
	static String texts(Composite composite) {
		StringBuilder texts = new StringBuilder();
		for (Control control : composite.getChildren()) {
			if (control instanceof Label || control instanceof Link) {
				// Each text is followed by one space, including the last.
				texts.append(control instanceof Label ? ((Label) control).getText() : ((Link) control).getText()).append(' ');
			} else if (control instanceof Composite) {
				texts.append(texts((Composite) control));
			}
		}
		return texts.toString();
	}

	/** The controls of the type in the composite, depth first. */
	static <T extends Control> List<T> find(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				// A composite that matches the type is also searched, so both it and its children
				// can be found.
				found.addAll(find((Composite) control, type));
			}
		}
		return found;
	}

	static Button button(Composite composite, String text) {
		// The first match depth first; text must equal the label exactly, including any '&'.
		return find(composite, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** Selects or clicks the button as a user does: its state changes and its listeners hear of it. */
	static void click(Button button, boolean selected) {
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, null);
	}

	/** Opens the preference dialog on the registered page without blocking. */
	static PreferenceDialog openPage(String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
		// Not blocking lets the test reach the dialog's controls after open() returns.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The contents of the page the dialog shows. */
	static Composite pageOf(PreferenceDialog dialog) {
		return (Composite) ((IDialogPage) dialog.getSelectedPage()).getControl();
	}

	/** Presses the dialog's OK (Apply and Close) button. */
	static void pressOk(PreferenceDialog dialog) {
		// Found by its OK_ID data, not by its label.
		find(dialog.getShell(), Button.class).stream()
				.filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst()
				.orElseThrow(() -> new AssertionError("no OK button")).notifyListeners(SWT.Selection, null);
	}

	/** The stand-in server's account, from the credentials file the test runtime is given. */
	static Properties account() throws Exception {
		Properties account = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("torbetix.credentials.file")))) {
			account.load(in);
		}
		return account;
	}

	/** A built Java project with the given files (path relative to the project, content). */
	static IProject createJavaProject(String name, String... pathsAndContents) throws CoreException {
		IProject project = TestUtils.createJavaProject(name, pathsAndContents).getProject();
		// Waits for the scans and parse jobs the new project's creation may have set off.
		waitForScans();
		return project;
	}

	/** Waits until the auto-scan queue is empty and no scan or parse job is left. */
	static void waitForScans() {
		// Lets jobs set off just before get scheduled, so an empty queue with no JobBase job
		// really means done.
		TestUtils.runEventLoop(500);
		TestUtils.waitUntil(() -> AutoScanListener.getInstance().getAutoScanQueue().isEmpty()
				&& Arrays.stream(Job.getJobManager().find(null)).noneMatch(JobBase.class::isInstance));
	}

	static IMarker[] findings(IResource resource) throws CoreException {
		// Subtypes of the marker type are included, over the whole resource tree.
		return resource.findMarkers(MARKER, true, IResource.DEPTH_INFINITE);
	}

	/** Waits until the resource has a finding of the marker type. */
	static void waitForFinding(IResource resource, String type) {
		TestUtils.waitUntil(() -> {
			try {
				// Unlike findings(), subtypes of the given type are not counted.
				return resource.findMarkers(type, false, IResource.DEPTH_INFINITE).length > 0;
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
	}
}
