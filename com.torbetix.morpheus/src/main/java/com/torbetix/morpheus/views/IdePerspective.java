package com.torbetix.morpheus.views;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class IdePerspective implements IPerspectiveFactory {
	
	/**
	 * Creates the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout) {
		// Get the editor area.
		String editorArea = layout.getEditorArea();

		// View IDs must match the ones registered for these views, or addView finds no view to
		// place.
		String packageExplorer = "org.eclipse.jdt.ui.PackageExplorer";
		String qsResultsView = "com.torbetix.morpheus.e4.views.QSResultsViewPart";
		String outlineView = "com.torbetix.morpheus.views.QSOutlineView";
		
		// create the main layout
		layout.addView(packageExplorer, IPageLayout.LEFT, 0.15f, editorArea);
		layout.addView(qsResultsView, IPageLayout.BOTTOM, 0.65f, editorArea);
		// Placed relative to the package explorer, so that view has to be added first.
		layout.addView(outlineView, IPageLayout.BOTTOM, 0.15f, packageExplorer);
	}
}
