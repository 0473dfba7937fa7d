package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Opens a browser with the Torbetix Help Center URL
 */
public class TorbetixHelpCenterHandler extends AbstractLaunchUrlHandler {

	/**
	 * Launch the licensed Help Center URL.
	 */
    @Override
	@Execute
    public void execute(IEclipseContext context) throws ExecutionException {
        // Uses the licensed Help Center URL rather than a public one.
        launchUrl(Messages.Prefs_TorbetixHelpCenterLicensedUrl);
    }
}
