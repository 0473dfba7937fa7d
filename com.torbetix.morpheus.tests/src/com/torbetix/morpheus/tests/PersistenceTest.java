/*
 * Checks that findings, the ignored list, the severity filter, the auto-scan queue and file
 * decorations all survive a save and a reload through PersistDataManager. The test builds the
 * state the way a user would in the results view, then writes it to the bundle's state file. It
 * empties every in-memory store by hand, as a fresh start would, and then loads and checks that
 * each piece came back. The state file is backed up before any of this and restored afterwards, so
 * other tests are not affected.
 */
package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ResultsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.dialogs.IgnoreIssueDialog;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.persistance.PersistDataManager;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

/**
 * Findings, ignored list, filter, queue and decorations kept across a restart: what Activator.stop writes to
 * greenLightData.ser is what MorpheusStartup reads back into an emptied workbench state.
 */
public class PersistenceTest {

	@Test
	public void savedScanDataComesBackAfterARestart() throws Exception {
		IJavaProject project = createProject("PersistenceTest");
		// This is the file in the bundle's state location that writeAllSerializedData writes, as
		// the later isRegularFile assertion confirms.
		java.nio.file.Path saved = Platform.getStateLocation(Platform.getBundle("com.torbetix.morpheus")).append("greenLightData.ser").toFile().toPath();
		// A null here records that no file existed, so the finally block deletes the file instead
		// of writing the old bytes back.
		byte[] savedBefore = Files.exists(saved) ? Files.readAllBytes(saved) : null;
		try {
			scan(examplePackage(project));
			// Registered before the menu action because the ignore dialog opens modally and would
			// block the call; the timer presses Ignore once the dialog is visible.
			whenShellOpens(s -> s.getData() instanceof IgnoreIssueDialog, shell -> pressButton(shell, Messages.IgnoreIssueDialog_buttonIgnore));
			runActionMenu(issue(table(0), 327), Messages.QSResultsViewPart_ignore);
			runContextMenu(results().getViewer(), issue(table(0), 209), "Filter Severity: \"Low\"");
			// RUNNER yields CWE 78, 327, 330 and 209. Ignoring 327 and filtering out Low, which
			// hides 209, leaves 78 and 330, giving two findings.
			assertEquals("Findings (2)", tab(0).getText());
			IFile[] queued = {addClass(project, "A", "package com.example;\npublic class A {}\n"),
					addClass(project, "B", "package com.example;\npublic class B {}\n")};
			for (IFile file : queued) {
				AutoScanListener.getInstance().addScannableResourceToQueue(file);
			}
			IFile runner = runner(project);

			// IDE closes: the bundle's stop saves; the workbench state is gone on the next start
			new PersistDataManager().writeAllSerializedData();
			assertTrue(Files.isRegularFile(saved));
			// Copied because cancelTaskAndClearQueue empties the live queue, and a live view of it
			// would then compare as empty.
			List<IResource> queuedAtExit = new ArrayList<>(AutoScanListener.getInstance().getAutoScanQueue());
			assertFalse(queuedAtExit.isEmpty());
			AutoScanListener.getInstance().cancelTaskAndClearQueue();
			// Clearing these four static lists, the filter and the decorator state is what makes
			// the later counts prove a reload, not leftovers.
			for (List<EclipseIssue> list : Arrays.asList(QSResultsViewPart.getFilteredIssues(),
					QSResultsViewPart.getHiddenIssues(), QSResultsViewPart.getIgnoredIssues(), QSResultsViewPart.getBestPractices())) {
				list.clear();
			}
			results().setFilter(new BaseIssueFilter());
			DecoratorManager.clearResources();
			DecoratorManager.clearFileStatus();
			results().refreshTablesAndLabels(false);
			// The view is shown empty before loading, so the counts of two that follow can only
			// come from the saved file.
			assertEquals("Findings (0)", tab(0).getText());

			// IDE starts again: queue and decorations are back at once, the view when the UI job has run
			new PersistDataManager().loadAllPersistedData();
			assertTrue(AutoScanListener.getInstance().getAutoScanQueue().containsAll(queuedAtExit));
			assertTrue(DecoratorManager.containsResource(runner));
			assertEquals(DecoratorManager.FileState.FLAWED, DecoratorManager.getFileStatus(runner.getFullPath().toString()));
			TestUtils.waitUntil(() -> Arrays.stream(Job.getJobManager().find(null))
					.noneMatch(j -> Messages.PersistDataManager_createOrShowView.equals(j.getName())));
			assertEquals("Findings (2)", tab(0).getText());
			assertEquals("Ignored (1)", tab(1).getText());
			assertEquals("Best Practices (1)", tab(2).getText());
			assertEquals(327, QSResultsViewPart.getIgnoredIssues().get(0).getCweId());
			// The Low filter chosen earlier comes back as ignored severity 2.
			assertEquals(Arrays.asList(2), results().getFilter().getIgnoredSeverities());
		} finally {
			// Clears the queue first so that A and B are not scanned after the project is deleted.
			AutoScanListener.getInstance().cancelTaskAndClearQueue();
			cleanUp(project);
			// a later start-up (another test) must not read this test's data back
			if (savedBefore == null) {
				Files.deleteIfExists(saved);
			} else {
				Files.write(saved, savedBefore);
			}
		}
	}
}
