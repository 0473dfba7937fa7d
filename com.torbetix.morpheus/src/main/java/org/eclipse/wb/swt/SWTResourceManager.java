package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps the SWT fonts this plug-in uses, one per name, size and style, until they are disposed.
 */
public class SWTResourceManager {

	private static final Map<String, Font> fonts = new HashMap<>();

	public static Font getFont(String name, int height, int style) {
		// Display.getCurrent() is null off the UI thread, so the first request for a new key must
		// come from the display thread.
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), new FontData(name, height, style)));
	}

	public static void disposeFonts() {
		for (Font font : fonts.values()) {
			font.dispose();
		}
		fonts.clear();
	}
}
