/*
 * Sample handler that shows an information dialog and then activates the test E4 view part,
 * creating the part when the application model holds no element with that id.
 */
package com.torbetix.morpheus.e4.handlers;

import com.torbetix.morpheus.Activator;

import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class TestMorpheusE4Handler {
	/**
	 * sample E4 handler example, shows the test E4 view part
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell s, IEclipseContext context, EModelService emsService,
			MApplication myApp, MWindow myWin, EPartService partService) {

		MessageDialog.openInformation(s, "E4 Information Dialog", "This E4 handler, will show a E4 (View) Part: ");
		// Searches the application model by element id, and null means the part does not exist
		// yet.
		Object oView = emsService.find("com.torbetix.morpheus.partdescriptor.teste4view", myApp);

		if (oView == null) {
			// Builds a new part from its descriptor, which showPart then adds and activates.
			MPart part = partService.createPart("com.torbetix.morpheus.partdescriptor.teste4view");

			partService.showPart(part, PartState.ACTIVATE);
		} else {
			if (oView instanceof MPart) {
				MPart part = (MPart)oView;
				partService.showPart(part, PartState.ACTIVATE);
			} else {
				// A found element that is not an MPart is only logged and not shown.
				Activator.logInfo(String.format("%n object existing: %s", oView));
			}
		}


	}
}
