package com.torbetix.morpheus.tests;

import static com.torbetix.morpheus.tests.DialogTestSupport.button;
import static com.torbetix.morpheus.tests.DialogTestSupport.close;
import static com.torbetix.morpheus.tests.TestUtils.execute;
import static com.torbetix.morpheus.tests.DialogTestSupport.find;
import static com.torbetix.morpheus.tests.TestUtils.runEventLoop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.tests.DialogTestSupport.DialogWatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Version;

/** The dialogs and links of the Greenlight menu, run through their registered commands. */
public class DialogsTest {

	private static final String COMMAND = "com.torbetix.morpheus.e4.commands.";

	/**
	 * JUnit makes a new instance per test, so each test gets its own watcher, created on the UI
	 * thread.
	 */
	private final DialogWatcher watcher = new DialogWatcher();

	@After
	public void stopWatching() {
		// Stopped so this test's watcher does not handle dialogs of the tests after it.
		watcher.stop();
	}

	@Test
	public void aboutShowsTheBundleVersion() throws Exception {
		watcher.on(Messages.AboutDialog_title_text, DialogTestSupport::close);
		execute(COMMAND + "about");
		Version version = Platform.getBundle("com.torbetix.morpheus").getVersion();
		// Exactly one handled dialog: the about dialog, and no error dialog.
		assertEquals(1, watcher.handled.size());
		// For example "Version: 1.2.3 (qualifier)", built from the running bundle's version.
		assertTrue(watcher.handled.get(0), watcher.handled.get(0).contains(String.format("Version: %d.%d.%d (%s)",
				version.getMajor(), version.getMinor(), version.getMicro(), version.getQualifier())));
	}

	private static boolean loaded(Browser browser, String script) {
		try {
			// evaluate throws SWTException when the script cannot run yet or fails; that counts as
			// not loaded.
			return Boolean.TRUE.equals(browser.evaluate(script));
		} catch (SWTException e) {
			return false;
		}
	}

	@Test
	public void quickTutorialShowsSixPagesEachWithItsImage() throws Exception {
		List<Image> images = new ArrayList<>();
		List<String> pages = new ArrayList<>();
		// An array so the lambda can count its polls.
		int[] polls = {0};
		watcher.on(Messages.QTutorialDialog_title, shell -> {
			Browser browser = find(shell, Browser.class).get(0);
			// page 5 shows the scan queue icon from the bundle: wait (up to 10 s) until the page has loaded it
			if (images.size() == 4 && !loaded(browser, "return document.images.length == 1 && document.images[0].complete")
					&& ++polls[0] < 100) {
				// Returning false leaves the dialog open for the next poll.
				return false;
			}
			pages.add(images.size() == 4 ? "icon loaded: " + loaded(browser, "return document.images[0].naturalWidth > 0")
					: "page " + (images.size() + 1));
			images.add(find(shell, Label.class).get(0).getImage());
			Button next = button(shell, Messages.QuickTutorialDialog_btnNext);
			// Next is disabled only on the last page, which ends the tour.
			if (!next.isEnabled()) {
				return close(shell);
			}
			next.notifyListeners(SWT.Selection, null);
			return false;
		});
		execute(COMMAND + "quickTutorial");
		assertEquals(List.of("page 1", "page 2", "page 3", "page 4", "icon loaded: true", "page 6"), pages);
		// Six distinct images: no page repeats another's.
		assertEquals(6, new HashSet<>(images).size());
		for (Image image : images) {
			assertEquals(350, image.getBounds().width);
			assertEquals(250, image.getBounds().height);
		}
	}

	/**
	 * The handlers hand the URLs of messages.properties to Program.launch, which gives no sign of what it was handed
	 * (checked in the IDE instead); this keeps the two commands running through their registered handlers.
	 */
	@Test
	public void helpCenterAndCommunityCommandsRun() throws Exception {
		execute(COMMAND + "helpCenter");
		execute(COMMAND + "community");
		runEventLoop(500);
		// No handled dialog means neither command opened an error dialog.
		assertTrue(watcher.handled.toString(), watcher.handled.isEmpty());
	}
}
