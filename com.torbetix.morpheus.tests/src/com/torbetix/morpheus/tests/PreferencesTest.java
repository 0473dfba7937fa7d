/*
 * Drives the plug-in's registered preference pages through their real dialogs and checks the
 * effects. It covers testing credentials, storing typed credentials in secure storage and scanning
 * with them, the save and open auto-scan triggers, the language choice, and the home page. A
 * DialogWatcher closes the dialogs each test expects and records them in order, and tests count
 * its entries to know when a step has finished. The fresh method and restore work as a pair: fresh
 * records and clears secure-storage keys, and restore puts them back along with the
 * credentials-file property, closes editors and deletes the project once scans have stopped.
 */
package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.DialogTestSupport.MARKER;
import static com.torbetix.morpheus.tests.DialogTestSupport.account;
import static com.torbetix.morpheus.tests.DialogTestSupport.button;
import static com.torbetix.morpheus.tests.DialogTestSupport.click;
import static com.torbetix.morpheus.tests.DialogTestSupport.createJavaProject;
import static com.torbetix.morpheus.tests.TestUtils.execute;
import static com.torbetix.morpheus.tests.DialogTestSupport.find;
import static com.torbetix.morpheus.tests.DialogTestSupport.findings;
import static com.torbetix.morpheus.tests.DialogTestSupport.openPage;
import static com.torbetix.morpheus.tests.DialogTestSupport.pageOf;
import static com.torbetix.morpheus.tests.DialogTestSupport.pressOk;
import static com.torbetix.morpheus.tests.TestUtils.runEventLoop;
import static com.torbetix.morpheus.tests.DialogTestSupport.texts;
import static com.torbetix.morpheus.tests.DialogTestSupport.waitForFinding;
import static com.torbetix.morpheus.tests.DialogTestSupport.waitForScans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;
import com.torbetix.morpheus.tests.DialogTestSupport.DialogWatcher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/** The Greenlight preference pages as registered: credentials, auto-scan triggers, languages, home. */
public class PreferencesTest {

	/**
	 * This is the root preference page id; the subpages are reached by appending .settings,
	 * .scansettings or .home.
	 */
	private static final String PAGE = "com.torbetix.morpheus.preferences";
	/**
	 * This system property points the plug-in at a credentials file. Tests redirect it to
	 * temporary files, and restore resets it to the value captured at construction.
	 */
	private static final String FILE_PROPERTY = "torbetix.credentials.file";
	private static final String SCAN = "com.torbetix.morpheus.e4.commands.runQuickScan";
	/**
	 * RUNNER passes a parameter to Runtime.exec, which the scans in these tests report as a
	 * severity5 marker.
	 */
	private static final String RUNNER = "package demo;\npublic class Runner {\n\tpublic void run(String command) throws Exception {\n"
			+ "\t\tRuntime.getRuntime().exec(command);\n\t}\n}\n";

	/**
	 * The watcher's handled list holds one entry per dialog it dealt with, and the part before the
	 * first colon is the dialog title.
	 */
	private final DialogWatcher watcher = new DialogWatcher();
	private final String credentialsFile = System.getProperty(FILE_PROPERTY);
	private final ISecurePreferences secure = SecurePreferencesFactory.getDefault().node("com.torbetix.morpheus.preferences.secure");
	/**
	 * Maps each cleared key to its earlier value. A null value means the key was absent, so
	 * restore removes it instead of putting a value back.
	 */
	private final Map<String, String> saved = new HashMap<>();
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	private IProject project;

	@After
	public void restore() throws Exception {
		// Editors are closed and scans awaited before the project is deleted, so no editor or scan
		// job is left holding its files.
		page.closeAllEditors(false);
		System.setProperty(FILE_PROPERTY, credentialsFile);
		for (Map.Entry<String, String> entry : saved.entrySet()) {
			if (entry.getValue() == null) {
				secure.remove(entry.getKey());
			} else {
				secure.put(entry.getKey(), entry.getValue(), true);
			}
		}
		if (project != null) {
			waitForScans();
			project.delete(true, null);
		}
		watcher.stop();
	}

