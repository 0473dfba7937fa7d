/*
 * Shows an about box with a plug-in image centred above a wrapped message that carries the plug-in
 * version, closed by a single OK button. The constructor loads the image and formats the message.
 * createDialogArea later builds the widgets from those two fields, so both must be set before the
 * dialog opens.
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
 * Custom About dialog for Morpheus
 *
 */
public class AboutDialog extends IconAndMessageDialog {
	private Image image;

	public AboutDialog(Shell parent) {
		super(parent);
		
		// Create the image for the about dialog
		try {
			// If the image lookup throws, the failure is logged and image stays null, leaving the
			// image label blank.
			image = Activator.getDefault().getImage("icon_torbetix"); //$NON-NLS-1$
		} catch (Exception e) {
			Activator.logException(e, Messages.AboutDialog_cannotCreaetAboutDialog);
		}

		// Create the message of the about dialog
		message = String.format(Messages.AboutDialog_message_text, Activator.getDefault().getPluginVersion());
	}

	/**
	 * Sets the message shown in the dialog.
	 * @param message
	 */
	public void setMessage(String message) {
		// This takes effect only when called before the dialog area is built, because
		// createDialogArea reads message once.
		this.message = message;
	}

	@Override
	public boolean close()  {
		return super.close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The outer container has no margins or spacing, so the image and message composites sit
		// flush in one column.
		Composite composite_container = (Composite) super.createDialogArea(parent);
		composite_container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_container = new GridLayout(1, false);
		gl_composite_container.horizontalSpacing = 0;
		gl_composite_container.marginWidth = 0;
		gl_composite_container.verticalSpacing = 0;
		gl_composite_container.marginHeight = 0;
		composite_container.setLayout(gl_composite_container);

		Composite composite_image = new Composite(composite_container, SWT.NONE);
		// The image composite is centred and grabs extra space in both directions.
		composite_image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		GridLayout gl_composite_image = new GridLayout(1, false);
		gl_composite_image.marginTop = 0;
		composite_image.setLayout(gl_composite_image);

		Label lblImage = new Label(composite_image, SWT.NONE);
		lblImage.setImage(image);
		lblImage.setAlignment(SWT.CENTER);

		Composite composite_message = new Composite(composite_container, SWT.NONE);
		composite_message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_message = new GridLayout(1, false);
		gl_composite_message.horizontalSpacing = 0;
		gl_composite_message.marginWidth = 10;
		gl_composite_message.verticalSpacing = 10;
		gl_composite_message.marginHeight = 10;
		composite_message.setLayout(gl_composite_message);
		// SWT.WRAP lets the label break the message over several lines.
		Label lblMessage = new Label(composite_message, SWT.WRAP);
		lblMessage.setAlignment(SWT.CENTER);
		GridData gd_lblMessage = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		lblMessage.setLayoutData(gd_lblMessage);
		lblMessage.setText(message);			

		// The message composite, not the outer container, is returned as the dialog area control.
		return composite_message;
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {        
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

	@Override
    protected void buttonPressed(int buttonId) {
        // Whatever button id arrives is stored as the return code before closing. With only the OK
        // button, that code is OK_ID.
        setReturnCode(buttonId);
        close();
    }

	@Override
	protected Image getImage() {
		return image;
	}
}
