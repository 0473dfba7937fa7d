/*
 * Drives the scan results part through its widgets after a real scan of an example package. It
 * checks tab counts, column sorting, opening the editor, the context and action menus, the part
 * toolbar, the details browser, the reset-sort command, clearing and the scan queue view. Each
 * test starts from a fresh project scanned in scanProject and ends in cleanUpProject, so no test
 * sees another's findings. Unqualified helpers such as tab, table, issue and runContextMenu come
 * from the wildcard static import of ResultsTestSupport. Most steps fire SWT events straight at
 * the widgets rather than simulating real input.
 */
package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ResultsTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.e4.views.ScanQueueView;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.views.IssueDetailsViewPart;
import com.torbetix.morpheus.views.TableSorter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The results part on a real scan: tabs, sorting, editor, menus, toolbar, details, reset sort, clear, scan queue. */
public class ResultsViewTest {

	/**
	 * Replaced before every test; runner(project) and examplePackage(project) reach the scanned
	 * sources through it.
	 */
	private IJavaProject project;

	/**
	 * Runs before each test, so every test starts from the same single scan: four findings, none
	 * ignored and one best-practice issue, as the tab titles assert.
	 */
	@Before
	public void scanProject() throws Exception {
		project = createProject("ResultsViewTest");
		scan(examplePackage(project));
	}

	/**
	 * The auto-scan queue is emptied and its task cancelled before the project is removed, so no
	 * queued scan outlives it; editors close with save set to false so no save prompt blocks the
	 * run.
	 */
	@After
	public void cleanUpProject() throws Exception {
		AutoScanListener.getInstance().cancelTaskAndClearQueue();
		page().closeAllEditors(false);
		cleanUp(project);
	}

	/**
	 * Reads each row's EclipseIssue data in the table's current display order, so the sort
	 * assertions compare source lines exactly as shown.
	 */
	private static List<Integer> lines(Table table) {
		return Arrays.stream(table.getItems()).map(i -> ((EclipseIssue) i.getData()).getLine()).collect(Collectors.toList());
	}

	@Test
	public void scanFillsTheTabsAndTheTableSortsOpensTheEditorAndRunsItsMenusAndToolbar() throws Exception {
		assertEquals("Findings (4)", tab(0).getText());
		assertEquals("Ignored (0)", tab(1).getText());
		assertEquals("Best Practices (1)", tab(2).getText());
		Table findings = table(0);
		assertEquals(4, findings.getItemCount());
		assertEquals(17, ((EclipseIssue) table(2).getItem(0).getData()).getLine());

		// sort by the Line column, then the other way
		findings.getColumn(5).notifyListeners(SWT.Selection, new Event());
		// Column 5 holds the line: the first click orders 5, 8, 11, 14 and a second click on the
		// same column reverses it to 14, 11, 8, 5.
		assertEquals(Arrays.asList(5, 8, 11, 14), lines(findings));
		findings.getColumn(5).notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList(14, 11, 8, 5), lines(findings));

		// double-click opens the editor at the finding's line
		EclipseIssue random = issue(findings, 330);
		// The row is chosen by identity with the issue object found for 330, so the double-click
		// acts on that finding whatever the current sort order is.
		findings.setSelection(Arrays.asList(findings.getItems()).stream().filter(i -> i.getData() == random).toArray(TableItem[]::new));
		// DefaultSelection is the SWT event a table sends for a double-click or Enter on a row.
		findings.notifyListeners(SWT.DefaultSelection, new Event());
		ITextEditor editor = (ITextEditor) page().getActiveEditor();
		assertEquals(runner(project), ResourceUtil.getFile(editor.getEditorInput()));
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		assertEquals(document.getLineOffset(10), editor.getHighlightRange().getOffset());
		// Editors close here so the next active-editor check can only see the one that Open Flaw
		// opens.
		page().closeAllEditors(false);

		// context menu: Open Flaw opens the file, Filter Severity hides that severity
		runContextMenu(results().getViewer(), issue(findings, 78), Messages.QSResultsViewPart_openFlaw);
		assertEquals(runner(project), ResourceUtil.getFile(page().getActiveEditor().getEditorInput()));
		// Filtering by Medium hides two findings: the tab drops from 4 to 2 and the part's static
		// hidden-issue set holds two entries.
		runContextMenu(results().getViewer(), issue(findings, 327), "Filter Severity: \"Medium\"");
		assertEquals("Findings (2)", tab(0).getText());
		assertEquals(2, QSResultsViewPart.getHiddenIssues().size());

		// action menu: Rescan scans the finding's element again
		long start = System.currentTimeMillis();
		runActionMenu(issue(table(0), 78), Messages.QSResultsViewPart_scan);
		waitForScan(start);
		// The Medium filter stays in force across the rescan, so the tab still reads 2.
		assertEquals("Findings (2)", tab(0).getText());

