package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Opens a browser with the Torbetix Community URL
 */
public class TorbetixCommunityHandler extends AbstractLaunchUrlHandler {

	/**
	 * Launch the Torbetix Community URL.
	 */
    @Override
	@Execute
    public void execute(IEclipseContext context) throws ExecutionException {
        // The URL comes from the message bundle, so it can change without code edits.
        launchUrl(Messages.Prefs_TorbetixCommunityUrl);
    }
}
