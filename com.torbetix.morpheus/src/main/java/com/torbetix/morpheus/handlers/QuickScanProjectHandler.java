/*
 * Quick-scans each source folder of the project taken from the context, but only for a project
 * with the Java nature. The handler returns null in every case.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class QuickScanProjectHandler extends AbstractQuickScanHandler {
	@Execute
	public Object execute(IEclipseContext context) throws ExecutionException {
		// Nothing is scanned when extractProjectData reports failure or leaves no project.
		if ((!extractProjectData(context)) || (theProject == null)) {
			return null;
		}
		
		try {
			if (theProject.isNatureEnabled(Messages.QuickScanProjectHandler_javaNature)) {
				IJavaProject pJavaProject = JavaCore.create(theProject);
				for (IPackageFragmentRoot root : pJavaProject.getPackageFragmentRoots()) {
					// Only K_SOURCE roots are scanned, so archive and library roots are skipped.
					if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
						scanElement(root.getResource(), context);
					}
				}
			}
		} catch (CoreException e) {
			// A CoreException ends the loop; roots already passed to scanElement are not undone.
			Activator.logException(e,Messages.QuickScanProjectHandler_errorDoingQuickScan);
		}
		return null;
	}
	
}
