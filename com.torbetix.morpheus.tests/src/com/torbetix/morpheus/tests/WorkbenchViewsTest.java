/*
 * Drives the Greenlight results marker view, the Greenlight perspective and a sample e4 command
 * through the live workbench. Each test sets up what it needs, reads the SWT widgets of the parts
 * it opens, and restores the workbench in finally blocks so later tests start from the same
 * layout.
 */
package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ResultsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.e4.views.TestMorpheusE4View;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.views.QuickScanViewResults;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/** The marker view, the Greenlight perspective and the sample e4 command. */
public class WorkbenchViewsTest {

	@Test
	public void markerViewListsEachFindingOnceWithTheGreenlightFields() throws Exception {
		IJavaProject project = createProject("MarkerViewTest");
		IViewPart view = null;
		try {
			// Scanning twice lets the counts below show that a second scan of the same package
			// adds no second set of rows or markers.
			scan(examplePackage(project));
			scan(examplePackage(project));
			view = page().showView(QuickScanViewResults.QS_RESULTS_VIEW_ID);
			MPart part = PlatformUI.getWorkbench().getService(EPartService.class).findPart(QuickScanViewResults.QS_RESULTS_VIEW_ID);
			Tree tree = find((Control) part.getWidget(), Tree.class);
			// The tree may fill after showView returns, so the test waits for the five rows
			// instead of reading it at once.
			TestUtils.waitUntil(() -> tree.getItemCount() == 5);
			assertEquals(5, markers(project.getProject()).length);
			List<String> columns = Arrays.stream(tree.getColumns()).map(TreeColumn::getText).collect(Collectors.toList());
			assertEquals(Arrays.asList("Issue", "CWE", "Description", "Resource", "Location"), columns);
			// Each row is CWE, Resource and Location joined by spaces and sorted as strings, so
			// "209" and "327" come before "78" and "89".
			List<String> rows = Arrays.stream(tree.getItems()).map(i -> i.getText(1) + " " + i.getText(3) + " " + i.getText(4))
					.sorted().collect(Collectors.toList());
			assertEquals(Arrays.asList("209 Runner.java Line 14", "327 Runner.java Line 8", "330 Runner.java Line 11",
					"78 Runner.java Line 5", "89 Runner.java Line 17"), rows);
			// The CWE 78 row must carry the issue name in column 0; that text is the assertion
			// message, so a failure shows what was there.
			TreeItem exec = Arrays.stream(tree.getItems()).filter(i -> i.getText(1).equals("78")).findFirst().get();
			assertTrue(exec.getText(0), exec.getText(0).startsWith("OS Command Injection"));
		} finally {
			// view stays null if showView throws, so only an opened view is hidden, while cleanUp
			// always runs.
			if (view != null) {
				page().hideView(view);
			}
			cleanUp(project);
		}
	}

	@Test
	public void markerViewShowsMarkersWithoutSeverityWhoseMessageHasWordsBeforeAColon() throws Exception {
		IJavaProject project = createProject("MarkerNoSeverityTest");
		IViewPart view = null;
		try {
			// Markers are made by hand with only a message and no severity, to check how the view
			// shows such markers.
			for (String message : new String[] {"Note: first", "Check: second"}) {
				runner(project).createMarker("com.torbetix.morpheus.marker").setAttribute(IMarker.MESSAGE, message);
			}
			view = page().showView(QuickScanViewResults.QS_RESULTS_VIEW_ID);
			MPart part = PlatformUI.getWorkbench().getService(EPartService.class).findPart(QuickScanViewResults.QS_RESULTS_VIEW_ID);
			Tree tree = find((Control) part.getWidget(), Tree.class);
			TestUtils.waitUntil(() -> tree.getItemCount() == 2);
			// The Issue column shows the words after the colon, trimmed, so "Note: first" becomes
			// "first".
			List<String> issues = Arrays.stream(tree.getItems()).map(i -> i.getText(0).trim()).sorted().collect(Collectors.toList());
			assertEquals(Arrays.asList("first", "second"), issues);
			// Even without a severity, every row gets an icon in the Issue column.
			assertTrue(Arrays.stream(tree.getItems()).allMatch(i -> i.getImage(0) != null));
		} finally {
			if (view != null) {
				page().hideView(view);
			}
			cleanUp(project);
		}
	}

	@Test
	public void greenlightPerspectiveLaysOutExplorerResultsAndOutline() {
		IPerspectiveDescriptor before = page().getPerspective();
		IPerspectiveDescriptor greenlight = PlatformUI.getWorkbench().getPerspectiveRegistry()
				.findPerspectiveWithId("com.torbetix.morpheus.views.IdePerspective");
		// the perspective places its own results part; only one may be live, the one scans report to
		EPartService parts = PlatformUI.getWorkbench().getService(EPartService.class);
		hideResultsPart(parts);
		page().setPerspective(greenlight);
		try {
			IViewPart explorer = page().findView(JavaUI.ID_PACKAGES);
			assertNotNull(page().findView("com.torbetix.morpheus.views.QSOutlineView"));
			MPart results = parts.findPart(QSResultsViewPart.QS_RESULTS_VIEW_ID);
			assertTrue(parts.isPartVisible(results));
			// the explorer is the narrow column at the left, the editor area with the results below it the wide one
			Control explorerControl = (Control) explorer.getSite().getService(MPart.class).getWidget();
			Control resultsControl = (Control) results.getWidget();
			// Widgets have zero width until the new perspective is laid out, so widths are
			// compared only once both are positive.
			TestUtils.waitUntil(() -> explorerControl.getSize().x > 0 && resultsControl.getSize().x > 0);
			int explorerWidth = explorerControl.getSize().x;
			int resultsWidth = resultsControl.getSize().x;
			assertTrue(explorerWidth + " < " + resultsWidth, explorerWidth < resultsWidth);
		} finally {
			page().setPerspective(before);
			// Closing without saving and hiding the results part again leave no second live
			// results part for later tests.
			page().closePerspective(greenlight, false, false);
			hideResultsPart(parts);
		}
	}

	private static void hideResultsPart(EPartService parts) {
		MPart results = parts.findPart(QSResultsViewPart.QS_RESULTS_VIEW_ID);
		if (results != null) {
			parts.hidePart(results, true);
		}
	}

	@Test
	public void sampleCommandShowsItsDialogAndOpensItsPart() throws Exception {
		// A one-element array lets the shell callback record that the dialog appeared.
		boolean[] dialog = new boolean[1];
		// The handler is set up before the command runs, since the dialog must already be seen and
		// closed when executeCommand returns; pressing OK closes it.
		whenShellOpens(s -> "E4 Information Dialog".equals(s.getText()), shell -> {
			dialog[0] = true;
			pressButton(shell, IDialogConstants.OK_LABEL);
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMANDS + "testE4", null);
		assertTrue(dialog[0]);
		EPartService parts = PlatformUI.getWorkbench().getService(EPartService.class);
		MPart part = parts.findPart(TestMorpheusE4View.VIEW_ID);
		assertTrue(parts.isPartVisible(part));
		String text = find((Control) part.getWidget(), Label.class).getText();
		// Either message is accepted as the label's opening text, since which one the part shows
		// is not fixed by this test.
		assertTrue(text, text.startsWith(Messages.TestMorpheusE4View_sampleE4View) || text.startsWith(Messages.TestMorpheusE4View_singleSelection));
		parts.hidePart(part);
	}
}
