package com.torbetix.morpheus.tests;

import static org.junit.Assert.assertNotNull;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Helpers of the issue-7 tests (results view, filters, ignore, details, queue, marker view, perspective, persistence):
 * a Java project whose class calls the risky APIs the stand-in server reports, a scan through the registered Scan
 * command on a Package Explorer selection, and access to the results part, its tabs, menus and toolbar as a user
 * reaches them.
 */
final class ResultsTestSupport {

	static final String COMMANDS = "com.torbetix.morpheus.e4.commands.";

	/** Findings: CWE 78 line 5 (Very High), 327 line 8 and 330 line 11 (Medium), 209 line 14 (Low); best practice line 17. */
	static final String RUNNER = "package com.example;\n\npublic class Runner {\n"
			+ "\tpublic void run(String c) throws Exception {\n\t\tRuntime.getRuntime().exec(c);\n\t}\n"
			+ "\tpublic byte[] hash(byte[] d) throws Exception {\n\t\treturn java.security.MessageDigest.getInstance(\"MD5\").digest(d);\n\t}\n"
			+ "\tpublic int token() {\n\t\treturn new java.util.Random().nextInt();\n\t}\n"
			+ "\tpublic void fail(Exception e) {\n\t\te.printStackTrace();\n\t}\n"
			+ "\tpublic void save(java.sql.Connection c) throws Exception {\n\t\tc.prepareStatement(\"select 1\").close();\n\t}\n}\n";

	private ResultsTestSupport() {
	}

	static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	static IWorkbenchPage page() {
		return window().getActivePage();
	}

	static IEclipseContext context() {
		return window().getService(IEclipseContext.class);
	}

	/** A Java project with src/com/example/Runner.java (RUNNER), built. */
	static IJavaProject createProject(String name) throws CoreException {
		return TestUtils.createJavaProject(name, "src/com/example/Runner.java", RUNNER);
	}

	static IFile addClass(IJavaProject project, String name, String source) throws CoreException {
		IFile file = TestUtils.createFile(project.getProject(), "src/com/example/" + name + ".java", source);
		// A full build makes the new class known to the Java model and the scan before the file is
		// returned.
		project.getProject().build(org.eclipse.core.resources.IncrementalProjectBuilder.FULL_BUILD, null);
		return file;
	}

	static IFile runner(IJavaProject project) {
		return project.getProject().getFile("src/com/example/Runner.java");
	}

	static IJavaElement examplePackage(IJavaProject project) {
		return JavaCore.create(project.getProject().getFolder("src/com/example"));
	}

	/** Selects the element in the Package Explorer and runs the registered Scan command, as the context menu does. */
	static void scan(IJavaElement element) throws Exception {
		IViewPart explorer = page().showView(JavaUI.ID_PACKAGES);
		((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(element));
		page().activate(explorer);
		// The time is taken before the command, so waitForScan ignores scans that finished
		// earlier.
		long start = System.currentTimeMillis();
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMANDS + "runQuickScan", null);
		waitForScan(start);
	}