	/** Remembers the stored values of the keys, which restore() puts back, and clears them. */
	private void fresh(String... keys) throws Exception {
		for (String key : keys) {
			saved.put(key, secure.get(key, null));
			secure.remove(key);
		}
	}

	/**
	 * Writes the properties form with api_id and api_secret lines, which the credential code reads
	 * from the file the property names.
	 */
	private static Path credentials(String id, String secret) throws Exception {
		Path file = Files.createTempFile("credentials", null);
		Files.write(file, ("api_id=" + id + "\napi_secret=" + secret + "\n").getBytes(StandardCharsets.UTF_8));
		file.toFile().deleteOnExit();
		return file;
	}

	/**
	 * Flips the first character between '0' and '1', so the result always differs from the input.
	 * For example, "a9" becomes "09" and "0x" becomes "1x". The secret must not be empty, because
	 * charAt(0) would throw.
	 */
	private static String wrong(String secret) {
		return (secret.charAt(0) == '0' ? "1" : "0") + secret.substring(1);
	}

	/** Points the credentials file at the file, presses Test and returns the title of the dialog it showed. */
	private String test(Button button, Path file) {
		// Set before the press so that the Test button uses this file.
		System.setProperty(FILE_PROPERTY, file.toString());
		// The dialog this press opens becomes entry number before in handled, which is the entry
		// the return line reads.
		int before = watcher.handled.size();
		button.notifyListeners(SWT.Selection, null);
		TestUtils.waitUntil(() -> watcher.handled.size() > before);
		return watcher.handled.get(before).split(":")[0];
	}

	@Test
	public void testButtonShowsSuccessForTheServerAccountAndErrorsForWrongOrMissingCredentials() throws Exception {
		Properties account = account();
		String id = account.getProperty("api_id");
		String secret = account.getProperty("api_secret");
		watcher.on(Messages.EclipseCredentialOk_title_text, DialogTestSupport::close)
				.on(Messages.EclipseCredentialError_title_text, DialogTestSupport::close);
		PreferenceDialog dialog = openPage(PAGE);
		try {
			Button test = button(dialog.getShell(), Messages.Prefs_lblTestCredentials);
			// There are four cases: the real account succeeds; a wrong secret, an empty id and a
			// file that does not exist each give the error dialog.
			assertEquals(Messages.EclipseCredentialOk_title_text, test(test, credentials(id, secret)));
			assertEquals(Messages.EclipseCredentialError_title_text, test(test, credentials(id, wrong(secret))));
			assertEquals(Messages.EclipseCredentialError_title_text, test(test, credentials("", secret)));
			assertEquals(Messages.EclipseCredentialError_title_text, test(test, Path.of(credentialsFile + ".none")));
		} finally {
			dialog.close();
		}
	}

	/** Chooses typed credentials (or the credentials file) on the page the Preferences command opens and presses OK. */
	private void chooseOnPreferencesCommand(boolean typed, String id, String secret) throws Exception {
		int before = watcher.handled.size();
		watcher.on("Preferences", shell -> {
			PreferenceDialog dialog = (PreferenceDialog) shell.getData();
			Composite page = pageOf(dialog);
			// The other radio is cleared before the wanted one is set, so each button gets its own
			// selection event. A typed choice selects Internal and clears External.
			click(button(page, typed ? Messages.Prefs_lblExternalCreds : Messages.Prefs_lblInternalCreds), false);
			click(button(page, typed ? Messages.Prefs_lblInternalCreds : Messages.Prefs_lblExternalCreds), true);
			List<Text> fields = find(page, Text.class);
			fields.get(0).setText(id);
			fields.get(1).setText(secret);
			pressOk(dialog);
			return true;
		});
		execute("com.torbetix.morpheus.e4.commands.preferences");
		// This waits only until the Preferences dialog has been handled; dialogs that OK opens
		// later must be awaited by the caller.
		TestUtils.waitUntil(() -> watcher.handled.size() > before);
	}

