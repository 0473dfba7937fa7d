package com.torbetix.morpheus.tests;

import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.listeners.IScanEventListener;
import com.torbetix.morpheus.listeners.ScanEventListener;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Helpers of the scan tests: Java projects with risky and clean sources made through the workspace API,
 * the Greenlight commands run on a Project Explorer selection as the menus run them, waits for the end of a scan
 * (through a registered scan-event listener), the rows of the results part, and Greenlight error dialogs read and
 * closed while a test waits.
 */
public final class ScanTestSupport {

	/** Runtime.exec at line 9 (severity 5), new Random() at line 13 (severity 3). */
	public static final String RISKY = "package com.example;\n\nimport java.io.IOException;\nimport java.util.Random;\n\n"
			+ "public class Risky {\n\n\tpublic void run(String command) throws IOException {\n"
			+ "\t\tRuntime.getRuntime().exec(command);\n\t}\n\n\tpublic int roll() {\n"
			+ "\t\treturn new Random().nextInt(6);\n\t}\n}\n";
	public static final String CLEAN = "package com.example;\n\npublic class Clean {\n\n\tpublic int add(int a, int b) {\n"
			+ "\t\treturn a + b;\n\t}\n}\n";
	/** printStackTrace at line 6 (severity 2), in a subpackage. */
	public static final String REPORT = "package com.example.util;\n\npublic class Report {\n\n"
			+ "\tpublic void fail(Exception e) {\n\t\te.printStackTrace();\n\t}\n}\n";

	/**
	 * Marker type of the plugin; findMarkers with includeSubtypes also returns its subtypes.
	 * markers() keeps what follows this prefix and its dot, so a type
	 * "com.torbetix.morpheus.marker.x" gives "x". A marker of exactly this type has no such part,
	 * and substring would throw for it.
	 */
	public static final String MARKER = "com.torbetix.morpheus.marker";

	/**
	 * Lets the callback throw checked exceptions, which Runnable does not.
	 */
	public interface Action {
		void run() throws Exception;
	}

	private ScanTestSupport() {
	}

	/** A built Java project with src/com/example/{Risky,Clean}.java and src/com/example/util/Report.java. */
	public static IJavaProject createJavaProject(String name) throws CoreException {
		// Path and content alternate, two arguments per file.
		return TestUtils.createJavaProject(name, "src/com/example/Risky.java", RISKY, "src/com/example/Clean.java", CLEAN,
				"src/com/example/util/Report.java", REPORT);
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Selects the element in the Project Explorer and runs the command there, as its pop-up menu does. */
	public static void runCommand(String commandId, Object element) throws Exception {
		// The view is shown and then activated so it becomes the active part. TestUtils.execute
		// runs the command in the active part, so the handler then sees this selection.
		IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		page().activate(explorer);
		((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(element));
		TestUtils.execute(commandId);
	}

	/**
	 * Runs the action, then waits until a scan of the unit so named has ended (a registered scan-event listener hears
	 * it); returns the messages of the Greenlight error dialogs shown meanwhile, which it closes.
	 */
	public static List<String> scan(String unitName, Action action) throws Exception {
		// Set from the scan-event listener and read by the wait loop.
		AtomicBoolean ended = new AtomicBoolean();
		// compareAndSet(false, ...) keeps the flag true once the named unit has ended. Events for
		// other units, before or after, only write false over false.
		IScanEventListener listener = (unit, startTime) -> ended.compareAndSet(false, unit.equals(unitName));
		// Registered before the action runs, so an end event fired during the action is not
		// missed.
		ScanEventListener.addScanEventListener(listener);
		try {
			action.run();
			// Fails the test after 60 s through TestUtils.waitUntil.
			return closingErrorDialogs(ended::get);
		} finally {
			// Removed even when the wait fails, so no listener outlives its test.
			ScanEventListener.removeScanEventListener(listener);
		}
	}

	/**
	 * The distinct "file name:type:line" of the Greenlight markers of the resource and below it, sorted (a second
	 * marker for one finding is the results view's business, not the scan's).
	 */
	public static List<String> markers(IResource resource) throws CoreException {
		// A TreeSet drops duplicate entries and keeps them sorted.
		Set<String> found = new TreeSet<>();
		// true takes subtypes, and DEPTH_INFINITE takes the resource and everything below it.
		for (IMarker marker : resource.findMarkers(MARKER, true, IResource.DEPTH_INFINITE)) {
			// A marker without a line number gives -1, e.g. "Risky.java:x:-1".
			found.add(marker.getResource().getName() + ":" + marker.getType().substring(MARKER.length() + 1) + ":"
					+ marker.getAttribute(IMarker.LINE_NUMBER, -1));
		}
		return new ArrayList<>(found);
	}

	/** The Findings table of the results part (the first table in it), or null when the part is not open. */
	public static Table findingsTable() {
		MPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class)
				.findPart("com.torbetix.morpheus.e4.views.QSResultsViewPart");
		// Null also when the widget is not a Composite, e.g. before the part is rendered.
		return part != null && part.getWidget() instanceof Composite ? findTable((Composite) part.getWidget()) : null;
	}

	/**
	 * Depth-first in child order; the first Table found wins.
	 */
	private static Table findTable(Composite composite) {
		for (Control child : composite.getChildren()) {
			Table table = child instanceof Table ? (Table) child
					: child instanceof Composite ? findTable((Composite) child) : null;
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	/** "file name:line" of each row of the Findings table. */
	public static List<String> findingRows() {
		List<String> rows = new ArrayList<>();
		Table table = findingsTable();
		// With no table open, the result is an empty list.
		for (TableItem item : table == null ? new TableItem[0] : table.getItems()) {
			// Every row's data must be an EclipseIssue; any other type throws ClassCastException
			// here.
			EclipseIssue issue = (EclipseIssue) item.getData();
			rows.add(issue.getResource().getName() + ":" + issue.getLine());
		}
		return rows;
	}

	/**
	 * Waits until the condition holds, closing every Greenlight error dialog that opens meanwhile; returns their
	 * messages.
	 */
	public static List<String> closingErrorDialogs(BooleanSupplier condition) {
		List<String> messages = new ArrayList<>();
		Runnable stop = TestUtils.pollShells(shell -> {
			// Only message dialogs with the plugin's error title are read and closed; other shells
			// are left open.
			if (shell.getData() instanceof MessageDialog && Messages.EclipseError_title_text.equals(shell.getText())) {
				messages.add(labels(shell));
				((MessageDialog) shell.getData()).close();
			}
		});
		try {
			TestUtils.waitUntil(condition);
			// Keeps dispatching for 300 ms after the condition holds. showError opens its dialog
			// through asyncExec, so a dialog posted just before the scan ended is still caught.
			TestUtils.runEventLoop(300);
		} finally {
			// Stops the poll even when the wait fails, so it does not run into later tests.
			stop.run();
		}
		return messages;
	}

	/**
	 * Label texts are concatenated depth-first with no separator.
	 */
	private static String labels(Composite composite) {
		StringBuilder text = new StringBuilder();
		for (Control child : composite.getChildren()) {
			text.append(child instanceof Label ? ((Label) child).getText()
					: child instanceof Composite ? labels((Composite) child) : "");
		}
		return text.toString();
	}

	public static List<String> list(String... items) {
		return Arrays.asList(items);
	}
}
