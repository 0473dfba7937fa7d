/*
 * Opens the quick tutorial dialog on the active shell, and does nothing when no active shell is
 * injected.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.dialogs.QuickTutorialDialog;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

public class QuickTutorialHandler{
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell pshell) {
		if (pshell != null) {
			QuickTutorialDialog tutorialDialog = new QuickTutorialDialog(pshell);
			tutorialDialog.open();
		}
	}
}
