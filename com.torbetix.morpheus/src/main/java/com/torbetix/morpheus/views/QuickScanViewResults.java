package com.torbetix.morpheus.views;

import org.eclipse.ui.views.markers.MarkerSupportView;

/*
 * This class exists so that Generators for the Quick Scan view results can be
 * sorted into the appropriate view.  The view is activated using eclipse markers.
 */
public class QuickScanViewResults extends MarkerSupportView {
	/** The ID for the results view */
	public static final String QS_RESULTS_VIEW_ID = "com.torbetix.morpheus.views.QuickScanResultsView_6";

	/**
	 * The generator ID decides which markers this view lists; it must match the registered marker
	 * generator.
	 */
	public QuickScanViewResults() {
		// provide the ID of the generator to use
		super("com.torbetix.morpheus.markers.Generator");
	}
}