		// the part's own toolbar: filter, clear, queue, help center, community, each rendered and runnable
		List<String> labels = resultsPart().getToolbar().getChildren().stream()
				.map(e -> ((MDirectToolItem) e).getLabel()).collect(Collectors.toList());
		// The comparison is ordered, so any added, removed or reordered toolbar item fails it.
		assertEquals(Arrays.asList(Messages.QSResultsViewPart_setFilters, Messages.QSResultsViewPart_clearAllResults,
				Messages.QSResultsViewPart_openGreenlightQueue, Messages.QSResultsViewPart_browseTorbetixHelpCenter,
				Messages.QSResultsViewPart_browseTorbetixCommunity), labels);
		// The cast to ToolItem needs a rendered widget, so this also checks that every item exists
		// in SWT and not only in the model.
		for (MToolBarElement element : resultsPart().getToolbar().getChildren()) {
			assertTrue(((ToolItem) element.getWidget()).isEnabled());
		}
		runToolItem(Messages.QSResultsViewPart_browseTorbetixHelpCenter);
		runToolItem(Messages.QSResultsViewPart_browseTorbetixCommunity);
	}

	@Test
	public void packageSortOrdersFilesOutsideTheProjectTheSameWayRoundEitherWay() {
		// A sorter built outside any viewer, with column 3 chosen as the sort column.
		TableSorter sorter = new TableSorter();
		sorter.doSort(3);
		EclipseIssue gone = new EclipseIssue();
		gone.setFile("com/example/Gone.java");
		EclipseIssue other = new EclipseIssue();
		other.setFile("com/example/Other.java");
		// Comparing the pair both ways must give opposite signs; a comparator that breaks this
		// antisymmetry can make a Java sort throw or return an unstable order.
		assertEquals(-Integer.signum(sorter.compare(null, gone, other)), Integer.signum(sorter.compare(null, other, gone)));
	}

	@Test
	public void showFlawDetailsShowsTheGuidancePageWithTheIssueText() {
		EclipseIssue exec = issue(table(0), 78);
		runContextMenu(results().getViewer(), exec, Messages.QSResultsViewPart_showFlawDetails);
		// The details part is looked up by its ID once the menu action has opened it.
		MPart details = PlatformUI.getWorkbench().getService(EPartService.class).findPart(IssueDetailsViewPart.ID);
		Browser browser = find((Control) details.getWidget(), Browser.class);
		// The browser loads its page asynchronously, so the text is read only after the Summary
		// heading appears.
		TestUtils.waitUntil(() -> browser.getText().contains("<h3>Summary</h3>"));
		String html = browser.getText();
		assertTrue(html, html.contains("CWE-78: Improper Neutralization of Special Elements used in an OS Command"));
		assertTrue(html, html.contains(exec.getMessage().trim()));
		// The part is hidden so the next details test starts with no page loaded.
		PlatformUI.getWorkbench().getService(EPartService.class).hidePart(details);
	}

	@Test
	public void showFlawDetailsOfAnotherIssueBeforeThePageLoadsShowsOnlyThatIssue() {
		EclipseIssue hash = issue(table(0), 327);
		EclipseIssue random = issue(table(0), 330);
		runContextMenu(results().getViewer(), hash, Messages.QSResultsViewPart_showFlawDetails);
		// The second request follows the first at once, before the first page can finish loading.
		runContextMenu(results().getViewer(), random, Messages.QSResultsViewPart_showFlawDetails);
		MPart details = PlatformUI.getWorkbench().getService(EPartService.class).findPart(IssueDetailsViewPart.ID);
		Browser browser = find((Control) details.getWidget(), Browser.class);
		TestUtils.waitUntil(() -> browser.getText().contains("<h3>Summary</h3>"));
		// Two more seconds of event loop after the Summary appears give a late load of the first
		// issue's page the chance to replace the text, which the assertions would then catch.
		TestUtils.runEventLoop(2000);
		String html = browser.getText();
		assertTrue(html, html.contains(random.getMessage().trim()));
		assertFalse(html, html.contains(hash.getMessage().trim()));
		PlatformUI.getWorkbench().getService(EPartService.class).hidePart(details);
	}

	@Test
	public void resetTableSortCommandRestoresTheDefaultOrder() throws Exception {
		Table findings = table(0);
		// The default order is captured before any click, so the command's result can be compared
		// with it.
		List<Integer> defaultOrder = lines(findings);
		findings.getColumn(5).notifyListeners(SWT.Selection, new Event());
		findings.getColumn(5).notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList(14, 11, 8, 5), lines(findings));
		// COMMANDS supplies the command ID prefix; the null argument means no triggering SWT
		// event.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMANDS + "resetTableSort", null);
		assertEquals(defaultOrder, lines(findings));
		assertEquals(Arrays.asList(5, 8, 11, 14), defaultOrder);
		// A null sort column means no header shows a sort indicator, which the reset must also
		// restore.
		assertNull(findings.getSortColumn());
	}

	@Test
	public void clearResultsRemovesRowsMarkersAndDecorations() throws Exception {
		IFile runner = runner(project);
		// The runner file starts with five markers and a decoration from the setup scan.
		assertEquals(5, markers(runner).length);
		assertTrue(DecoratorManager.containsResource(runner));
		runToolItem(Messages.QSResultsViewPart_clearAllResults);
		// The clear work finishes some time after the toolbar item returns, so the test waits for
		// the table to empty.
		TestUtils.waitUntil(() -> table(0).getItemCount() == 0);
		assertEquals("Findings (0)", tab(0).getText());
		assertEquals("Best Practices (0)", tab(2).getText());
		assertEquals(0, markers(runner).length);
		assertFalse(DecoratorManager.containsResource(runner));
	}

	@Test
	public void scanOfAFileLeavesTheMarkersOfAFileWhoseNameEndsWithItsName() throws Exception {
		// The class is the RUNNER source renamed, so it yields findings of its own under a file
		// name ending in Runner.java.
		IFile myRunner = addClass(project, "MyRunner", RUNNER.replace("Runner", "MyRunner"));
		scan(examplePackage(project));
		// Marker IDs are sorted so the comparison does not depend on the order findMarkers
		// returns; a recreated marker would carry a new ID.
		long[] ids = Arrays.stream(markers(myRunner)).mapToLong(m -> m.getId()).sorted().toArray();
		assertEquals(5, ids.length);
		// Scanning only Runner.java must leave MyRunner.java's markers untouched even though one
		// name ends with the other.
		scan(JavaCore.create(runner(project)));
		assertArrayEquals(ids, Arrays.stream(markers(myRunner)).mapToLong(m -> m.getId()).sorted().toArray());
	}

	@Test
	public void clearResultsDuringAScanKeepsTheResults() throws Exception {
		// The handler's static flag makes clear see a scan in progress; the finally block resets
		// it so later tests can clear.
		AbstractQuickScanHandler.scanInProgress = true;
		try {
			runToolItem(Messages.QSResultsViewPart_clearAllResults);
			// Job.find(null) returns every job, so this waits until no clear-results job remains
			// before the counts are checked.
			TestUtils.waitUntil(() -> Arrays.stream(Job.getJobManager().find(null))
					.noneMatch(j -> Messages.ClearResultsHandler_clearResults.equals(j.getName())));
		} finally {
			AbstractQuickScanHandler.scanInProgress = false;
		}
		assertEquals("Findings (4)", tab(0).getText());
		assertEquals(4, table(0).getItemCount());
	}

	@Test
	public void closedScanQueueViewsStopTheirRefresh() {
		EPartService parts = PlatformUI.getWorkbench().getService(EPartService.class);
		// Each round opens and then hides a queue view, so three view instances are created and
		// closed.
		for (int i = 0; i < 3; i++) {
			runToolItem(Messages.QSResultsViewPart_openGreenlightQueue);
			parts.hidePart(parts.findPart(ScanQueueView.VIEW_ID));
		}
		// A short event loop lets pending closes complete before counting starts.
		TestUtils.runEventLoop(200);
		AtomicInteger refreshes = new AtomicInteger();
		// Counts refresh-scan-queue jobs scheduled while no queue view is open; any count above
		// zero means a closed view kept refreshing.
		IJobChangeListener counter = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (Messages.ScanQueueView_refreshScanQueue.equals(event.getJob().getName())) {
					refreshes.incrementAndGet();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(counter);
		TestUtils.runEventLoop(1600);
		Job.getJobManager().removeJobChangeListener(counter);
		assertEquals(0, refreshes.get());
	}

	@Test
	public void scanQueueViewListsQueuedAutoScans() throws Exception {
		runToolItem(Messages.QSResultsViewPart_openGreenlightQueue);
		MPart queue = PlatformUI.getWorkbench().getService(EPartService.class).findPart(ScanQueueView.VIEW_ID);
		assertTrue(queue.getObject() instanceof ScanQueueView);
		Table table = find((Control) queue.getWidget(), Table.class);
		// Three new classes are queued directly through the auto-scan listener.
		for (String name : new String[] {"A", "B", "C"}) {
			IFile file = addClass(project, name, "package com.example;\npublic class " + name + " {}\n");
			AutoScanListener.getInstance().addScannableResourceToQueue(file);
		}
		// Only two rows are awaited; the check then needs just C, the last class queued.
		TestUtils.waitUntil(() -> table.getItemCount() >= 2);
		// Each row becomes path|second column text, and rows are joined with spaces so one
		// contains check covers the whole table.
		String rows = Arrays.stream(table.getItems()).map(i -> i.getText(0) + "|" + i.getText(1)).collect(Collectors.joining(" "));
		assertTrue(rows, rows.contains("/ResultsViewTest/src/com/example/C.java|" + Messages.ScanQueueView_never));
		PlatformUI.getWorkbench().getService(EPartService.class).hidePart(queue);
	}
}
