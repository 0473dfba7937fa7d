/*
 * Opens the about dialog over the active shell when the command runs, and does nothing if no shell
 * is injected.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.dialogs.AboutDialog;
import com.torbetix.morpheus.messages.Messages;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler     {
	
	
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell pshell) {
        if (pshell!=null)
        {
            AboutDialog dlg = new AboutDialog(pshell);
            // create() builds the dialog's shell, so getShell() can only be used after it.
            dlg.create();
            dlg.getShell().setText(Messages.AboutDialog_title_text);
            dlg.open();
        }
    }
}
