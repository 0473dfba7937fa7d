package com.torbetix.morpheus;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.http.Credentials;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.eclipse.utils.CredentialPreferenceHandler;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.listeners.FileOpenListener;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.persistance.PersistDataManager;
import com.torbetix.morpheus.preferences.Prefs;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class MorpheusStartup implements IStartup {
	
	@Override
	public void earlyStartup() {
		// Work is queued on the UI thread because earlyStartup runs off it and the steps below
		// open dialogs and touch workbench windows.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// get Morpheus activator instance
				Activator activator = Activator.getDefault();
				
				// get shell for dialogs
				Shell shell = Activator.getShell();
				
				ILogger logger = GreenlightLogger.getLog();
				// The debug flag is read from the property before the logger is configured, so the
				// flag message below is logged only when debug is on.
				Config.setDebugFromProperty();
				logger.setDebug(Config.isDebug());
				if (Config.isDebug()) {
					logger.debug(Messages.MorpheusStartup_debugFlagEnabled);
				}
				
				activator.storeQuickScanHandler();								
				
				// register resource change listener for auto-scans
				Activator.getWorkspace().addResourceChangeListener(AutoScanListener.getInstance());
				
				IPartService partService =
			            Activator.getActiveWorkbenchWindow().getService(IPartService.class);

                // use part listener to kick off autoscans
				partService.addPartListener(FileOpenListener.getInstance());

				// check if credentials are stored, and if so, we load them
				Credentials credentials = CredentialPreferenceHandler.loadCredentialsBasedOnPreference();
				
				// check id and key for empty values
				openPreferencesDialogIfIdKeyEmpty(shell, credentials);
				
				// check user metadata once at plugin startup; the steps after it need its result, so they
				// run on the UI thread once the job is done, and that thread stays free meanwhile.
				activator.userMetadataCheckJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						activator.userMetadataCheckJob.removeJobChangeListener(this);
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								//Enables/disables the Enable Auto Scan menu item based on build file detection
								EnableAutoScanHandler.initialize();
				
								// Load all persisted data into Memory
								PersistDataManager persistDataManager = new PersistDataManager(); 
								persistDataManager.loadAllPersistedData();
				
								// scan all files that are open at time of startup
								IEditorReference[] editorReferences = activator.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
								// Passing true queues editors already open at startup, which the part listener
								// registered above never reported.
								for (IEditorReference editorReference : editorReferences) {
									FileOpenListener.getInstance().addToAutoScanQueue(editorReference, true);
								}
							}
						});
					}
				});
				activator.userMetadataCheckJob.schedule();
			}
		});
	}

	protected void openPreferencesDialogIfIdKeyEmpty(Shell shell,
			Credentials credentials) {
		openPreferenceDialogHelper(credentials == null ? null : credentials.getId(),
				credentials == null ? null : credentials.getKey(), shell);
	}
	
	// opens the preference dialog if the key or id is empty,
	// otherwise marks the tutorial as auto-shown
	private void openPreferenceDialogHelper(String id, String key, Shell shell) {
		// Both id and key must be non-empty to skip the dialog; a missing one opens the preference
		// page instead of marking the tutorial shown.
		if (!StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(key)) {
			Prefs.setTutorialAutoShown(true);
	
		} else {		
			
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell,
					"com.torbetix.morpheus.preferences", null, null); //$NON-NLS-1$
			dialog.open();
		}
	}
}
