/*
 * Always-enabled menu handler that shows the scan queue view through UtilsE4, using the same part
 * id as ScanQueueView.VIEW_ID.
 */
package com.torbetix.morpheus.e4.handlers;

import com.torbetix.morpheus.e4.UtilsE4;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class OpenScanQueueHandler {

	@CanExecute
	public boolean canExecute() {
		return true;
	}

	@Execute
	public void execute(IEclipseContext context) {
		UtilsE4.showViewPart(context, "com.torbetix.morpheus.partdescriptor.ScanQueueView");
	}
}
