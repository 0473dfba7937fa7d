package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ResultsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.dialogs.IgnoreIssueDialog;
import com.torbetix.morpheus.dialogs.IssueFilterDialog;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The filter dialog and ignoring a finding on a real scan. */
public class FilterAndIgnoreTest {

	private IJavaProject project;

	@Before
	public void scanProject() throws Exception {
		project = createProject("FilterAndIgnoreTest");
		scan(examplePackage(project));
	}

	@After
	public void cleanUpProject() throws Exception {
		cleanUp(project);
	}

	private static int[] cwes(Table table) {
		// CWE ids of the table's rows, sorted.
		return Arrays.stream(table.getItems()).mapToInt(i -> ((EclipseIssue) i.getData()).getCweId()).sorted().toArray();
	}

	/** Opens the filter dialog from the toolbar; checks severity 3 as given, moves CWE 209 over with the button, OK. */
	private static void filterDialog(boolean showMedium, String moveButton) {
		whenShellOpens(s -> s.getData() instanceof IssueFilterDialog, shell -> {
			for (TableItem item : find(shell, Table.class).getItems()) {
				if (((EclipseIssue) item.getData()).getSeverity() == 3) {
					item.setChecked(showMedium);
				}
			}
			for (Tree tree : findAll(shell, Tree.class)) {
				for (TreeItem item : tree.getItems()) {
					// Column 1 holds the CWE id, padded, so it is trimmed before comparing.
					if (item.getText(1).trim().equals("209")) {
						tree.setSelection(item);
						// setSelection notifies no one; the event makes the dialog's move button
						// act on the row.
						tree.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
			pressButton(shell, moveButton);
			pressButton(shell, IDialogConstants.OK_LABEL);
		});
		runToolItem(Messages.QSResultsViewPart_setFilters);
	}

	@Test
	public void filterDialogHidesAndShowsFindingsBySeverityAndCweAndKeepsTheFilter() {
		assertEquals(4, cwes(table(0)).length);
		filterDialog(false, Messages.IssueFilterDialog_buttonHide);
		// Hiding severity 3 and CWE 209 leaves one of the four findings, CWE 78; 4 - 1 = 3 are
		// hidden.
		assertEquals("Findings (1)", tab(0).getText());
		assertEquals(78, cwes(table(0))[0]);
		assertEquals(3, QSResultsViewPart.getHiddenIssues().size());

		// the filter is kept: the dialog opens on it, and a rescan shows only what it lets through
		boolean[] kept = new boolean[1];
		whenShellOpens(s -> s.getData() instanceof IssueFilterDialog, shell -> {
			kept[0] = Arrays.stream(find(shell, Table.class).getItems())
					.anyMatch(i -> ((EclipseIssue) i.getData()).getSeverity() == 3 && !i.getChecked());
			pressButton(shell, IDialogConstants.CANCEL_LABEL);
		});
		runToolItem(Messages.QSResultsViewPart_setFilters);
		assertTrue(kept[0]);

		filterDialog(true, Messages.IssueFilterDialog_buttonShow);
		assertEquals("Findings (4)", tab(0).getText());
		assertEquals(0, QSResultsViewPart.getHiddenIssues().size());
	}

	@Test
	public void ignoringWithAnnotationsAnnotatesTheFindingsMethodOnly() throws Exception {
		ProjectInfo info = Activator.getProjectInfoForProject(project.getProject());
		// Reset in finally so the other tests do not write annotations into the sources.
		info.setGenerateAnnotations(true);
		try {
			whenShellOpens(s -> s.getData() instanceof IgnoreIssueDialog, shell -> pressButton(shell, Messages.IgnoreIssueDialog_buttonIgnore));
			runActionMenu(issue(table(0), 327), Messages.QSResultsViewPart_ignore);
			// An empty list means ignoring opened no error dialog.
			assertEquals(Arrays.asList(), ScanTestSupport.closingErrorDialogs(() -> true));
			String source = new String(runner(project).getContents().readAllBytes(), StandardCharsets.UTF_8);
			// n occurrences split the source into n + 1 parts, so one annotation gives 2 parts and
			// 2 - 1 = 1.
			assertEquals(source, 1, source.split("@SuppressFlaws").length - 1);
			int annotation = source.indexOf("@SuppressFlaws");
			// The annotation lies between run and hash, so it belongs to the finding's method
			// only.
			assertTrue(source, source.indexOf("public void run") < annotation && annotation < source.indexOf("public byte[] hash"));
		} finally {
			info.setGenerateAnnotations(false);
		}
	}

	@Test
	public void filterDialogClosedWithEscapeKeepsTheIgnoredCwes() {
		// A copy, since the filter's own list may change while the dialog is open.
		List<?> before = new ArrayList<>(results().getFilter().getIgnoredCwes());
		whenShellOpens(s -> s.getData() instanceof IssueFilterDialog, shell -> {
			Tree shown = findAll(shell, Tree.class).get(0);
			for (TreeItem item : shown.getItems()) {
				if (item.getText(1).trim().equals("209")) {
					shown.setSelection(item);
					shown.notifyListeners(SWT.Selection, new Event());
				}
			}
			pressButton(shell, Messages.IssueFilterDialog_buttonHide);
			shell.close(); // as Escape and the window's close button do
		});
		runToolItem(Messages.QSResultsViewPart_setFilters);
		// Hide was pressed, but without OK the ignored CWEs stay as they were.
		assertEquals(before, results().getFilter().getIgnoredCwes());
	}

	private int markersWithCwe(int cweId) throws Exception {
		return (int) Arrays.stream(markers(project.getProject()))
				.filter(m -> m.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1) == cweId).count();
	}

	@Test
	public void ignoredFindingMovesToIgnoredLosesItsMarkerIsSavedAndStaysIgnoredUntilShownAgain() throws Exception {
		// The ignored findings are saved to flaws.json in the project's folder.
		java.nio.file.Path flaws = project.getProject().getLocation().append("flaws.json").toFile().toPath();
		assertEquals(1, markersWithCwe(327));
		whenShellOpens(s -> s.getData() instanceof IgnoreIssueDialog, shell -> pressButton(shell, Messages.IgnoreIssueDialog_buttonIgnore));
		runActionMenu(issue(table(0), 327), Messages.QSResultsViewPart_ignore);
		assertEquals("Findings (3)", tab(0).getText());
		assertEquals("Ignored (1)", tab(1).getText());
		assertEquals(0, markersWithCwe(327));
		String saved = new String(Files.readAllBytes(flaws), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("\"cweid\": 327") && saved.contains(Messages.QSResultsViewPart_comments));

		// A rescan must keep CWE 327 ignored, read back from the saved file.
		scan(examplePackage(project));
		assertEquals("Findings (3)", tab(0).getText());
		assertEquals("Ignored (1)", tab(1).getText());
		assertEquals(0, markersWithCwe(327));

		// Show in the Ignored tab un-ignores it
		Table ignored = table(1);
		// The last column holds the Show cell.
		clickCell(ignored, issue(ignored, 327), ignored.getColumnCount() - 1);
		assertEquals("Findings (4)", tab(0).getText());
		assertEquals("Ignored (0)", tab(1).getText());
		assertEquals(1, markersWithCwe(327));
		assertFalse(new String(Files.readAllBytes(flaws), StandardCharsets.UTF_8).contains("327"));
		scan(examplePackage(project));
		assertEquals("Findings (4)", tab(0).getText());
		for (IMarker marker : markers(project.getProject())) {
			assertTrue(marker.exists());
		}
	}
}