	@Test
	public void okStoresTheChoiceChecksTheAccountShowsTheTutorialOnceAndScansWithWhatWasStored() throws Exception {
		project = createJavaProject("Issue8Credentials", "src/demo/Runner.java", RUNNER);
		// Old markers are removed so that only a marker from this test's scan can satisfy
		// waitForFinding.
		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		fresh(Prefs.P_SECURE_API_ID, Prefs.P_SECURE_API_SECRET_KEY, Prefs.P_INTERNAL_CREDS, Prefs.P_TUTORIAL_AUTO_SHOWN);
		Properties account = account();
		String id = account.getProperty("api_id");
		String secret = account.getProperty("api_secret");
		// the credentials file now holds a wrong secret, so only the typed credentials can reach the server
		System.setProperty(FILE_PROPERTY, credentials(id, wrong(secret)).toString());
		// Counts each completed run of the metadata check job. The listener is removed in finally
		// so that later tests are not counted.
		AtomicInteger metadataChecks = new AtomicInteger();
		JobChangeAdapter counter = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				metadataChecks.incrementAndGet();
			}
		};
		Activator.getDefault().userMetadataCheckJob.addJobChangeListener(counter);
		watcher.on(Messages.QTutorialDialog_title, DialogTestSupport::close);
		try {
			chooseOnPreferencesCommand(true, id, secret);
			// Two handled entries means the Preferences dialog plus the tutorial that OK
			// triggered.
			TestUtils.waitUntil(() -> watcher.handled.size() == 2 && metadataChecks.get() > 0);
		} finally {
			Activator.getDefault().userMetadataCheckJob.removeJobChangeListener(counter);
		}
		assertTrue(watcher.handled.toString(), watcher.handled.get(1).startsWith(Messages.QTutorialDialog_title));
		assertEquals(id, secure.get(Prefs.P_SECURE_API_ID, null));
		assertEquals(secret, secure.get(Prefs.P_SECURE_API_SECRET_KEY, null));
		// The secret must be stored with encryption, while the id is only compared.
		assertTrue(secure.isEncrypted(Prefs.P_SECURE_API_SECRET_KEY));
		assertEquals("true", secure.get(Prefs.P_INTERNAL_CREDS, null));
		assertFalse(Activator.getDefault().userMetadataCheckJob.getJsonString().isEmpty());

		IFile runner = project.getFile("src/demo/Runner.java");
		IDE.openEditor(page, runner);
		// The scan can only reach the server with the typed credentials, because the file holds a
		// wrong secret, so a finding proves the stored values were used.
		execute(SCAN);
		waitForFinding(runner, MARKER + ".severity5");
		waitForScans();

		System.setProperty(FILE_PROPERTY, credentialsFile);
		// Switching back to the file keeps the stored id and secret but sets the internal flag to
		// false.
		chooseOnPreferencesCommand(false, id, secret);
		// This gives a tutorial time to appear. The count of three then shows it did not open a
		// second time, since P_TUTORIAL_AUTO_SHOWN was set by the first OK.
		runEventLoop(1500);
		assertEquals(watcher.handled.toString(), 3, watcher.handled.size());
		assertEquals("false", secure.get(Prefs.P_INTERNAL_CREDS, null));
	}

	private static void setTriggers(boolean onSave, boolean onOpen) {
		// Opens the settings subpage, sets both checkboxes and presses OK so that the choices are
		// stored.
		PreferenceDialog dialog = openPage(PAGE + ".settings");
		Composite page = pageOf(dialog);
		click(button(page, Messages.SettingsPreferencePage_checkboxAutoScanSave), onSave);
		click(button(page, Messages.SettingsPreferencePage_checkboxAutoScanOpen), onOpen);
		pressOk(dialog);
	}

	private static void save(IFile file, String content) throws Exception {
		// Uses force and keepHistory, and the change to the workspace file stands in for an editor
		// save.
		file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, true, null);
	}

	@Test
	public void settingsTriggersDecideWhetherSavingOrOpeningAFileIsAutoScanned() throws Exception {
		// Without auto-scan enabled, no trigger would scan, and the first phase would pass for the
		// wrong reason.
		TestUtils.waitUntil(EnableAutoScanHandler::getAutoScanIsEnabled);
		project = createJavaProject("Issue8Triggers", "src/demo/Runner.java", RUNNER);
		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		IFile runner = project.getFile("src/demo/Runner.java");
		fresh(Prefs.P_AUTO_SCAN_SAVE_SELECTED, Prefs.P_AUTO_SCAN_OPEN_SELECTED);

		setTriggers(false, false);
		save(runner, RUNNER + "// saved\n");
		IDE.openEditor(page, runner);
		// With both triggers off, four seconds of event loop give any scan time to start; none
		// must leave a marker.
		runEventLoop(4000);
		waitForScans();
		assertEquals(0, findings(runner).length);
		page.closeAllEditors(false);

		setTriggers(true, false);
		save(runner, RUNNER + "// saved again\n");
		waitForFinding(runner, MARKER + ".severity5");
		waitForScans();
		// Markers from the save phase are removed so the next finding can only come from opening
		// the file.
		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);

		setTriggers(false, true);
		IDE.openEditor(page, runner);
		waitForFinding(runner, MARKER + ".severity5");
		// An empty handled list means no dialog, error or otherwise, appeared during any trigger.
		assertTrue(watcher.handled.toString(), watcher.handled.isEmpty());
	}

	@Test
	public void scanSettingsStartWithBothLanguagesAndClearingJavaScriptStopsJavaScriptScans() throws Exception {
		TestUtils.waitUntil(EnableAutoScanHandler::getAutoScanIsEnabled);
		project = createJavaProject("Issue8Languages", "web/app.js", "eval(location.hash);\n");
		project.deleteMarkers(MARKER, true, IResource.DEPTH_INFINITE);
		IFile script = project.getFile("web/app.js");
		fresh(Prefs.P_JAVA_SCAN_SELECTED, Prefs.P_JAVASCRIPT_SCAN_SELECTED, Prefs.P_AUTO_SCAN_SAVE_SELECTED);

		PreferenceDialog dialog = openPage(PAGE + ".scansettings");
		Composite settings = pageOf(dialog);
		// The warning label is located by its text; it must stay hidden while at least one
		// language is selected.
		Label warning = find(settings, Label.class).stream()
				.filter(l -> Messages.Prefs_lblLanguageWaringMessage.equals(l.getText())).findFirst().get();
		assertTrue(button(settings, Messages.Prefs_lblLanguageJava).getSelection());
		assertTrue(button(settings, Messages.Prefs_lblLanguageJavaScript).getSelection());
		assertFalse(warning.getVisible());
		click(button(settings, Messages.Prefs_lblLanguageJavaScript), false);
		pressOk(dialog);

		// Opened in the plain text editor, so the manual scan sees a JavaScript file while
		// JavaScript is cleared.
		IDE.openEditor(page, script, "org.eclipse.ui.DefaultTextEditor");
		execute(SCAN);
		TestUtils.waitUntil(() -> !watcher.handled.isEmpty());
		// With JavaScript off, the manual scan reports the no-language error instead of scanning.
		assertTrue(watcher.handled.get(0), watcher.handled.get(0).contains(Messages.error_message_noScanLanguageSelected));
		// Turns the save trigger on directly, so the save below would be auto-scanned if the
		// language choice allowed it.
		Prefs.setAutoScanSaveSelected(true);
		save(script, "eval(location.search);\n");
		runEventLoop(4000);
		waitForScans();
		assertEquals(0, findings(script).length);

		// Reopening the page shows the cleared choice was stored, not just shown until OK.
		dialog = openPage(PAGE + ".scansettings");
		settings = pageOf(dialog);
		assertTrue(button(settings, Messages.Prefs_lblLanguageJava).getSelection());
		assertFalse(button(settings, Messages.Prefs_lblLanguageJavaScript).getSelection());
		dialog.close();
	}

	@Test
	public void homePageOpensWithItsNoteOnly() {
		PreferenceDialog dialog = openPage(PAGE + ".home");
		try {
			Composite home = pageOf(dialog);
			// The page must show only the home note and no buttons.
			assertEquals(Messages.SettingsPreferencePage_homePageNote + " ", texts(home));
			assertTrue(find(home, Button.class).isEmpty());
		} finally {
			dialog.close();
		}
	}
}
