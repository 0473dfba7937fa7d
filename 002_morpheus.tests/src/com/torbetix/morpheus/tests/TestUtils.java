package com.torbetix.morpheus.tests;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/** Helpers of the UI tests, which run on the UI thread. */
public final class TestUtils {

	private TestUtils() {
	}

	/** Runs the event loop until the condition holds, failing after 60 seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60_000;
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 60 s");
			}
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
