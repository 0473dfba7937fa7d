/*
 * Base for command handlers whose injected execute method opens a link; launchUrl passes the
 * string to the system's default program.
 */
package com.torbetix.morpheus.handlers;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractLaunchUrlHandler {

	@Execute
	public abstract void execute(IEclipseContext context) throws ExecutionException;
	
	static void launchUrl(final String launchUrl) 
	{		
		// asyncExec queues the launch on the UI thread and returns at once, so callers on any
		// thread do not wait.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run() {
				Program.launch(launchUrl);
			}
		});
			
	}

}
