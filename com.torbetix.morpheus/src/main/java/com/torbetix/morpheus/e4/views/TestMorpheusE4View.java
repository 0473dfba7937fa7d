package com.torbetix.morpheus.e4.views;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 *
 * TestMorpheusE4View is a view of Eclipse 4 Platform,
 * it is based in a java class.
 * 
 */

public class TestMorpheusE4View {

	public static final String VIEW_ID = "com.torbetix.morpheus.partdescriptor.teste4view"; //$NON-NLS-1$

	private Label myLabelInView;

	@PostConstruct
	public void createPartControl(Composite parent) {
		Activator.logInfo("Enter in SampleE4View postConstruct"); 
		myLabelInView = new Label(parent, SWT.BORDER);

		myLabelInView.setText(Messages.TestMorpheusE4View_sampleE4View + getClass().getName());
	}
	/**
	 * So this simple view does nothing on focus
	 * but, get focus with the label
	 */
	@Focus
	public void setFocus() {
		if (myLabelInView != null) {
			myLabelInView.setFocus();
		}
	}
	/**
	 * Works with multiple selections objects
	 * 
	 * @param s the current selection
	 */
	@Inject
	@Optional
	public void setSelection(@Named(IServiceConstants.ACTIVE_SELECTION) ISelection s) {
		// A single element is passed on as an Object and several as an Object[]; the Object
		// overload ignores ISelection values so that this path is the one that handles them.
		if (s == null || s.isEmpty())
			return;
		if (s instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) s;
			if (iss.size() == 1)
				setSelection(iss.getFirstElement());
			else
				setSelection(iss.toArray());
		}
	}

	@Inject
	@Optional
	public void setSelection(@Named(IServiceConstants.ACTIVE_SELECTION) Object o) {
		// old selection (ISelection)
		if (o instanceof ISelection)
			return;
		// The label may not exist yet, because injection can happen before createPartControl.
		if (myLabelInView != null && o != null)
			myLabelInView.setText(Messages.TestMorpheusE4View_singleSelection + o.getClass());
	}

	@Inject
	@Optional
	public void setSelection(@Named(IServiceConstants.ACTIVE_SELECTION) Object[] selectedObjects) {
		if (myLabelInView == null || selectedObjects == null)
			return;
		// The label shows only the number of selected objects.
		myLabelInView.setText("This is a multiple selection of " + (selectedObjects.length) + " objects"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
