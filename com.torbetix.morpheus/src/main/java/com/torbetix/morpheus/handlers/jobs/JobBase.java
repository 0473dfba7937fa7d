/*
 * Base for the plugin's background jobs. It keeps the Eclipse context given at construction and,
 * when that context is present, the workbench window taken from it, so that subclasses can raise
 * error dialogs through reportError.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.progress.UIJob;

public abstract class JobBase extends Job {

	protected IEclipseContext baseContext;
	protected IWorkbenchWindow baseWindow;
	
	public JobBase(String name, IEclipseContext context) {
		
		super(name);
		
		baseContext = context;
		
		if (baseContext != null)
		{
			baseWindow = baseContext.get(IWorkbenchWindow.class);
		}
		
	}
	
	/**
	 * Dialogs must open on the UI thread, so this schedules a UIJob and returns at once. It uses
	 * the active workbench window's shell when no window was found in the context.
	 */
	public void reportError(final String title, final String message) {
		new UIJob(Messages.JobBase_showError) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				MessageDialog.openError(baseWindow == null ? Activator.getActiveWorkbenchWindow().getShell() : baseWindow.getShell(), title, message);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

}
