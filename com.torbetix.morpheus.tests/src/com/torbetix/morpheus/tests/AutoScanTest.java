package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.ScanTestSupport.MARKER;
import static com.torbetix.morpheus.tests.ScanTestSupport.list;
import static com.torbetix.morpheus.tests.ScanTestSupport.markers;
import static com.torbetix.morpheus.tests.ScanTestSupport.page;
import static com.torbetix.morpheus.tests.ScanTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.MorpheusStartup;
import com.torbetix.http.Credentials;
import com.torbetix.http.Region;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.eclipse.utils.CredentialPreferenceHandler;
import com.torbetix.morpheus.handlers.jobs.UserMetadataCheckJob;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.listeners.IScanEventListener;
import com.torbetix.morpheus.listeners.ScanEventListener;
import com.torbetix.morpheus.preferences.MorpheusPreferencePage;
import com.torbetix.morpheus.preferences.Prefs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto-scan, the user metadata check and start-up, through the menu item, the registered listeners and the start-up
 * class, against the stand-in server.
 */
public class AutoScanTest {

	private static IProject project;
	private static IFile risky;
	private static IFile clean;
	private static boolean autoBuilding;
	private static String apiId;
	private static String apiSecret;
	private static final Properties CREDENTIALS = new Properties();
	/**
	 * The listener's own live queue, so contains and isEmpty below see exactly what the listener
	 * holds at that moment.
	 */
	private static final Queue<IResource> QUEUE = AutoScanListener.getInstance().getAutoScanQueue();

	@BeforeClass
	public static void createProjectAndTypeTheCredentials() throws Exception {
		// start-up reads the account's auto-scan settings once its user metadata check is done
		TestUtils.waitUntil(() -> EnableAutoScanHandler.getAutoScanQueueDelay() != EnableAutoScanHandler.DEFAULT_SCAN_FREQUENCY_SECONDS);
		// No build between a save and its auto-scan: the scan reads the class files built here.
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		// Kept so restore() can put the workspace's auto-build setting back.
		autoBuilding = description.isAutoBuilding();
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		project = ScanTestSupport.createJavaProject("AutoScanTest").getProject();
		risky = project.getFile("src/com/example/Risky.java");
		clean = project.getFile("src/com/example/Clean.java");
		// The Enable Auto Scan item is enabled only with credentials typed in the preferences.
		apiId = Prefs.getApiId();
		apiSecret = Prefs.getApiSecretKey();
		// The test runtime must set torbetix.credentials.file; without it there is no path to open
		// and the class setup fails.
		try (FileInputStream in = new FileInputStream(System.getProperty("torbetix.credentials.file"))) {
			CREDENTIALS.load(in);
		}
		Prefs.setApiId(CREDENTIALS.getProperty("api_id"));
		Prefs.setApiSecretKey(CREDENTIALS.getProperty("api_secret"));
	}

