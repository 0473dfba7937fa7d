/*
 * Checks that the ids the plug-in relies on are present in the running workbench. This covers
 * commands, e4 part descriptors, views, the perspective, preference pages, marker types, the file
 * decorator and the ruler action. It also checks that every NLS message field resolves to real
 * text.
 */
package com.torbetix.morpheus.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.messages.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Test;

/** The ids the code uses exist in the running workbench, and every message has a text. */
public class RegistrationTest {

	private final IWorkbench workbench = PlatformUI.getWorkbench();

	@Test
	public void commandsPartsViewsPerspectiveAndPreferencePagesAreRegistered() {
		ICommandService commands = workbench.getService(ICommandService.class);
		for (String id : new String[] {"runQuickScan", "runQuickScanProject", "preferences", "quickTutorial",
				"resetTableSort", "helpCenter", "community", "about", "testE4"}) {
			// getCommand returns a command object even for an unknown id, so isDefined is what
			// shows that the command was declared.
			assertTrue(id, commands.getCommand("com.torbetix.morpheus.e4.commands." + id).isDefined());
		}
		String descriptors = workbench.getService(MApplication.class).getDescriptors().stream()
				.map(d -> d.getElementId()).collect(Collectors.joining(" "));
		for (String id : new String[] {"e4.views.QSResultsViewPart", "e4.views.IssueDetailsViewPart",
				"partdescriptor.ScanQueueView", "partdescriptor.teste4view", "views.QuickScanResultsView_6",
				"views.QSOutlineView"}) {
			// Padding with spaces makes the match a whole id, so an id that only starts with the
			// expected one does not pass.
			assertTrue(id, (" " + descriptors + " ").contains(" com.torbetix.morpheus." + id + " "));
		}
		assertNotNull(workbench.getViewRegistry().find("com.torbetix.morpheus.views.QuickScanResultsView_6"));
		assertNotNull(workbench.getViewRegistry().find("com.torbetix.morpheus.views.QSOutlineView"));
		assertNotNull(workbench.getPerspectiveRegistry().findPerspectiveWithId("com.torbetix.morpheus.views.IdePerspective"));
		PreferenceManager preferences = workbench.getPreferenceManager();
		assertNotNull(preferences.find("com.torbetix.morpheus.preferences"));
		for (String page : new String[] {"home", "settings", "scansettings"}) {
			// Preference pages are found by their path from the root, with the parent and child
			// ids joined by '/'.
			assertNotNull(page, preferences.find("com.torbetix.morpheus.preferences/com.torbetix.morpheus.preferences." + page));
		}
	}

	@Test
	public void markerTypesDecoratorAndRulerActionAreRegistered() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("RegistrationTest");
		// A marker needs a resource, so a plain project is created and then deleted in finally.
		project.create(null);
		project.open(null);
		try {
			for (String type : new String[] {"severity0", "severity1", "severity2", "severity3", "severity4", "severity5",
					"bestpractice"}) {
				IMarker marker = project.createMarker("com.torbetix.morpheus.marker." + type);
				// Each marker type must inherit from the plug-in's base marker and from the
				// problem and text markers, so problem views and text annotations list it.
				assertTrue(type, marker.isSubtypeOf("com.torbetix.morpheus.marker"));
				assertTrue(type, marker.isSubtypeOf(IMarker.PROBLEM));
				assertTrue(type, marker.isSubtypeOf(IMarker.TEXT));
			}
		} finally {
			project.delete(true, null);
		}
		// The decorator is looked up by the id held in the message and must be the plug-in's
		// FileDecorator.
		assertTrue(workbench.getDecoratorManager().getBaseLabelProvider(Messages.FileDecorator_fileDecaratorPath) instanceof FileDecorator);

		assertEquals(Messages.MarkerRulerAction_unSuppressFlaw, findRulerAction().getAttribute("label"));
	}

	/**
	 * Returns the first action of the popupMenus contribution with the ruler id. An AssertionError
	 * is thrown if no such contribution exists.
	 */
	private static IConfigurationElement findRulerAction() {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			if ("com.torbetix.morpheus.rulerContribution".equals(contribution.getAttribute("id"))) {
				return contribution.getChildren("action")[0];
			}
		}
		throw new AssertionError("no ruler action");
	}

	@Test
	public void everyMessageHasItsText() throws Exception {
		int count = 0;
		// getFields returns only public fields, and only static String ones are checked and
		// counted.
		for (Field field : Messages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				String value = (String) field.get(null);
				assertNotNull(field.getName(), value);
				// NLS fills a field that has no entry in the properties file with text starting
				// with this prefix, so this catches keys with no translation.
				assertFalse(field.getName(), value.startsWith("NLS missing message"));
				count++;
			}
		}
		// The count is fixed, so adding or removing a message must change this number too.
		assertEquals(440, count);
	}
}
