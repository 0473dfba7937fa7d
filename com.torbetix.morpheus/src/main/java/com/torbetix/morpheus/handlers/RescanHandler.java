/*
 * Creating this handler starts a scan at once: it sets the inherited project, then scans the
 * element with the given context.
 */
package com.torbetix.morpheus.handlers;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class RescanHandler extends AbstractQuickScanHandler{

	public RescanHandler(IProject projectToScan, IResource elementToScan, IEclipseContext eclipseContext) {
		theProject = projectToScan;
		scanElement(elementToScan, eclipseContext);
	}
}
