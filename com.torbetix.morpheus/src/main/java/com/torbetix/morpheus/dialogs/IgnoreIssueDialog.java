/*
 * Shows a modal dialog with one issue's severity, type, CWE id, file path and line, and offers an
 * Ignore button beside Cancel. The issue passed to the constructor is the source of every shown
 * value and is also the object that changes: pressing Ignore calls setSuppressed(true) on it
 * directly, so callers see the choice on the issue rather than through a return value. The issue
 * is read only when the dialog area is built, so it must be set, and must have a resource, by the
 * time open() runs.
 */
package com.torbetix.morpheus.dialogs;

import com.torbetix.morpheus.Fonts;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows the details of an issue and lets the user mark it as ignored.
 *
 */
public class IgnoreIssueDialog extends TrayDialog {
    
    private boolean shouldAddAnnotation = false;
    private EclipseIssue issue;

    public IgnoreIssueDialog(Shell parentShell, EclipseIssue issue) {
        super(parentShell);
        // Trim and primary-modal only, with no SWT.RESIZE, so the window keeps the fixed size from
        // getInitialSize and blocks input to its parent shell.
        setShellStyle(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        setHelpAvailable(false);
        // Kept for createDialogArea, which dereferences it and its resource, and for the Ignore
        // listener.
        this.issue = issue;
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.IgnoreIssueDialog_ignoreFlaw);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        // One column stacks the heading, the detail caption and the detail grid from top to
        // bottom.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginLeft = 15;
        gridLayout.marginTop = 10;

        container.setLayout(gridLayout);
        container.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true));

        Label labelIgnoreMessage = new Label(container, SWT.NONE);
        labelIgnoreMessage.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true));
        labelIgnoreMessage.setText(Messages.IgnoringDialog_message);
        labelIgnoreMessage.setFont(Fonts.SANS_12_BOLD);
        
        Label lableIgnoredetail = new Label(container, SWT.NONE);
        lableIgnoredetail.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true));
        lableIgnoredetail.setText(Messages.IgnoringDialog_details);
        
        // Two columns, with captions on the left and values on the right. Rows line up only by
        // order, so the n-th caption in detailContainerLable belongs to the n-th value in
        // detailContainerData; a new field needs a caption and a value at the same position in
        // both.
        Composite detailContainer = new Composite(container, SWT.NONE);
        detailContainer.setLayout(new GridLayout(2,false));
        
        Composite detailContainerLable = new Composite(detailContainer, SWT.NONE);
        detailContainerLable.setLayout(new GridLayout(1,false));
        detailContainerLable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
        
        Label labelIgnoreSeverity = new Label(detailContainerLable, SWT.NONE);
        labelIgnoreSeverity.setText(Messages.IgnoringDialog_severity);
        labelIgnoreSeverity.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));
        
        Label labelIgnoreIssueType = new Label(detailContainerLable, SWT.NONE);
        labelIgnoreIssueType.setText(Messages.IgnoringDialog_IssueType);
        labelIgnoreIssueType.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));
        
        Label labelIgnoreCWEID = new Label(detailContainerLable, SWT.NONE);
        labelIgnoreCWEID.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));
        labelIgnoreCWEID.setText(Messages.IgnoringDialog_CWE_ID);
        
        Label labelIgnoreFilepath = new Label(detailContainerLable, SWT.NONE);
        labelIgnoreFilepath.setText(Messages.IgnoringDialog_Filepath);
        labelIgnoreFilepath.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));

        
        Label labelIgnoreLine = new Label(detailContainerLable, SWT.NONE);
        labelIgnoreLine.setText(Messages.IgnoringDialog_Line);
        labelIgnoreLine.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, true));
        
        Composite detailContainerData = new Composite(detailContainer, SWT.NONE);
        detailContainerData.setLayout(new GridLayout(1,false));
        detailContainerData.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
        
        Label labelIgnoreSeverityData = new Label(detailContainerData, SWT.NONE);
        // Value labels get no layout data and take their default size; the severity text is the
        // issue's capsule name, the same text the filter dialog shows for a severity.
        labelIgnoreSeverityData.setText(issue.getSeverityCapsuleName());
        
        Label labelIgnoreIssueTypeData = new Label(detailContainerData, SWT.NONE);
        labelIgnoreIssueTypeData.setText(issue.getIssueType());
        
        Label labelIgnoreCWEIDData = new Label(detailContainerData, SWT.NONE);
        // Numeric fields are turned into text, so a CWE id of 79 shows as 79.
        labelIgnoreCWEIDData.setText(Integer.toString(issue.getCweId()));
        
        Label labelIgnoreFilepathData = new Label(detailContainerData, SWT.NONE);
        // Workspace full path of the issue's resource, written with the platform's path separator.
        labelIgnoreFilepathData.setText(issue.getResource().getFullPath().toOSString());
        
        Label labelIgnoreLineyData = new Label(detailContainerData, SWT.NONE);
        labelIgnoreLineyData.setText(Integer.toString(issue.getLine()));


        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {

        // The OK slot is relabelled as Ignore and made the default button, so Enter triggers it.
        Button button = this.createButton(parent, IDialogConstants.OK_ID, Messages.IgnoreIssueDialog_buttonIgnore, true);
        SelectionListener handler = new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Marks the issue itself; the dialog keeps no record of the choice, and Cancel has
                // no listener, so it leaves the issue unchanged.
                IgnoreIssueDialog.this.issue.setSuppressed(true);
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };
        
        button.addSelectionListener(handler);
        
        this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected Point getInitialSize() {
        // Fixed size of 650 by 270 pixels; without a resize style the user cannot change it.
        return new Point(650, 270);
    }
 
    public boolean shouldAddAnnotation() {
        return this.shouldAddAnnotation;
    }
    
}
