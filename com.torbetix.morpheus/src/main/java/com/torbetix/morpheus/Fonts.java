/*
 * Loads the monospace and sans-serif fonts the plugin draws with into static fields, once, when
 * the class is first used. For each family it first tries the preferred face; if SWT reports error
 * code 2 it switches to the generic family name, and then fetches every size with whichever name
 * was chosen. A failed second fetch is only logged, which leaves the affected fields null.
 */
package com.torbetix.morpheus;

import com.torbetix.morpheus.messages.Messages;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Font;
import org.eclipse.wb.swt.SWTResourceManager;

public final class Fonts {
	public static final String FALLBACK_MONO_FONT_NAME = "monospace";
	public static final String DEFAULT_MONO_FONT_NAME = "Consolas";
	public static Font MONO_9;
	
	private static final String FALLBACK_SANS_FONT_NAME = "sans-serif";
	private static final String DEFAULT_SANS_FONT_NAME = "Arial";
	public static Font SANS_11;
	public static Font SANS_12;
	public static Font SANS_13;
	public static Font SANS_12_BOLD;
	public static Font SANS_14_BOLD;
	public static Font SANS_17_BOLD;

	static {
		String fontName = DEFAULT_MONO_FONT_NAME;
		try {
			MONO_9 = SWTResourceManager.getFont(fontName, 9, 0);
		}
		catch (SWTError e) {					
			// Any other error code keeps the preferred name, so the retry in the finally block
			// uses it again.
			if (e.code == 2) { // if font not found
				fontName = FALLBACK_MONO_FONT_NAME;
			}
		}
		finally {
			// The finally block also runs after a successful first attempt and fetches the font
			// again with the same name.
			try {
				MONO_9 = SWTResourceManager.getFont(fontName, 9, 0);
			}
			catch (SWTError e) {	
				Activator.logDebug(String.format(Messages.Fonts_fallbackNotFound, FALLBACK_MONO_FONT_NAME));
			}
		}
		
		fontName = DEFAULT_SANS_FONT_NAME;
		
		try {
			// try the sans font as a test
			SANS_12 = SWTResourceManager.getFont(fontName, 12, 0);
		}
		catch (SWTError e) {					
			if (e.code == 2) { // if font not found
				fontName = FALLBACK_SANS_FONT_NAME;
			}
		}
		finally {
			try {
				// now get all the fonts for this run
				SANS_11 = SWTResourceManager.getFont(fontName, 11, 0);
				SANS_12 = SWTResourceManager.getFont(fontName, 12, 0);
				SANS_13 = SWTResourceManager.getFont(fontName, 13, 0);
				// Style 1 is SWT bold; the fonts above use style 0, which is normal.
				SANS_12_BOLD = SWTResourceManager.getFont(fontName, 12, 1);
				SANS_14_BOLD = SWTResourceManager.getFont(fontName, 14, 1);
				SANS_17_BOLD = SWTResourceManager.getFont(fontName, 17, 1);
			}
			catch (SWTError e) {	
				Activator.logDebug(String.format(Messages.Fonts_fallbackNotFound, FALLBACK_SANS_FONT_NAME));
			}
		}
		
	}
	
	/**
	 * Releases every font held by the resource manager, so the static fields must not be drawn
	 * with afterwards.
	 */
	public static void dispose() {
		SWTResourceManager.disposeFonts();
	}
}
