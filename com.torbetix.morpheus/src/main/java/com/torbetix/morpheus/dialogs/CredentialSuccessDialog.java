/*
 * Shows a success message next to an image supplied by the caller, with one Close button that
 * returns the OK id. display builds the dialog, sets its shell title once create() has made the
 * shell, and opens it. createDialogArea lays out the image and the wrapped message in two columns.
 */
package com.torbetix.morpheus.dialogs;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Credential success dialog for Morpheus
 * 
 */
public class CredentialSuccessDialog extends IconAndMessageDialog {
    private Image image;

    public CredentialSuccessDialog(Shell parentShell, String message, Image image) {
        super(parentShell);

        // Assign the image for the success dialog
        try {
            // The caller's image is stored by reference, and nothing in this class disposes it.
            this.image = image;
        } catch (Exception e) {
            Activator.logException(e, Messages.EclipseCredential_cannotCreateCredentialSuccessDialog);
        }

        this.message = message;
    }

    public static void display(Shell pshell, String title, String message, Image image)
    {
        CredentialSuccessDialog dialog = new CredentialSuccessDialog(pshell, message, image);
        dialog.create();
        // The shell exists only after create(), so the title can be set only at this point.
        dialog.getShell().setText(title);
        dialog.open();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any button id closes the dialog; with a single button, it is always OK_ID.
        setReturnCode(buttonId);
        close();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite compositeContainer = (Composite) super.createDialogArea(parent);
        // Unlike the error dialog's container, this one fills and grabs space in both directions,
        // so the content stretches when the dialog is resized.
        compositeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout glCompositeContainer = new GridLayout(2, false);
        glCompositeContainer.horizontalSpacing = 15;
        glCompositeContainer.marginWidth = 0;
        glCompositeContainer.verticalSpacing = 0;
        glCompositeContainer.marginHeight = 0;
        glCompositeContainer.marginBottom = 10;
        compositeContainer.setLayout(glCompositeContainer);

        // The image label has no layout data, so it uses GridLayout's default placement at the top
        // left of its cell.
        Label lblImage = new Label(compositeContainer, SWT.NONE);
        lblImage.setImage(image);
        lblImage.setAlignment(SWT.LEFT);

        Label lblMessage = new Label(compositeContainer, SWT.WRAP);
        // The message sits centred in the second column, which grabs leftover space, and SWT.WRAP
        // lets it span several lines.
        GridData gd_lblMessage = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
        lblMessage.setLayoutData(gd_lblMessage);
        lblMessage.setText(message);

        return compositeContainer;
    }

    @Override
    protected Image getImage() {
        return image;
    }
}
