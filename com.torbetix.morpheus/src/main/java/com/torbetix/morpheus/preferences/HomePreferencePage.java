/*
 * Eclipse workbench preference page that shows only one line of localized text and takes no input.
 * The superclass calls createContents, which hands off to createCheckBox to build a one-column
 * composite holding a label, and suppresses the page's Restore Defaults and Apply buttons.
 */
package com.torbetix.morpheus.preferences;

import com.torbetix.morpheus.messages.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class HomePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {


	public HomePreferencePage() {
		super();
	}

	/**
	 * Left empty because the page reads no workbench state.
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Do Nothing
	}

	
	@Override
	protected Control createContents(Composite parent) {
		return createCheckBox(parent);
	}

	protected Composite createCheckBox(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(new GridLayout(1, false));

		Label placeholderText = new Label(rootComposite, SWT.NONE);
		placeholderText.setText(Messages.SettingsPreferencePage_homePageNote);
		
		// This runs inside createContents, before PreferencePage adds its buttons, so those two
		// buttons are never created.
		noDefaultAndApplyButton();
		
		return rootComposite;
	}


	
}
