/*
 * Handles a command by showing the results view and resetting the column sorter on that view's
 * current flaw table.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.widgets.TableViewerColumnSorter;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class ResetTableSortHandler {

	@Execute
	public void execute(IEclipseContext context) {
		MPart visiblePart = (MPart) UtilsE4.showViewPart(context, "com.torbetix.morpheus.e4.views.QSResultsViewPart");

		QSResultsViewPart resultsView = (QSResultsViewPart) visiblePart.getObject();
		// Assumes the table's comparator is a TableViewerColumnSorter; any other comparator type
		// throws ClassCastException here.
		TableViewerColumnSorter tableSorter = (TableViewerColumnSorter) resultsView.getCurrentFlawTable().getComparator();
		tableSorter.reset();
	}
}
