/*
 * Shows a modal six-page tutorial window in which each page pairs a bundle image with an HTML
 * block rendered in a Browser. The user moves between pages with the Previous and Next buttons or
 * by clicking a row of dot markers. Every navigation path changes the single currentPageNum field
 * and then calls refreshPanel, which redraws the image and text, enables the buttons for the
 * page's position and marks the matching dot. The constructor builds the whole widget tree, so
 * open only has to show and center the shell and then run the event loop until the shell is
 * disposed.
 */
package com.torbetix.morpheus.dialogs;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class QuickTutorialDialog extends Dialog {

	/**
	 * This count must match the lengths of pageHeader, pageContent and images, because
	 * currentPageNum indexes all three directly.
	 */
	private static final int NUMBER_OF_PAGES = 6;
	private static final String SCAN_QUEUE_ICON = "/icons/icon-queue.gif"; //$NON-NLS-1$

	private static final String pageHeader[] = { Messages.QTutorialDialog_page01_header,
			Messages.QTutorialDialog_page02_header, Messages.QTutorialDialog_page03_header,
			Messages.QTutorialDialog_page04_header, Messages.QTutorialDialog_page05_header,
			Messages.QTutorialDialog_page06_header };

	private static final String pageContent[] = { Messages.QTutorialDialog_page01_content,
			Messages.QTutorialDialog_page02_content, Messages.QTutorialDialog_page03_content,
			Messages.QTutorialDialog_page04_content, Messages.QTutorialDialog_page05_content,
			Messages.QTutorialDialog_page06_content, };

	private static final String images[] = { "image_tutorial_page_01", "image_tutorial_page_02", //$NON-NLS-1$ //$NON-NLS-2$
			"image_tutorial_page_03", "image_tutorial_page_04", "image_tutorial_page_05", //$NON-NLS-1$ //$NON-NLS-2$
			"image_tutorial_page_06" };//$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Format template that updateContent fills with four values in order: the CSS background
	 * color, the shared page title, the page header and the page body.
	 */
	private static final String contentText = "<html><head><style>html{font-family:arial; background:%s;margin-top:5} h4{color:LightGray;margin-bottom:0} h2{margin-top:10; margin-bottom:10} p{margin:0}</style></head>" //$NON-NLS-1$
			+ "<body><h4>%s</h4><h2>%s</h2><p>%s</p></body></html>"; //$NON-NLS-1$

	private Shell shell;
	private Button closeButton, previousButton, nextButton;
	private Label imageLabel;
	private Browser browser;
	private DotCanvas dotCanvas[];
	/**
	 * Zero-based index of the page on screen, kept within 0 to 5 by the button enabling and the
	 * dot indices.
	 */
	private int currentPageNum;

	public QuickTutorialDialog(Shell parent) {
		super(parent);
		setText(Messages.QTutorialDialog_title);
		// The shell and all its widgets exist once construction ends, before open is called.
		createContents();
	}

	public Object open() {
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();

		// position the dialog in the center of the active shell's monitor
		Rectangle bounds = display.getActiveShell().getMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Centering example: a monitor at x=0 with width 1920 and a shell width of 650 gives x = 0
		// + (1920 - 650) / 2 = 635.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		// Blocks the caller until the shell is disposed, either by the Close button or by the
		// window trim.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return this;
	}

	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while the tutorial is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setSize(650, 400);
		shell.setText(getText());

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		shell.setLayout(gridLayout);

		Composite mainPanel = new Composite(shell, SWT.BORDER);
		mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.numColumns = 2;
		mainPanel.setLayout(gridLayout);

		imageLabel = new Label(mainPanel, SWT.NONE);
		GridData gd = new GridData(SWT.BEGINNING, SWT.FILL, true, true);
		// Spanning two rows keeps the image beside both the browser in row one and the dot panel,
		// which takes the second column of row two.
		gd.verticalSpan = 2;
		imageLabel.setLayoutData(gd);
		imageLabel.pack();

		browser = new Browser(mainPanel, SWT.NONE);
		browser.setBackground(getParent().getBackground());
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.widthHint = 350;
		gd.heightHint = 250;
		browser.setLayoutData(gd);

		// decorateContentText must run before updateContent so that page five's text already
		// carries the resolved icon path when the first page is rendered.
		currentPageNum = 0;
		decorateContentText();
		updateContent();

		createButtonPanel(mainPanel);
		createDotNavigationPanel(mainPanel);

	}

	private void createButtonPanel(Composite mainPanel) {
		// The button row is parented to the shell rather than to mainPanel, so it sits in the
		// shell's single-column grid below the bordered main panel.
		Composite buttonPanel = new Composite(shell, SWT.NONE);
		FillLayout layout = new FillLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.spacing = 3;
		buttonPanel.setLayout(layout);

		buttonPanel.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));

		closeButton = new Button(buttonPanel, SWT.PUSH);
		closeButton.setText(Messages.QuickTutorialDialog_btnClose);
		previousButton = new Button(buttonPanel, SWT.PUSH);
		previousButton.setText(Messages.QuickTutorialDialog_btnPrevious);
		nextButton = new Button(buttonPanel, SWT.PUSH);
		nextButton.setText(Messages.QuickTutorialDialog_btnNext);
		// The dialog starts on the first page, so Previous begins disabled; refreshButtonpanel
		// sets both buttons after every later navigation.
		previousButton.setEnabled(false);

		closeButton.addListener(SWT.Selection, new Listener() {
		     @Override
					public void handleEvent(Event e) {
		    	 shell.close();
				}
			});

		previousButton.addListener(SWT.Selection, new Listener() {
		     @Override
					public void handleEvent(Event e) {
		    	 // The index cannot drop below zero because Previous is disabled on page 0;
		    	 // likewise Next is disabled on the last page.
		    	 currentPageNum--;
				refreshPanel();
				}
			});

		nextButton.addListener(SWT.Selection, new Listener() {
		     @Override
					public void handleEvent(Event e) {
		    	 currentPageNum++;
				refreshPanel();
				}
			});
	}

	private void createDotNavigationPanel(Composite mainPanel) {
		Composite dotNavigationPanel = new Composite(mainPanel, SWT.NONE);
		dotNavigationPanel.setLayout(new GridLayout(NUMBER_OF_PAGES, false));
		dotNavigationPanel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

		dotCanvas = new DotCanvas[NUMBER_OF_PAGES];
		for (int i = 0; i < NUMBER_OF_PAGES; i++) {
			dotCanvas[i] = new DotCanvas(dotNavigationPanel, SWT.NONE, i);
			dotCanvas[i].addMouseListener(new MouseListener() {

		  		/* (non-Javadoc)
		  		 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
		  		 */
		  		@Override
		  		public void mouseDoubleClick(MouseEvent e) {
		  			//Do nothing
		  		}

		  		/* (non-Javadoc)
		  		 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
		  		 */
		  		@Override
		  		public void mouseDown(MouseEvent e) {
		  			// Jumps straight to the clicked dot's page using the index stored in that
		  			// DotCanvas, so pages can be skipped in either direction.
		  			currentPageNum = ((DotCanvas)e.getSource()).getPageNumber();
		  			refreshPanel();
		  		}

		  		/* (non-Javadoc)
		  		 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
		  		 */
		  		@Override
		  		public void mouseUp(MouseEvent e) {
		  			// Do nothing
		  		}

			});
		}
		// Marks dot 0 right after the dots are created so the first page's marker is filled before
		// any click.
		refreshDotNavigationPanel();
	}

	private void updateContent() {
		// The image is fetched by key from the plugin activator; images[i] belongs to the same
		// page as pageHeader[i] and pageContent[i].
		imageLabel.setImage(Activator.getDefault().getImage(images[currentPageNum]));
		// getDefaultBackground makes the HTML background match the shell color so the browser
		// blends into the dialog.
		browser.setText(String.format(contentText, getDefaultBackground(), Messages.QTutorialDialog_page_title,
				pageHeader[currentPageNum], pageContent[currentPageNum]));
	}

	private void decorateContentText() {
		try {
			String path = FileLocator.toFileURL(Platform.getBundle("com.torbetix.morpheus").getEntry(SCAN_QUEUE_ICON)).getPath(); //$NON-NLS-1$
			// The content string of page five must hold one %s for the icon path; the leading
			// character of the resolved path is dropped before it is inserted. The shared static
			// array is rewritten from the message itself, so a second dialog formats it afresh.
			pageContent[4] = String.format(Messages.QTutorialDialog_page05_content, path.substring(1));
		} catch (IOException e) {
			// On failure pageContent[4] keeps its previous value, the dialog still opens, and the
			// error is only logged.
			Activator.logException(e, Messages.QuickTutorialDialog_cannotCreateQuickTutorialDialog);
		}

	}

	private void refreshPanel() {
		updateContent();
		refreshButtonpanel();
		refreshDotNavigationPanel();
	}

	private void refreshButtonpanel() {
		// Example: on the sixth page the index is 5, so 5 < 5 is false and Next is disabled; on
		// page 0, 0 > 0 is false and Previous is disabled.
		nextButton.setEnabled(currentPageNum < 5);
		previousButton.setEnabled(currentPageNum > 0);
	}

	public void refreshDotNavigationPanel() {
		for (int i = 0; i < NUMBER_OF_PAGES; i++) {
			// Exactly one dot is marked selected; redraw is needed because setSelected only
			// changes the flag that the paint listener reads.
			dotCanvas[i].setSelected(i == currentPageNum);
			dotCanvas[i].redraw();
		}
	}

	private String getDefaultBackground() {
		// Example: a shell color of RGB(240,240,240) becomes the CSS value "rgb(240,240,240)" that
		// is inserted into the template.
		RGB rgb = shell.getBackground().getRGB();
		StringBuilder rgbString = new StringBuilder();
		// result will look like "rgb(100,100,200)"
		rgbString.append("rgb(").append(String.valueOf(rgb.red)).append(",").append(String.valueOf(rgb.green)) //$NON-NLS-1$ //$NON-NLS-2$
				.append(",").append(String.valueOf(rgb.blue)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
		return rgbString.toString();
	}

	/**
	 * A 22 by 22 pixel clickable marker that remembers its page index and paints a gray circle,
	 * filled when it stands for the current page.
	 */
	private class DotCanvas extends Canvas {
		private boolean isSelected;
		private int pageNumber;

		DotCanvas(Composite parent, int style, int pageNumber) {
			super(parent, style);
			GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
			gridData.heightHint = 22;
			gridData.widthHint = 22;
			this.setLayoutData(gridData);
			this.pageNumber = pageNumber;

			addPaintListener();
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public int getPageNumber() {
			return this.pageNumber;
		}

		public void addPaintListener() {
			this.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent paintEvent) {
					paintEvent.gc.setLineWidth(2);
					paintEvent.gc.setBackground(getParent().getDisplay().getSystemColor(SWT.COLOR_GRAY));
					paintEvent.gc.setForeground(getParent().getDisplay().getSystemColor(SWT.COLOR_GRAY));
					paintEvent.gc.setAntialias(SWT.ON);
					// The 18-pixel oval starts at offset 2, which leaves room inside the 22-pixel
					// cell for the 2-pixel line.
					if (isSelected)
						paintEvent.gc.fillOval(2, 2, 18, 18);
					else
						paintEvent.gc.drawOval(2, 2, 18, 18);
				}
			});
		}
	}

}