	@AfterClass
	public static void restore() throws Exception {
		// The queue is emptied before the project is deleted, so no queued scan is left for files
		// that are gone.
		AutoScanListener.getInstance().cancelTaskAndClearQueue();
		page().closeAllEditors(false);
		Prefs.setApiId(apiId);
		Prefs.setApiSecretKey(apiSecret);
		for (String key : new String[] {Prefs.P_AUTO_SCAN_SELECTED, Prefs.P_AUTO_SCAN_SAVE_SELECTED, Prefs.P_AUTO_SCAN_OPEN_SELECTED}) {
			Prefs.getPreferenceStore().setToDefault(key);
		}
		// Run after the auto-scan keys are reset, so the handler reads back the default choice.
		EnableAutoScanHandler.initialize();
		project.delete(true, null);
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(autoBuilding);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	@Test
	public void enableAutoScanMenuItemStoresTheChoiceAndDisablingEmptiesTheQueue() throws Exception {
		// The save trigger is on, so nothing queued on the next change can only be because
		// auto-scan is off.
		Prefs.setAutoScanSaveSelected(true);
		MenuItem item = autoScanItem();
		assertTrue(item.isEnabled());
		click(item, false);
		assertFalse(Prefs.isAutoScanSelected());
		change(risky);
		assertFalse(QUEUE.contains(risky));
		// what start-up does: the stored choice is read back
		EnableAutoScanHandler.initialize();
		assertFalse(EnableAutoScanHandler.getAutoScanIsEnabled());

		click(autoScanItem(), true);
		assertTrue(Prefs.isAutoScanSelected());
		List<String> heard = new ArrayList<>();
		// Records every unit whose scan is announced; it must stay empty once the queue has been
		// emptied.
		IScanEventListener listener = (unit, start) -> heard.add(unit);
		ScanEventListener.addScanEventListener(listener);
		try {
			change(risky);
			assertTrue(QUEUE.contains(risky));
			click(autoScanItem(), false);
			assertTrue(QUEUE.isEmpty());
			// Gives a scan that was already due 1.5 s to start, so an empty list shows that
			// unchecking also stopped it.
			TestUtils.runEventLoop(1500);
			assertEquals(list(), heard);
		} finally {
			ScanEventListener.removeScanEventListener(listener);
		}
	}

	@Test
	public void savingAChangedJavaFileQueuesAScanOnlyWithTheSaveTrigger() throws Exception {
		enableAutoScan();
		Prefs.setAutoScanSaveSelected(false);
		change(risky);
		assertFalse(QUEUE.contains(risky));

		Prefs.setAutoScanSaveSelected(true);
		// Old findings are removed first, so the markers checked below come only from this scan.
		risky.deleteMarkers(MARKER, true, IResource.DEPTH_ZERO);
		scan("Risky.java", () -> {
			change(risky);
			assertTrue(QUEUE.contains(risky));
		});
		assertEquals(list("Risky.java:severity3:13", "Risky.java:severity5:9"), markers(risky));
	}

	@Test
	public void aSaveInOneChangeWithAMarkerOnlyChangeOfAnotherFileIsQueued() throws Exception {
		enableAutoScan();
		Prefs.setAutoScanSaveSelected(true);
		// Clean.java, with only a new marker, comes before Risky.java in the change
		scan("Risky.java", () -> {
			// One workspace operation gives one resource change, holding Clean's marker-only
			// change ahead of Risky's content change. Risky must still be queued after Clean's
			// entry is passed over.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				clean.createMarker(IMarker.BOOKMARK);
				risky.appendContents(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)), true, true, null);
			}, null);
			assertTrue(QUEUE.contains(risky));
		});
		// The bookmark is removed so later tests see Clean.java without it.
		clean.deleteMarkers(IMarker.BOOKMARK, false, IResource.DEPTH_ZERO);
	}

	@Test
	public void aQueuedFileDeletedBeforeItsTurnDoesNotHoldUpTheFilesAfterIt() throws Exception {
		enableAutoScan();
		Prefs.setAutoScanSaveSelected(true);
		// Gone.java is queued ahead of Clean.java and then deleted. The scan of Clean.java must
		// still come.
		IFile gone = TestUtils.createFile(project, "src/com/example/Gone.java", "package com.example;\n\npublic class Gone {\n}\n");
		scan("Clean.java", () -> {
			change(gone);
			change(clean);
			gone.delete(true, null);
		});
	}

	@Test
	public void aJspStillNotCompiledOnItsSecondTurnDoesNotHoldUpTheFilesAfterIt() throws Exception {
		enableAutoScan();
		Prefs.setAutoScanSaveSelected(true);
		// no server compiles these pages: each is put back once, then dropped
		IFile first = TestUtils.createFile(project, "web/first.jsp", "<p>first</p>\n");
		IFile second = TestUtils.createFile(project, "web/second.jsp", "<p>second</p>\n");
		change(first);
		change(second);
		// The second page waits behind the first in the queue.
		assertTrue(QUEUE.contains(second));
		// Waits until both pages have had their two turns and been dropped, closing the error
		// dialogs that are shown meanwhile.
		ScanTestSupport.closingErrorDialogs(QUEUE::isEmpty);
	}

	@Test
	public void openingAnEditorQueuesAScanOnlyWithTheOpenTrigger() throws Exception {
		enableAutoScan();
		Prefs.setAutoScanOpenSelected(false);
		// Opening and closing the editor with the open trigger off must queue nothing.
		page().closeEditor(IDE.openEditor(page(), clean), false);
		assertFalse(QUEUE.contains(clean));

		Prefs.setAutoScanOpenSelected(true);
		scan("Clean.java", () -> {
			IDE.openEditor(page(), clean);
			assertTrue(QUEUE.contains(clean));
		});
		page().closeAllEditors(false);
	}

	@Test
	public void userMetadataCheckReadsTheServersAutoScanSettings() {
		Activator activator = Activator.getDefault();
		activator.userMetadataCheckJob.schedule();
		// Job.NONE after the schedule means this run of the check has finished.
		TestUtils.waitUntil(() -> activator.userMetadataCheckJob.getState() == Job.NONE);
		assertTrue(activator.userMetadata.isAutoScanFeatureSwitchEnabled());
		// 2 is the queue delay the server's account answers with.
		assertEquals(2, activator.userMetadata.getAutoScanQueueDelay());
		assertTrue(activator.userMetadata.getJsSupportedFileExtensionList().contains(".jsx"));
	}

	@Test
	public void userMetadataOfARetryAfterAFailedFirstAttemptIsRead() {
		Activator activator = Activator.getDefault();
		// Metadata is reset to an empty object, so the switch read as true at the end can only
		// come from this check.
		activator.userMetadata.parseMetadataJson("{}");
		assertFalse(activator.userMetadata.isAutoScanFeatureSwitchEnabled());
		String secret = CREDENTIALS.getProperty("api_secret");
		Credentials credentials = CredentialPreferenceHandler.loadCredentialsBasedOnPreference();
		// the first attempt is refused (a wrong secret), the retry a second later is answered
		new UserMetadataCheckJob(activator.userMetadata) {
			@Override
			protected void fetchWithRetry(int retryCount, String apiId, String apiKey, Region region) {
				// Only the first attempt is changed: the secret is rotated by one character, so
				// "abc" becomes "bca" and is refused. A one-character secret would stay unchanged.
				super.fetchWithRetry(retryCount, apiId, retryCount == 0 ? secret.substring(1) + secret.charAt(0) : secret, region);
			}
		}.check(CREDENTIALS.getProperty("api_id"), secret, credentials.getRegion());
		// Waits until the retry's answer has turned the switch on, closing any error dialog opened
		// meanwhile.
		ScanTestSupport.closingErrorDialogs(activator.userMetadata::isAutoScanFeatureSwitchEnabled);
	}

	@Test
	public void startupLeavesTheUiThreadFreeWhileTheUserMetadataCheckRuns() {
		Job check = Activator.getDefault().userMetadataCheckJob;
		// Earlier runs must be over, so the listener below hears only the run this start-up
		// schedules.
		TestUtils.waitUntil(() -> check.getState() == Job.NONE);
		AtomicReference<Boolean> uiFree = new AtomicReference<>();
		// a job that needs the UI thread while it runs, as one asking for a password would
		IJobChangeListener needsTheUi = new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				// running() is called off the UI thread. If start-up held the UI thread until the
				// check ended, the countdown could not run and await would give false after 5 s.
				CountDownLatch ran = new CountDownLatch(1);
				Display.getDefault().asyncExec(ran::countDown);
				try {
					uiFree.set(ran.await(5, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					uiFree.set(false);
				}
			}
		};
		check.addJobChangeListener(needsTheUi);
		try {
			new MorpheusStartup().earlyStartup();
			// A non-null uiFree means running() was heard for this start-up's check.
			ScanTestSupport.closingErrorDialogs(() -> uiFree.get() != null && check.getState() == Job.NONE);
		} finally {
			check.removeJobChangeListener(needsTheUi);
		}
		assertTrue(uiFree.get());
	}

	@Test
	public void startupOpensTheGreenlightPreferencesOnlyWithoutCredentialsAndQueuesOpenEditors() throws Exception {
		// Null means the preference was never set; the finally block then resets it to its default
		// instead.
		Boolean internal = Prefs.isInternalCredentialType();
		String file = System.getProperty("torbetix.credentials.file");
		List<Object> pages = new ArrayList<>();
		// Each preference dialog that opens is closed, and the page it was opened on is recorded.
		Runnable stop = TestUtils.pollShells(shell -> {
			if (shell.getData() instanceof PreferenceDialog) {
				pages.add(((PreferenceDialog) shell.getData()).getSelectedPage());
				((PreferenceDialog) shell.getData()).close();
			}
		});
		try {
			Prefs.setInternalCredentialType(true);
			// Internal credential type with an empty id and secret counts as no credentials, so
			// start-up opens the preferences.
			Prefs.setApiId("");
			Prefs.setApiSecretKey("");
			new MorpheusStartup().earlyStartup();
			TestUtils.waitUntil(() -> !pages.isEmpty());
			assertTrue(pages.get(0) instanceof MorpheusPreferencePage);

			// with the credentials file: no preferences, and the editors open at start-up are queued
			Prefs.setInternalCredentialType(false);
			enableAutoScan();
			// The editor is opened with the open trigger off, so only start-up can queue it once
			// the trigger is on.
			Prefs.setAutoScanOpenSelected(false);
			IEditorPart editor = IDE.openEditor(page(), clean);
			Prefs.setAutoScanOpenSelected(true);
			scan("Clean.java", () -> new MorpheusStartup().earlyStartup());
			// Still one page: with credentials, start-up opened no preferences.
			assertEquals(1, pages.size());
			page().closeEditor(editor, false);

			// a start after the credentials file has gone, with nothing loaded before: the preferences, then the rest
			Field loaded = CredentialPreferenceHandler.class.getDeclaredField("credentials");
			loaded.setAccessible(true);
			loaded.set(null, null);
			// Points at a path that does not exist.
			System.setProperty("torbetix.credentials.file", file + ".gone");
			AtomicBoolean checked = new AtomicBoolean();
			IJobChangeListener metadataCheck = new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					checked.set(true);
				}
			};
			Activator.getDefault().userMetadataCheckJob.addJobChangeListener(metadataCheck);
			new MorpheusStartup().earlyStartup();
			// Both must happen: the preferences page is shown and the metadata check still runs.
			TestUtils.waitUntil(() -> pages.size() > 1 && checked.get());
			Activator.getDefault().userMetadataCheckJob.removeJobChangeListener(metadataCheck);
			assertTrue(pages.get(1) instanceof MorpheusPreferencePage);
		} finally {
			stop.run();
			// Put back so later tests and restore() read the real file.
			System.setProperty("torbetix.credentials.file", file);
			Prefs.setApiId(CREDENTIALS.getProperty("api_id"));
			Prefs.setApiSecretKey(CREDENTIALS.getProperty("api_secret"));
			if (internal == null) {
				Prefs.getPreferenceStore().setToDefault(Prefs.P_INTERNAL_CREDS);
			} else {
				Prefs.setInternalCredentialType(internal);
			}
		}
	}

	private static void enableAutoScan() {
		MenuItem item = autoScanItem();
		// Clicks only when unchecked, so an enabled auto-scan is not notified a second time.
		if (!item.getSelection()) {
			click(item, true);
		}
		assertTrue(EnableAutoScanHandler.getAutoScanIsEnabled());
	}

	/** Saves the file with a changed text (a trailing blank line). */
	private static void change(IFile file) throws Exception {
		// One more newline makes the contents differ, so saving is a real content change.
		String text = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8) + "\n";
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, true, null);
	}

	/** The Enable Auto Scan item of the Greenlight menu, after the menu was shown. */
	private static MenuItem autoScanItem() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		for (MenuItem top : shell.getMenuBar().getItems()) {
			// Mnemonic markers are stripped before the label is compared.
			if (top.getText().replace("&", "").equals("Greenlight")) {
				// Show lets the menu set its items' enabled and checked state as opening it would;
				// Hide then ends that as closing it would.
				top.getMenu().notifyListeners(SWT.Show, new Event());
				top.getMenu().notifyListeners(SWT.Hide, new Event());
				for (MenuItem item : top.getMenu().getItems()) {
					if (item.getText().replace("&", "").equals("Enable Auto Scan")) {
						return item;
					}
				}
			}
		}
		throw new AssertionError("no Enable Auto Scan item");
	}

	/** Checks or unchecks the item as a click does. */
	private static void click(MenuItem item, boolean selected) {
		// setSelection alone notifies no one; the Selection event makes the handler read the new
		// state.
		item.setSelection(selected);
		item.notifyListeners(SWT.Selection, new Event());
	}
}
