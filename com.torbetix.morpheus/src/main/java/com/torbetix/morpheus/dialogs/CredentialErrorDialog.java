/*
 * Displays an error message beside the system error icon. The message is shown in an SWT Link, so
 * any anchor tags in it become clickable and open in the operating system's associated program.
 * display is the entry point that creates the dialog, sets the shell title, then opens it. The
 * single button carries the OK id but shows a Close label.
 */
package com.torbetix.morpheus.dialogs;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Credential error dialog for Morpheus
 * 
 */
public class CredentialErrorDialog extends IconAndMessageDialog {
    private Image image;

    public CredentialErrorDialog(Shell parentShell, String message) {
        super(parentShell);

        // Create the image for the error dialog
        try {
            // getErrorImage supplies the system error icon. If it throws, the failure is logged
            // and image stays null.
            image = getErrorImage();
        } catch (Exception e) {
            Activator.logException(e, Messages.EclipseCredential_cannotCreateCredentialErrorDialog);
        }

        this.message = message;
    }

    public static void display(Shell pshell, String title, String message)
    {
        CredentialErrorDialog dialog = new CredentialErrorDialog(pshell, message);
        // create() must come first, because the shell does not exist before it and getShell()
        // would give null.
        dialog.create();
        dialog.getShell().setText(title);
        dialog.open();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        setReturnCode(buttonId);
        close();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Using OK_ID keeps the return code as OK even though the button reads Close.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite compositeContainer = (Composite) super.createDialogArea(parent);
        // The container is top-aligned and grabs no extra space. Its two columns put the icon left
        // of the text, with a 15-pixel gap between them and 10 pixels below.
        compositeContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        GridLayout glCompositeContainer = new GridLayout(2, false);
        glCompositeContainer.horizontalSpacing = 15;
        glCompositeContainer.marginWidth = 0;
        glCompositeContainer.verticalSpacing = 0;
        glCompositeContainer.marginHeight = 0;
        glCompositeContainer.marginBottom = 10;
        compositeContainer.setLayout(glCompositeContainer);

        Label lblImage = new Label(compositeContainer, SWT.NONE);
        GridData gd_lblImage = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        lblImage.setLayoutData(gd_lblImage);
        lblImage.setImage(image);
        lblImage.setAlignment(SWT.LEFT);

        Link supportLink = new Link(compositeContainer, SWT.WRAP);
        GridData gd_lblMessage = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
        supportLink.setLayoutData(gd_lblMessage);
        // Text inside <a>...</a> in the message becomes a link, and the rest shows as plain text.
        supportLink.setText(message);

        supportLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                try
                {
                    // Open the link with the associated external program
                    Program.launch(new URL(event.text).toString());
                } catch (MalformedURLException e) {
                    Activator.logException(e, Messages.Prefs_UrlExceptionSupport);
                }
            }
        });

        return compositeContainer;
    }

    @Override
    protected Image getImage() {
        return image;
    }
}
