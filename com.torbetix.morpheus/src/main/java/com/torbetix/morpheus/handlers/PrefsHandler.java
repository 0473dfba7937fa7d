/*
 * Opens the preference dialog at the page with id com.torbetix.morpheus.preferences, with the
 * context's workbench window shell as parent.
 */
package com.torbetix.morpheus.handlers;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class PrefsHandler {
	
	@Execute
	public Object execute(final IEclipseContext context) throws ExecutionException {
		// asyncExec queues the dialog on the UI thread, so execute returns null at once without
		// waiting for the dialog to close.
		Display.getDefault().asyncExec(new Runnable() {
		      public void run() {
		          IWorkbenchWindow iw = context.get(IWorkbenchWindow.class);
		          PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(iw.getShell(), "com.torbetix.morpheus.preferences", null, null);
		          dialog.open();
		      }
		});
		return null;
  }
	
}
