/*
 * Builds an Eclipse preference page where the user picks between an API ID and secret typed into
 * the page and credentials supplied by a credentials service, and saves that choice when OK is
 * pressed. createContents stacks an intro, a radio pair, the service panel and the
 * typed-credentials panel in one grid column, adds bottom links, then calls
 * showInternalOrExternal. That method shows one panel by swapping its GridData with a zero-size
 * one, and the radio listeners call it again on every change. performOk calls storePrefs, which
 * resolves credentials from the selected source, writes the choice and the field text to Prefs,
 * and sets doEnableScanning. performOk then consumes that flag to restart scanning and may open
 * the tutorial once.
 */
package com.torbetix.morpheus.preferences;

import com.torbetix.apiwrapper.services.ServiceManager;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.greenlight.common.utils.UserMetadata;
import com.torbetix.http.Credentials;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.Fonts;
import com.torbetix.morpheus.dialogs.QuickTutorialDialog;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.handlers.jobs.UserMetadataCheckJob;
import com.torbetix.morpheus.messages.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.wb.swt.ResourceManager;

/** Preference page for choosing and storing the API credentials. */
public class MorpheusPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.torbetix.morpheus.preferences";
	// Variables and fields

	public static final String CHOICE_INTERNAL_CREDS = "internal_cred";
	/**
	 * Attached with setData to the external and internal radio buttons, so each button carries a
	 * tag naming its choice.
	 */
	public static final String CHOICE_EXTERNAL_CREDS = "external_cred";
	// Required ID length
	private static final int EXPECTED_API_ID_LENGTH = 32;
	// Required secret key length
	private static final int EXPECTED_API_SECRET_KEY_LENGTH = 128;

	// the <a> anchor template
	private static final String ANCHOR_TEMPLATE = "<a href=\"%s\">%s</a>";

	/**
	 * Plugin instance captured at construction; performOk schedules its userMetadataCheckJob.
	 */
	private final Activator activator;
	/**
	 * Set true by edits to a visible ID or secret field, and by storePrefs unless both resolved
	 * values are empty; performOk acts on it and then clears it.
	 */
	private boolean doEnableScanning = false;
	/**
	 * Mirror of the internal radio's selection, refreshed by showInternalOrExternal; storePrefs
	 * reads it to pick the credential source.
	 */
	private boolean isInternalCredential = false;
	/**
	 * True only when Prefs holds both a non-empty API ID and a non-empty secret.
	 */
	boolean isInternalCredentialsPresent = false;
	/**
	 * Initial radio state: the stored choice when there is one, otherwise whether stored
	 * credentials are present.
	 */
	boolean internalCredential = false;

	// Layout
	private Composite rootComposite;
	/**
	 * Anchored to the top of the FormLayout root and holds every panel; the links composite is
	 * attached to the bottom of the same root.
	 */
	private Composite mainComposite;
	// this is the combo choice for Internal and External credentials
	private Composite credentialChooserComposite;
	// this is the composite that holds the link to the API credentials page
	private Composite credentialLicenseLinkComposite;
	/**
	 * Typed-credentials panel, shown while the internal radio is selected.
	 */
	private Composite licensedComposite;
	/**
	 * Service-credentials panel with the test button, shown while the external radio is selected.
	 */
	private Composite extCredComposite;
	private Composite introComposite;

	// Widgets and components
	private Button internalCredentialsRadio;
	
	private Button externalCredentialsRadio;

	/**
	 * Prefilled from Prefs.getApiId, and its text is written back by storePrefs whichever source
	 * is chosen.
	 */
	private Text licensedIdText;
	/**
	 * Masked secret field, prefilled and stored in the same way as the ID field.
	 */
	private Text licensedSecretKeyText;
	/**
	 * Starts with an anchor that has an empty href; createHelpCenterLink sets the real target on
	 * each panel switch.
	 */
	private Link helpCenterLink;

	private ILogger log;

	/**
	 * The panel's own layout data, kept so showInternalOrExternal can restore it after the panel
	 * was collapsed with hide.
	 */
	private GridData licensedCompositeGridData;
	/**
	 * Zero-width, zero-height GridData given to whichever panel is hidden, which collapses it in
	 * the grid without disposing its widgets.
	 */
	private GridData hide;
	private GridData extCredCompositeGridData;

	/**
	 * Boxed, so a null result falls through to the presence check in createCredentialChoice
	 * instead of choosing a side.
	 */
	private Boolean isInternalCredentialChoice;

	// Constructors

	public MorpheusPreferencePage() {
		// Asks for an 890 by 500 page.
		setSize(new Point(890, 500));
		activator = Activator.getDefault();
		hide = new GridData(0, 0);
		log = Activator.getLog();
		// Read once here, so the radios start from the choice stored when the page opened.
		isInternalCredentialChoice = Prefs.isInternalCredentialType();
		// start disabled - only enabled when credentials are entered/changed
		doEnableScanning = false;
	}

	// Methods

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Hides the Restore Defaults button as a side effect of every validity check, then defers to
	 * the superclass.
	 */
	@Override
	public boolean isValid() {
		// hide the default button that we apparently cannot remove
		getDefaultsButton().setVisible(false);
		return super.isValid();
	}

	@Override
	public Control createContents(Composite parent) {
		// A FormLayout root lets the main area hang from the top while the links composite is
		// pinned to the bottom.
		rootComposite = new Composite(parent, SWT.NONE);
		FormLayout formLayout = new FormLayout();
		rootComposite.setLayout(formLayout);

		mainComposite = new Composite(rootComposite, SWT.NONE);
		FormData formData = new FormData();
		formData.right = new FormAttachment(100);
		formData.left = new FormAttachment(0);
		formData.top = new FormAttachment(0);
		mainComposite.setLayoutData(formData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		mainComposite.setLayout(gridLayout);

		// MAIN COMPOSITE INSIDE THE PAGE ###############################################
		Composite prefsComposite = new Composite(mainComposite, SWT.NONE);

		// Grabs horizontal space but not vertical; the 520 width hint sets the preferred width of
		// the panel column.
		GridData gd_prefsComposite = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_prefsComposite.widthHint = 520;
		prefsComposite.setLayoutData(gd_prefsComposite);
		GridLayout gl_prefsComposite = new GridLayout();
		gl_prefsComposite.horizontalSpacing = 0;
		gl_prefsComposite.marginWidth = 0;
		gl_prefsComposite.marginHeight = 0;
		prefsComposite.setLayout(gl_prefsComposite);

		
		// Each call adds one row to the same single-column grid, so the call order is the order on
		// screen.
		createIntroPart(prefsComposite);
		createCredentialChoice(prefsComposite);
		
		// Both panels must exist before showInternalOrExternal runs, because it returns early
		// while either field is still null.
		externalCredentialPart(prefsComposite);
		createLicensedPart(prefsComposite);
		

		// Added to rootComposite rather than prefsComposite, so the FormLayout bottom attachment
		// applies to it.
		createLinksPart(rootComposite);

		

		// Sets the initial panel visibility from the radio state chosen in createCredentialChoice.
		showInternalOrExternal();

		
		return rootComposite;
	}

	/**
	 * Create intro part of the page
	 * @param rootComposite
	 */
	protected void createIntroPart(Composite rootComposite) {
		introComposite = new Composite(rootComposite, SWT.NONE);
		GridData introGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		introComposite.setLayoutData(introGridData);
		
		introComposite.setLayout(new GridLayout());
		
		Link supportLink = new Link(introComposite, SWT.NONE);
		supportLink.setText(Messages.Prefs_lblIntroText);
		supportLink.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// event.text holds the href of the clicked anchor; building a URL from it
					// rejects malformed targets, which are logged instead of launched.
					Program.launch(new URL(event.text).toString());
				} catch (MalformedURLException e) {
					Activator.logException(e, Messages.Prefs_UrlExceptionSupport);
				}
			}
		});
	}
	
	/***
	 * Create credentials choice radio buttons part
	 * @param rootComposite
	 */
	protected void createCredentialChoice(Composite rootComposite) {
		
		// Both values must be non-empty; for example, a stored ID with an empty secret counts as
		// not present.
		isInternalCredentialsPresent= !Prefs.getApiId().isEmpty() && !Prefs.getApiSecretKey().isEmpty();
		// Example: no stored choice (null) while both values are stored gives true, so the
		// internal radio starts selected.
		internalCredential = (isInternalCredentialChoice == null) ? isInternalCredentialsPresent : isInternalCredentialChoice;
//		SELECT CREDENTIALS CHOOSER ###################################################
		credentialChooserComposite = new Composite(rootComposite, SWT.NONE);
		credentialChooserComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout glCredentialChoiceComposite = new GridLayout(2, false);
		glCredentialChoiceComposite.horizontalSpacing = 25;
		credentialChooserComposite.setLayout(glCredentialChoiceComposite);
				
		// Created first, so it sits in the left column of the two-column grid.
		externalCredentialsRadio = new Button(credentialChooserComposite, SWT.RADIO);
		externalCredentialsRadio.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1,1));
		externalCredentialsRadio.setText(Messages.Prefs_lblExternalCreds);
		externalCredentialsRadio.setData(CHOICE_EXTERNAL_CREDS);
		// The two setSelection calls use opposite values, so exactly one radio starts selected.
		externalCredentialsRadio.setSelection(!internalCredential);
		
		internalCredentialsRadio = new Button(credentialChooserComposite, SWT.RADIO);
		internalCredentialsRadio.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		internalCredentialsRadio.setText(Messages.Prefs_lblInternalCreds);
		internalCredentialsRadio.setData(CHOICE_INTERNAL_CREDS);		
		internalCredentialsRadio.setSelection(internalCredential);
		
		internalCredentialsRadio.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// showInternalOrExternal reads the radio again, so the value set here is
				// immediately refreshed from the widget.
				isInternalCredential = true;
				showInternalOrExternal();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});		
		
		externalCredentialsRadio.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// SWT fires selection on the radio being deselected as well as the one being
				// selected, so the state is read from the internal radio rather than assumed.
				isInternalCredential = internalCredentialsRadio.getSelection();
				showInternalOrExternal();	
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});	
	}
	
	
	/**
	 * Create the link to the API credentials page
	 * @param rootComposite
	 */
	protected void createLicenseCredentialLink(Composite rootComposite) {
		// Builds a wrapping link row whose clicks open the anchor's href; malformed URLs are
		// logged with the API-credentials message.
		credentialLicenseLinkComposite = new Composite(rootComposite, SWT.NONE);
		credentialLicenseLinkComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		credentialLicenseLinkComposite.setLayout(new GridLayout());
		Link licensedCredentialsLink = new Link(credentialLicenseLinkComposite, SWT.WRAP);
		licensedCredentialsLink.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		licensedCredentialsLink.setText(Messages.Prefs_lblApiCredentials);
		licensedCredentialsLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					Program.launch(new URL(event.text).toString());
				} catch (MalformedURLException e) {					
					Activator.logException(e, Messages.Prefs_UrlExceptionApi);
				}
			}
		});	
		
	}
	
	/**
	 * Creates content of controls related to external credentials (API sessions)
	 * @param rootComposite
	 */
	protected void externalCredentialPart(Composite rootComposite) {
		// Container for external credentials
		extCredComposite = new Composite(rootComposite, SWT.NONE);
		// Grabs vertical space with a 60-pixel minimum height while shown; hide replaces this data
		// when the panel is collapsed.
		GridData gdExtCredComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gdExtCredComposite.minimumHeight = 60;
		extCredComposite.setLayoutData(gdExtCredComposite);
		extCredComposite.setLayout(new GridLayout());
		// The same instance that was just set, kept for showInternalOrExternal to put back.
		extCredCompositeGridData = ((GridData) extCredComposite.getLayoutData());

		Composite extCredFieldsComposite = new Composite(extCredComposite, SWT.NONE);
		extCredFieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout glExternalComposite = new GridLayout(2, false);
		glExternalComposite.marginTop = 0;
		glExternalComposite.marginHeight = 0;
		glExternalComposite.marginWidth = 0;
		extCredFieldsComposite.setLayout(glExternalComposite);

		Label helpCenterIconlabel = new Label(extCredFieldsComposite, SWT.NONE);
		helpCenterIconlabel.setText("{icon}");
		helpCenterIconlabel.setImage(ResourceManager.getPluginImage("com.torbetix.morpheus", "icons/icon-help-center.png"));

		Link supportLink = new Link(extCredFieldsComposite, SWT.NONE);
		supportLink.setText(Messages.Prefs_lblExternalCredHelpCenter);
		supportLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					Program.launch(new URL(event.text).toString());
				} catch (MalformedURLException e) {
					Activator.logException(e, Messages.Prefs_UrlExceptionSupport);
				}

			}
		});

		// Placed in extCredComposite below the fields row, so it collapses together with the
		// panel.
		Button testConnectionButton = new Button(extCredComposite, SWT.NO_FOCUS);
		testConnectionButton.setText(Messages.Prefs_lblTestCredentials);
		testConnectionButton.addListener (SWT.Selection, new Listener() {
			
			public void handleEvent (Event event) {
				Optional<Credentials> optionalCred;
				Credentials credentials;
				try {
					// The test reads credentials from the service, not from the page's text
					// fields.
					optionalCred = ServiceManager.getCredentialsService().getCredentials();
					if (optionalCred.isPresent()) {
						credentials = optionalCred.get();
						String apiKey = credentials.getId();
						String apiSecret = credentials.getKey();
						// The ID must be exactly 32 characters and the secret exactly 128; for
						// example, a 127-character secret shows the error popup without calling
						// check.
						if (!apiKey.isEmpty() && !apiSecret.isEmpty() 
								&& apiKey.length() == EXPECTED_API_ID_LENGTH 
								&& apiSecret.length() == EXPECTED_API_SECRET_KEY_LENGTH) {
							UserMetadata userMetadata = new UserMetadata();
							UserMetadataCheckJob userMetaDataCheckJob = new UserMetadataCheckJob(userMetadata);
							// check credentials against remote APIs
							userMetaDataCheckJob.check(apiKey, apiSecret, credentials.getRegion());
							// if response is empty, raise the error popup
							if (StringUtil.isNullOrEmpty(userMetaDataCheckJob.getJsonString())) {
								Activator.showExternalCredentialError();
							} else {
								Activator.showExternalCredentialSuccess();
							}
						} else {
							Activator.showExternalCredentialError();
						}
					} else {
						Activator.showExternalCredentialError();
					}
				} catch(IllegalArgumentException e) {
					Activator.logError(e.getMessage());
				} catch (Exception e) {
					Activator.showExternalCredentialError();
				}
			}
		});
		
		Label testCredInfoLabel = new Label(extCredComposite, SWT.NONE);
		testCredInfoLabel.setText(Messages.Prefs_lblTestCredentialsInfo);
		
	}

	/**
	 * Builds the ID field and the masked secret field, prefills both from Prefs, and appends the
	 * support row inside the same panel.
	 */
	protected void createLicensedPart(Composite rootComposite) {
// LICENSED CREDENTIALS ENTRY #######################################################
		licensedComposite = new Composite(rootComposite, SWT.NONE);
		GridData gdLicensedComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gdLicensedComposite.minimumHeight = 60;
		licensedComposite.setLayoutData(gdLicensedComposite);
		licensedComposite.setLayout(new GridLayout());
		// Kept so this panel's own layout data can be restored after hide has collapsed it.
		licensedCompositeGridData = ((GridData) licensedComposite.getLayoutData());
		
		
		
		Composite licensedFieldsComposite = new Composite(licensedComposite, SWT.NONE);
		// Layout composite
		licensedFieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout glLicensedFieldsComposite = new GridLayout(2, false);
		glLicensedFieldsComposite.marginTop = 5;
		glLicensedFieldsComposite.marginHeight = 0;
		glLicensedFieldsComposite.marginWidth = 0;
		licensedFieldsComposite.setLayout(glLicensedFieldsComposite);
		// Label ID
		Label licensedIdLabel = new Label(licensedFieldsComposite, SWT.NONE);
		licensedIdLabel.setText(Messages.Prefs_lblApiID);
		// Text ID
		licensedIdText = new Text(licensedFieldsComposite, SWT.BORDER);
		licensedIdText.setFont(Fonts.MONO_9);
		GridData gd_textID = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textID.widthHint = 280;
		licensedIdText.setLayoutData(gd_textID);
		// Flags scanning for re-enabling on OK only while the field is visible; SWT's isVisible
		// also requires every ancestor to be visible.
		licensedIdText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// check that the text box is actually enabled/visible
				if (licensedIdText.isVisible())
					doEnableScanning = true;
			}
		});
		// Label Secret Key
		Label licensedSecretKeyLabel = new Label(licensedFieldsComposite, SWT.NONE);
		GridData gdLabelSecretKey = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Same 115-pixel width as the support label, so the label column stays aligned across both
		// rows.
		gdLabelSecretKey.widthHint = 115;
		licensedSecretKeyLabel.setLayoutData(gdLabelSecretKey);
		licensedSecretKeyLabel.setText(Messages.Prefs_lblApiSecretKey);
		// Text Secret Key
		licensedSecretKeyText = new Text(licensedFieldsComposite, SWT.BORDER | SWT.PASSWORD);
		licensedSecretKeyText.setFont(Fonts.MONO_9);
		GridData gdTextSecretKey = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdTextSecretKey.widthHint = 280;
		licensedSecretKeyText.setLayoutData(gdTextSecretKey);
		// The PASSWORD style already masks input; the echo char fixes the mask character to an
		// asterisk.
		licensedSecretKeyText.setEchoChar('*');
		licensedSecretKeyText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// check that the text box is actually enabled/visible
				if (licensedSecretKeyText.isVisible())
					doEnableScanning = true;
			}
		});

		// fill and set controls of licensed composite
		licensedIdText.setText(Prefs.getApiId());
		// The fields are filled after their modify listeners are attached, so this setText also
		// passes through the visibility check.
		licensedSecretKeyText.setText(Prefs.getApiSecretKey());
		// The support row is added inside licensedComposite, so it hides and shows with the
		// typed-credentials panel.
		createSupportPart(licensedComposite);
	}

	/**
	 * Create part that contains support details.
	 * @param rootComposite
	 */
	protected void createSupportPart(Composite rootComposite) {

		Composite supportComposite = new Composite(rootComposite, SWT.NONE);
		supportComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout supportCompositeLayout = new GridLayout(2, false);
		// A negative left margin shifts the row so its label lines up with the field labels above
		// it.
		supportCompositeLayout.marginLeft = -5;
		supportComposite.setLayout(supportCompositeLayout);

		// Label Support
		Label supportLabel = new Label(supportComposite, SWT.NONE);
		GridData gdLblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdLblNewLabel.widthHint = 115;
		supportLabel.setLayoutData(gdLblNewLabel);
		supportLabel.setText(Messages.Prefs_lblTorbetixSupport);

		Link supportLink = new Link(supportComposite, SWT.NONE);
		supportLink.setText(Messages.Prefs_lblSupportInfo);
		supportLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					Program.launch(new URL(event.text).toString());
				} catch (MalformedURLException e) {
					Activator.logException(e, Messages.Prefs_UrlExceptionSupport);
				}
			}
		});
	}

	
	/**
	 * Place fixed links at the left bottom corner of the shell. Include icons.<br>
	 * The content of {@link #helpCenterLink} is set later by {@link #createHelpCenterLink()}
	 * @param rootComposite
	 */
	protected void createLinksPart(Composite rootComposite) {
		// Attached to the bottom and left edges of the root only, so it keeps its preferred size
		// in the bottom-left corner.
		Composite linksComposite = new Composite(rootComposite, SWT.NONE);
		FormData fd_linksComposite = new FormData();
		fd_linksComposite.bottom = new FormAttachment(100);
		fd_linksComposite.left = new FormAttachment(0);
		linksComposite.setLayoutData(fd_linksComposite);

		linksComposite.setLayout(new GridLayout(2, false));

		Label questionLabel = new Label(linksComposite, SWT.NONE);
		questionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		questionLabel.setText(Messages.Prefs_HaveAQuestion);
		Label helpCenterIconlabel = new Label(linksComposite, SWT.NONE);

		helpCenterIconlabel.setText("{icon}");
		helpCenterIconlabel.setImage(ResourceManager.getPluginImage("com.torbetix.morpheus", "icons/icon-help-center.png"));
		helpCenterLink = new Link(linksComposite, SWT.NONE);
		// No selection listener is added here; createHelpCenterLink installs one on each panel
		// switch.
		helpCenterLink.setText(String.format(ANCHOR_TEMPLATE, "",
				Messages.Prefs_TorbetixHelpCenter));				

		// Show Community Link
		Label communityIconLabel = new Label(linksComposite, SWT.NONE);
		communityIconLabel.setText("{icon}");
		communityIconLabel.setImage(ResourceManager.getPluginImage("com.torbetix.morpheus", "icons/icon-community.png"));
		Link communityLink = new Link(linksComposite, SWT.NONE);
		communityLink.setText(String.format(ANCHOR_TEMPLATE, Messages.Prefs_TorbetixCommunityUrl,
				Messages.Prefs_TorbetixCommunity));
		communityLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Launches the constant community URL directly rather than the clicked event.text.
				Program.launch(Messages.Prefs_TorbetixCommunityUrl);
			}
		});

	}

	/**
	 * Rebuilds the help link's anchor and click handler; it runs on every panel switch, so the
	 * handler is replaced rather than added.
	 */
	private void createHelpCenterLink() {
		final String helpCenterUrl;
	
		helpCenterUrl = Messages.Prefs_TorbetixHelpCenterLicensedUrl;
		
		helpCenterLink.setText(String.format(ANCHOR_TEMPLATE, helpCenterUrl,
				Messages.Prefs_TorbetixHelpCenter));
		// remove previous listeners
		for (Listener listener : helpCenterLink.getListeners(SWT.Selection)) {
			helpCenterLink.removeListener(SWT.Selection, listener);
		}
		// add new listener - use the helpCenterUrl from above
		helpCenterLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				Program.launch(helpCenterUrl);
			}
		});
		
	}

	@Override
	protected Point doComputeSize() {
		return super.doComputeSize();
	}

	@Override
	public boolean performOk() {
		// The superclass result is ignored; the page's result comes from storePrefs.
		super.performOk();
		boolean validated = storePrefs();

		// Turns scanning on, schedules user metadata retrieval and restarts auto-scan
		// initialization, then clears the flag; storePrefs sets it again on the next OK.
		if (doEnableScanning) {
			QuickScanHandler.enableScanning(true);
			activator.userMetadataCheckJob.schedule(); // trigger user metadata retrieval
			EnableAutoScanHandler.cancelInitialization();
			EnableAutoScanHandler.initialize();
			doEnableScanning = false;
		}

		// Open tutorial dialog after first valid configuration.
		if (validated && !Prefs.getApiId().isEmpty() && !Prefs.getApiSecretKey().isEmpty()) {
			openTutorialDialogOnFreshInstalls();
		}

		return validated;
	}

	@Override
	public void performApply() {
		super.performApply();
	}

	/**
	 * Shows exactly one credentials panel, matching the internal radio, then refreshes the help
	 * link and the layout.
	 */
	protected void showInternalOrExternal() {
		// needed to pass this check as sometimes the logic calls this method before everything is ready
		if (licensedComposite == null||extCredComposite == null) return;
		
		// Read from the widget, so any value a caller stored in isInternalCredential beforehand is
		// overwritten here.
		isInternalCredential = internalCredentialsRadio.getSelection();
		if (isInternalCredential) {
			// Example: internal selected gives the service panel 0x0 hide data and restores the
			// typed panel's own GridData; external does the reverse.
			extCredComposite.setLayoutData(hide);
			licensedComposite.setLayoutData(licensedCompositeGridData);
		} else {
			extCredComposite.setLayoutData(extCredCompositeGridData);
			licensedComposite.setLayoutData(hide);

		}

		createHelpCenterLink();
		
		// Passing true for both arguments flushes cached sizes through all descendants, so the
		// swapped GridData takes effect at once.
		rootComposite.layout(true, true);
		
	}

	/**
	 * Resolves credentials from the selected source, stores the radio choice and both field texts,
	 * and sets doEnableScanning from whether the resolved values are empty. It returns true on
	 * every path.
	 */
	protected boolean storePrefs() {
		final QSResultsViewPart qsResultView = Activator.getQSResultView();
		
		log.debug(Messages.MorpheusPreferencePage_checkingEnteredLicenseCredentials);

		String apiIdString = licensedIdText.getText();
		String apiSecretString = licensedSecretKeyText.getText();
		boolean isCredsEmpty = false;
		Credentials credentials = null;
		// Internal source: credentials are built from the field text; if creation throws, the
		// error is logged and credentials stay null.
		if (isInternalCredential) {
			try {
				credentials = Credentials.create(apiIdString, apiSecretString);
			} catch(Exception e) {
				Activator.logError(e.getMessage());
			}
		} else {
			Optional<Credentials> optionalCred;
			try {
				// External source: an absent result or any exception other than
				// IllegalArgumentException shows the error popup and leaves credentials null.
				optionalCred = ServiceManager.getCredentialsService().getCredentials();
				if (optionalCred.isPresent()) {
					credentials = optionalCred.get();
				} else {
					Activator.showExternalCredentialError();
				}
			} catch(IllegalArgumentException e) {
				Activator.logError(e.getMessage());
			} catch (Exception e) {
				Activator.showExternalCredentialError();					
			}			
		}
		if (credentials != null) {
			// Empty only when both values are null or empty; for example, an ID of "abc" with an
			// empty key is not empty, and null credentials leave this false.
			isCredsEmpty = StringUtil.isNullOrEmpty(credentials.getId()) && StringUtil.isNullOrEmpty(credentials.getKey());
		}
		// save the user's choice 
		Prefs.setInternalCredentialType(internalCredentialsRadio.getSelection());

		log.debug(Messages.MorpheusPreferencePage_disablingFreeTrialMode);

		// /// LICENSED CREDENTIALS ////////////////////////////////////////////////////////////////////
					
		log.debug(Messages.MorpheusPreferencePage_storingApiId);
		// The field text is stored even when the external source is selected.
		Prefs.setApiId(licensedIdText.getText());

		log.debug(Messages.MorpheusPreferencePage_storingApiSecret);
		Prefs.setApiSecretKey(licensedSecretKeyText.getText());

		log.debug(Messages.MorpheusPreferencePage_settingLicensedEndpoint);
		
		// Example: a failed service lookup leaves credentials null, isCredsEmpty stays false, and
		// scanning is flagged on.
		if (!isCredsEmpty) {
			log.debug(Messages.MorpheusPreferencePage_enablingScanning);
			doEnableScanning = true;
		} else {
			log.debug(Messages.MorpheusPreferencePage_emptyCredentialsDisablingScanning);
			doEnableScanning = false;
		}
		
		log.debug(Messages.MorpheusPreferencePage_cleanFreeTrialActivationCode);

		log.debug(Messages.MorpheusPreferencePage_stoppingFreeTrialJobs);

		// The result view reference only gates a debug message here.
		if (qsResultView != null) {
			log.debug(Messages.MorpheusPreferencePage_hidingFreeTrialInfoFromResultView);
		}

		log.debug(Messages.MorpheusPreferencePage_completedStoringLicensedCredentials);
		return true;
	}

	/**
	 * Auto-opens tutorial dialog for fresh installs. This dialog should be opened once after valid credentials
	 * are set.
	 */
	private void openTutorialDialogOnFreshInstalls() {
		// Runs later on the UI thread, after the current OK handling has returned.
		Display.getDefault().asyncExec(new Runnable() {

			@Override

			public void run() {
				// The flag is set only after a dialog is opened, so when there is no active shell
				// it stays unset and a later OK tries again.
				if (!Prefs.isTutorialAutoShown()) {
					final Shell activeShell = Display.getDefault().getActiveShell();
					if (activeShell != null) {
						QuickTutorialDialog tutorialDialog = new QuickTutorialDialog(Display.getDefault().getActiveShell());
						tutorialDialog.open();
						Prefs.setTutorialAutoShown(true);
					} else {
						log.debug(Messages.QuickTutorialDialog_cannotCreateQuickTutorialDialog);
					}
				}
			}
		});

	}
}
