package com.torbetix.morpheus.e4;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class UtilsE4 {


	public static MUIElement showViewPart(final IEclipseContext context, final String viewPartId) {
		return showViewPart(context, viewPartId, true);
	}

	/**
	 * Function used for E4 to open specific view by specified view part id
	 *
	 * @param context
	 *            - References the target context of container services
	 * @param viewPartId
	 *            - The part's element id
	 * @param bringOntop
	 *            - If the part should be brought to top
	 * @return the shown part, or null if it could not be shown
	 */
	public static MUIElement showViewPart(final IEclipseContext context, final String viewPartId, boolean bringOntop) {
		MUIElement part = null;
		try {
			EModelService service = context.get(EModelService.class);
			EPartService partService = context.get(EPartService.class);
			MApplication activeApp = context.get(MApplication.class);
			// The non short circuit | evaluates both checks; either service missing means there is
			// no model to search.
			if (service == null | activeApp == null) {
				return null;
			}
			// Looks for an existing element with this id in the application model; when none
			// exists, a new part is created from its descriptor.
			Object oView = service.find(viewPartId, activeApp);
			if (oView == null) {
				part = partService.createPart(viewPartId);
				// ACTIVATE shows and focuses the part, while CREATE only instantiates it without
				// stealing focus.
				if (bringOntop) {
					part = partService.showPart((MPart) part, EPartService.PartState.ACTIVATE);
					partService.bringToTop((MPart) part);
				} else {
					part = partService.showPart((MPart) part, EPartService.PartState.CREATE);
				}
			} else if (oView instanceof MUIElement) {
				if (bringOntop) {
					part = partService.showPart(viewPartId, EPartService.PartState.ACTIVATE);
					partService.bringToTop((MPart) part);
				} else {
					part = partService.showPart(viewPartId, EPartService.PartState.CREATE);
				}
			}
		} catch (Exception e) {
			Activator.logWarning(Messages.UtilsE4_noActiveWindow);
			return null;
		}
		return part;
	}
}
