/*
 * Builds a preference page with a Java and a JavaScript checkbox that load from and save to Prefs,
 * plus a red warning label shown whenever both are cleared. createContents delegates to
 * createLanguageChooserPart, which fills the widget fields. performDefaults and performOk then
 * read or set those same fields, so they assume the contents were already created. Nothing is
 * written to the store until OK or Apply calls storePrefs.
 */
package com.torbetix.morpheus.preferences;

import com.torbetix.morpheus.messages.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Both checkboxes start from the stored choices (checked by default, from PreferenceInitializer),
 * and the warning shows when the page opens with both cleared.
 */
public class ScanSettingsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Widget fields are assigned in createLanguageChooserPart and shared with the selection
	 * listeners, performDefaults and storePrefs.
	 */
	private Button javaCheckBox;
	private Button javaScriptCheckBox;
	private Label labelWarning;
	
	@Override
	public void init(IWorkbench workbench) {
		//do nothing
	}

	@Override
	public Control createContents(Composite parent) {
		return createLanguageChooserPart(parent);
	}
	
    /**
     * Create the component part
     * @param parent Composite parent
     */
    private Composite createLanguageChooserPart(Composite parent) {
    	Composite rootComposite = new Composite(parent, SWT.NONE);
        rootComposite.setLayout(new GridLayout(1, false));
        
    	Composite componentComposite = new Composite(rootComposite, SWT.NONE);
    	componentComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    	componentComposite.setLayout(new GridLayout(1, false));
    	
        // Language selection label
        final Label labelLanguageSelect = new Label(componentComposite, SWT.NONE);
        labelLanguageSelect.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 5));
        labelLanguageSelect.setText(Messages.Prefs_lblLanguageSelect);
        
        
        // Java
        javaCheckBox=new Button(componentComposite, SWT.CHECK);
        javaCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        javaCheckBox.setText(Messages.Prefs_lblLanguageJava);
        javaCheckBox.setSelection(Prefs.isJavaScanSelected());
        // The listener reads labelWarning, which is only assigned further down; this works because
        // selection events arrive only after createLanguageChooserPart has returned.
        javaCheckBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// The warning is visible exactly when neither box is checked; e.g. Java cleared
            	// and JavaScript checked gives false, so the label hides.
            	labelWarning.setVisible(!javaCheckBox.getSelection() && !javaScriptCheckBox.getSelection());
            }
        });
        
        // JavaScript
        javaScriptCheckBox=new Button(componentComposite, SWT.CHECK);
        javaScriptCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        javaScriptCheckBox.setText(Messages.Prefs_lblLanguageJavaScript);
        javaScriptCheckBox.setSelection(Prefs.isJavaScriptScanSelected());
        javaScriptCheckBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	labelWarning.setVisible(!javaCheckBox.getSelection() && !javaScriptCheckBox.getSelection());
            }
        });
        
        // Warning
        labelWarning = new Label(componentComposite, SWT.NONE);
        labelWarning.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 5));
        labelWarning.setText(Messages.Prefs_lblLanguageWaringMessage);
        Device dev = Display.getCurrent();
        // Pure red is built on the display of the calling thread, so this page must be created on
        // the UI thread.
        Color red = new Color(dev, 255, 0, 0);
        labelWarning.setForeground(red);
        // Initial visibility uses the stored values, which at this point match what the two
        // checkboxes were just set to.
        labelWarning.setVisible(!Prefs.isJavaScanSelected() && !Prefs.isJavaScriptScanSelected());
        
        return rootComposite;
    }

    /**
     * Called when the 'Restore Defaults' button is clicked.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();

        // Restore Defaults only changes the widgets to both checked and hides the warning; the
        // store is updated only if OK or Apply follows.
        javaCheckBox.setSelection(true);
        javaScriptCheckBox.setSelection(true);
        labelWarning.setVisible(false);
    }

    /**
     * Called when the 'OK' or 'Apply' button is clicked.
     */
    @Override
    public boolean performOk() {
        return storePrefs();
    }

    /**
     * Private implementation of storing the actual preferences
     */
    private boolean storePrefs() {
    	// Writes the current checkbox states, even when both are cleared; returning true always
    	// lets the page close, so the warning never blocks saving.
    	Prefs.setJavaScanSelected(javaCheckBox.getSelection());
    	Prefs.setJavaScriptScanSelected(javaScriptCheckBox.getSelection());
    	return  true;
    }
}
