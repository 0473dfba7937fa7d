/*
 * Checks that workbench startup activated the plug-in bundle, defined the quick-scan command and
 * stored its handler.
 */
package com.torbetix.morpheus.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.morpheus.Activator;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartupTest {

	@Test
	public void pluginIsActiveAndStartupStoredTheQuickScanHandler() {
		// Startup may still be running, so the event loop runs until the handler is stored,
		// failing after 60 seconds.
		TestUtils.waitUntil(() -> Activator.getDefault() != null && Activator.getDefault().quickScanHandler != null);
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.torbetix.morpheus").getState());
		assertTrue(Activator.getDefault().quickScanCommand.isDefined());
		assertNotNull(Activator.getDefault().quickScanHandler);
	}
}
