package com.torbetix.morpheus.views;

import com.torbetix.morpheus.Activator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutline;

/**
 * The outline of the active editor, placed by the Greenlight perspective below the package
 * explorer.
 */
public class QSOutlineView extends ContentOutline {

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Registration comes after super, so Activator only ever holds a view whose controls
		// exist.
		Activator.setQSOutlineView(this);
	}

	@Override
	public void dispose() {
		// The reference is cleared before super.dispose, so Activator stops handing out a view
		// that is being torn down.
		Activator.setQSOutlineView(null);
		super.dispose();
	}
}
