/*
 * Clears all scan results. It deletes every marker the plugin reports in one workspace operation,
 * then on the UI thread clears the status line, shows the results view and resets it, and finally
 * clears decorator state and refreshes file decorations. Any exception is logged, and the handler
 * returns null.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.UIJob;

public class ClearResultsHandler {
	@Execute
	public Object execute(final IWorkbenchWindow window, final IEclipseContext context) 
	{
		try {
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// Deleting inside workspace.run, with the root as scheduling rule, batches the
			// changes, so listeners get one resource delta instead of one per marker.
			workspace.run(new IWorkspaceRunnable() {
					public void run(IProgressMonitor monitor) throws CoreException 
					{
					 	IMarker[] problems = Activator.getAllMorpheusMarkers();
						for (IMarker marker: problems) {
							marker.delete();
						}
					}
				}, 
				workspace.getRoot(), 
				0,
				null	// no progress monitor			
			);
			// View updates need the UI thread, so they are queued as a UIJob that runs after this
			// method returns, possibly after the decorator reset below.
			new UIJob(Messages.ClearResultsHandler_clearResults) {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					Activator.getDefault().asyncLogToDisplayStatusLine(null, true);
					UtilsE4.showViewPart(context, "com.torbetix.morpheus.e4.views.QSResultsViewPart");
					Activator.updateQSViewer(null, " ", 0L, true, true);					
					return Status.OK_STATUS;
				}
			}.schedule();				
			DecoratorManager.clearResources(true);
			FileDecorator.refresh(); 
		} catch (Exception e) {		
			Activator.logException(e, Messages.ClearResultsHandler_errorDeletingOldMarkers);
		}
		return null;
	}	
}
