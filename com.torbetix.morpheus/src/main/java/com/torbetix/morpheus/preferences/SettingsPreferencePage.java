/*
 * Preference page with two checkboxes for the auto-scan-on-save and auto-scan-on-open settings,
 * set from Prefs when the contents are built. Restore Defaults only checks both boxes. OK or Apply
 * writes both values through Prefs and, when both are off, tells the shared AutoScanListener to
 * cancel its task and clear its queue.
 */
package com.torbetix.morpheus.preferences;

import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SettingsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Assigned in createCheckBox; performDefaults and storePrefs assume it has already run.
	 */
	private Button autoScanSaveSelect;
	private Button autoScanOpenSelect;
	
	@Override
	public void init(IWorkbench workbench) {
		//do nothing
	}

	@Override
	protected Control createContents(Composite parent) {
		return createCheckBox(parent);
	}
	
	protected Composite createCheckBox(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(new GridLayout(1, false));
		
		autoScanSaveSelect = new Button(rootComposite, SWT.CHECK);
		GridData gridDataScanSave = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Height hints of 20 and 30 pixels give the two rows different heights.
		gridDataScanSave.heightHint=20;
		autoScanSaveSelect.setLayoutData(gridDataScanSave);
		autoScanSaveSelect.setText(Messages.SettingsPreferencePage_checkboxAutoScanSave);
		autoScanSaveSelect.setSelection(Prefs.isAutoScanSaveSelected());
		
		autoScanOpenSelect = new Button(rootComposite, SWT.CHECK);
		GridData gridDataScanOpen = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gridDataScanOpen.heightHint=30;
		autoScanOpenSelect.setLayoutData(gridDataScanOpen);
		autoScanOpenSelect.setText(Messages.SettingsPreferencePage_checkboxAutoScanOpen);
		autoScanOpenSelect.setSelection(Prefs.isAutoScanOpenSelected());
        
        return rootComposite;
	}
	
	@Override
	protected void performDefaults() {
	    super.performDefaults();
	    autoScanOpenSelect.setSelection(true);
	    autoScanSaveSelect.setSelection(true);
	}

	@Override
	public boolean performOk() {
		return storePrefs();
	}
	
	private boolean storePrefs() {
		Prefs.setAutoScanOpenSelected(autoScanOpenSelect.getSelection());
		Prefs.setAutoScanSaveSelected(autoScanSaveSelect.getSelection());
		
		// Cancelling happens only when both are cleared; with either box still checked, pending
		// scans are left alone.
		if (!autoScanOpenSelect.getSelection() && !autoScanSaveSelect.getSelection())
			AutoScanListener.getInstance().cancelTaskAndClearQueue();
		
		// Always true, so the page can close.
		return true;
	}
}
