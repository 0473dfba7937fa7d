/*
 * Handles a command by showing the results view and opening a filter dialog on that view's filter
 * and severity colors. Only if the user confirms does it reapply the filter and refresh the view.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.dialogs.IssueFilterDialog;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class SetFiltersHandler {

	@CanExecute
	public boolean canExecute() {
		// The command is always enabled.
		return true;
	}

	@Execute
	public void execute(IEclipseContext context) {

		MPart visiblePart = (MPart) UtilsE4.showViewPart(context, "com.torbetix.morpheus.e4.views.QSResultsViewPart");
		QSResultsViewPart resultsView = (QSResultsViewPart) visiblePart.getObject();

		IssueFilterDialog ifd = new IssueFilterDialog(Display.getDefault().getActiveShell(), resultsView.getFilter(),
				resultsView.getSeverityColors());

		// Cancelling the dialog leaves the view untouched.
		if (ifd.open() == Window.OK) {
			resultsView.applyFilter();
			// Runs after applyFilter so the refreshed tables and labels show the newly filtered
			// results.
			resultsView.refreshTablesAndLabels(false);
		}
	}

}