	/** Waits until a scan that ended after start has been shown in the results view. */
	static void waitForScan(long start) {
		// A scan counts as shown once none is running, one finished after start, and no
		// view-showing job is left.
		TestUtils.waitUntil(() -> !AbstractQuickScanHandler.scanInProgress
				&& AbstractQuickScanHandler.getCompletedScans().stream().anyMatch(s -> s.getEndTime() >= start)
				&& Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> Messages.ParseJob_showView.equals(j.getName())));
	}

	/** The results part, its stack maximized so that its table cells have room (the test window is small). */
	static MPart resultsPart() {
		MPart part = (MPart) UtilsE4.showViewPart(context(), QSResultsViewPart.QS_RESULTS_VIEW_ID);
		assertNotNull(part);
		// A part shown through a placeholder sits in the placeholder's stack, so the tag must go
		// on that stack.
		List<String> tags = (part.getCurSharedRef() != null ? part.getCurSharedRef() : part).getParent().getTags();
		if (!tags.contains(IPresentationEngine.MAXIMIZED)) {
			tags.add(IPresentationEngine.MAXIMIZED);
			// Pending events are drained so the maximized layout is in place before cell bounds
			// are read.
			while (Display.getCurrent().readAndDispatch()) {
				// lay the part out
			}
		}
		return part;
	}

	static QSResultsViewPart results() {
		return (QSResultsViewPart) resultsPart().getObject();
	}

	/** The results part's tab 0 Findings, 1 Ignored, 2 Best Practices. */
	static CTabItem tab(int index) {
		// The first CTabFolder in the part holds the three tabs.
		return find((Control) resultsPart().getWidget(), CTabFolder.class).getItem(index);
	}

	static Table table(int tab) {
		return find(tab(tab).getControl(), Table.class);
	}

	static EclipseIssue issue(Table table, int cweId) {
		for (TableItem item : table.getItems()) {
			// Every row's data must be an EclipseIssue, or the cast fails.
			if (((EclipseIssue) item.getData()).getCweId() == cweId) {
				return (EclipseIssue) item.getData();
			}
		}
		throw new AssertionError("no row with CWE " + cweId);
	}

	static IMarker[] markers(IResource resource) throws CoreException {
		return resource.findMarkers("com.torbetix.morpheus.marker", true, IResource.DEPTH_INFINITE);
	}

	/** Runs the results part's toolbar item with this label, as a click does. */
	static void runToolItem(String label) {
		for (MToolBarElement element : resultsPart().getToolbar().getChildren()) {
			if (element instanceof MDirectToolItem && label.equals(((MDirectToolItem) element).getLabel())) {
				((ToolItem) element.getWidget()).notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no toolbar item " + label);
	}

	/** Selects the tab that holds this table, as a click on the tab does. */
	static void showTab(Table table) {
		CTabFolder folder = find((Control) resultsPart().getWidget(), CTabFolder.class);
		for (CTabItem item : folder.getItems()) {
			// A selection event is sent only when the tab changes, since a click on the selected
			// tab triggers none.
			if (item.getControl() == table.getParent() && folder.getSelection() != item) {
				folder.setSelection(item);
				Event event = new Event();
				event.item = item;
				folder.notifyListeners(SWT.Selection, event);
				while (Display.getCurrent().readAndDispatch()) {
					// lay the tab out
				}
			}
		}
	}

	/** Releases the mouse over the cell of this row and column, as a click on it does. */
	static void clickCell(Table table, EclipseIssue issue, int column) {
		showTab(table);
		Event event = new Event();
		for (TableItem item : table.getItems()) {
			// Rows are matched by identity. If none matches, the event stays at 0,0.
			if (item.getData() == issue) {
				Rectangle bounds = item.getBounds(column);
				event.x = bounds.x + bounds.width / 2;
				event.y = bounds.y + bounds.height / 2;
			}
		}
		// Button 1 is the left mouse button the table's listener reacts to.
		event.button = 1;
		table.notifyListeners(SWT.MouseUp, event);
	}

	/** Clicks the Action cell of the Findings row and then the action menu item with this text. */
	static void runActionMenu(EclipseIssue issue, String itemText) throws ReflectiveOperationException {
		Table findings = table(0);
		// The Action column is the last column.
		clickCell(findings, issue, findings.getColumnCount() - 1);
		// the menu the click pops up (a popup needs a real pointer event to appear, so it is taken from the part)
		Field field = QSResultsViewPart.class.getDeclaredField("actionMenu");
		field.setAccessible(true);
		Menu menu = (Menu) field.get(results());
		// The menu is hidden so no popup stays open once its item has run.
		menu.setVisible(false);
		selectItem(menu, itemText);
	}

	/** Shows the table's context menu for the selected row and selects the item whose text starts with itemText. */
	static void runContextMenu(TableViewer viewer, EclipseIssue issue, String itemText) {
		showTab(viewer.getTable());
		viewer.setSelection(new StructuredSelection(issue), true);
		Menu menu = viewer.getTable().getMenu();
		// Show listeners build the menu items, so this must come before the search.
		menu.notifyListeners(SWT.Show, new Event());
		selectItem(menu, itemText);
		menu.notifyListeners(SWT.Hide, new Event());
	}

	private static void selectItem(Menu menu, String itemText) {
		for (MenuItem item : menu.getItems()) {
			// Matching by prefix lets a label such as "Filter Severity: \"Low\"" find its item.
			if (item.getText().startsWith(itemText)) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + itemText);
	}

	/** Runs action on the first visible shell that matches once it opens (for dialogs a command opens modally). */
	static void whenShellOpens(Predicate<Shell> matches, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		// Polling gives up after 30 seconds, so a dialog that never opens leaves no timer running.
		long end = System.currentTimeMillis() + 30_000;
		// Timers run on the UI thread inside the modal dialog's own event loop, so the shell can
		// be handled while the command blocks.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && matches.test(shell)) {
						action.accept(shell);
						return;
					}
				}
				// The check repeats every 100 ms until a match or the deadline.
				if (System.currentTimeMillis() < end) {
					display.timerExec(100, this);
				}
			}
		});
	}

	static void pressButton(Composite parent, String label) {
		for (Button button : findAll(parent, Button.class)) {
			if (label.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	static <T> T find(Control control, Class<T> type) {
		List<T> all = findAll(control, type);
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName());
		}
		return all.get(0);
	}

	static <T> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The control itself counts, and the search goes depth-first, so find() returns the first
		// match in that order.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}

	/** Clears the results through the toolbar item, resets the filter, deletes the project. */
	static void cleanUp(IJavaProject project) throws CoreException {
		TestUtils.waitUntil(() -> !AbstractQuickScanHandler.scanInProgress);
		// The filter is reset before clearing, so hidden issues are cleared as well.
		results().getFilter().reset();
		runToolItem(Messages.QSResultsViewPart_clearAllResults);
		// Clearing may finish later, so the issue lists are awaited until empty.
		TestUtils.waitUntil(() -> QSResultsViewPart.getFilteredIssues().isEmpty() && QSResultsViewPart.getBestPractices().isEmpty());
		Activator.clearAllMorpheusMarkers();
		Activator.getDefault().issueLocalStorage.suppressedFlaws = null; // what flaws.json of the deleted project said
		MPart part = resultsPart();
		(part.getCurSharedRef() != null ? part.getCurSharedRef() : part).getParent().getTags().remove(IPresentationEngine.MAXIMIZED);
		if (project != null) {
			// The second true also deletes the project's files on disk.
			project.getProject().delete(true, true, null);
		}
	}
}
