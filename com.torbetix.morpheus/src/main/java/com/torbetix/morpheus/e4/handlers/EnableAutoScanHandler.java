/*
 * Decides whether auto-scan may run by combining a feature switch from user metadata with the
 * user's stored menu choice, and keeps a checkable menu item in step with both. initialize()
 * writes the preference default, snapshots the stored choice, waits for the metadata job, and then
 * either reads the queue delay and starts the listener or leaves the switch off; both branches
 * clear the initializing flag. canExecute() keeps the item unchecked and disabled until that
 * finishes, and then restores the snapshot once. execute() saves user toggles. All state is
 * static, so other classes read it through the getters and turn the feature off through
 * disableAutoScan().
 */
package com.torbetix.morpheus.e4.handlers;

import com.torbetix.greenlight.common.errorhandler.ErrorHandler;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;

import org.eclipse.e4.core.contexts.Active;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;

public class EnableAutoScanHandler {

	/**
	 * Used when metadata reports a delay of -1.
	 */
	public static final long DEFAULT_SCAN_FREQUENCY_SECONDS = 30;

	private static long autoScanDelaySeconds = DEFAULT_SCAN_FREQUENCY_SECONDS;
	/**
	 * Both this and isAutoScanSelected must be true for getAutoScanIsEnabled() to return true.
	 */
	private static boolean isAutoScanFeatureSwitchEnabled = false;
	private static boolean isAutoScanSelected = false;
	/**
	 * Starts true so canExecute() refuses until initialize() has finished or
	 * cancelInitialization() has run.
	 */
	private static boolean initializing = true;
	private static boolean menuItemInitialSelectedState;
	/**
	 * True while a snapshot waits to be applied to the menu item.
	 */
	private static boolean menuItemStateStored;
	/**
	 * The last item seen by canExecute(), so disableAutoScan() can reach it without injection.
	 */
	private static MDirectMenuItem item;
	
	@CanExecute
	public static boolean canExecute(@Active MDirectMenuItem menuItem) {
		if (menuItem == null && item == null) {
			return false;
		}
		// Missing API credentials leave the item disabled.
		if (Prefs.getApiId().isEmpty() || Prefs.getApiSecretKey().isEmpty()) {
			return false;
		}

		// Remembered for disableAutoScan().
		item = menuItem;
		if (initializing) {
			//disable auto-scan until initialization complete
			item.setSelected(false);
			return false; 
		}
		
		if (isAutoScanFeatureSwitchEnabled) {
			// The snapshot is applied only once, and the flag is then cleared.
			if (menuItemStateStored) {
				item.setSelected(menuItemInitialSelectedState);
				menuItemStateStored = false;
			}
			return true;
		}
		item.setSelected(false);
		return false;
		
	}

	private static void storeMenuItemState() {
		// Skips the read while a snapshot is still pending, so a second initialize() doesn't
		// overwrite it.
		if (!menuItemStateStored) {
			menuItemInitialSelectedState = Prefs.isAutoScanSelected();
			isAutoScanSelected = menuItemInitialSelectedState;
			menuItemStateStored = true;
		}
	}

	@Execute
	public void execute(@Active MDirectMenuItem menuItem) {

		if (!menuItem.isSelected()) {
			// Unchecking also drops work already queued.
			AutoScanListener.getInstance().cancelTaskAndClearQueue();
			isAutoScanSelected = false;
		} else {
			isAutoScanSelected = true;
		}

		// Saved so that later calls to initialize() read this choice.
		Prefs.setAutoScanSelected(menuItem.isSelected());
	}
	
	public static void cancelInitialization() {
		initializing = false;
	}
	
	public static synchronized void initialize() {

		// The default has to exist before storeMenuItemState() reads it.
		setDefaultAutoScanState();
		storeMenuItemState();
		Activator activator = Activator.getDefault();
		
		// Set again because cancelInitialization() may have cleared it.
		initializing = true;
		Activator.logInfo(Messages.EnableAutoScanHandler_checkingAutoScanEnabled);
		
		try {
			// Blocks until the metadata job ends, so userMetadata and the JSON are filled in.
			activator.userMetadataCheckJob.join();
		}
		catch (InterruptedException e) {}
		if (!initializing) {
			return; // initialization was cancelled while waiting for the user metadata check
		}
		
		if (activator.userMetadata.isAutoScanFeatureSwitchEnabled() && !StringUtil.isNullOrEmpty(activator.userMetadataCheckJob.getJsonString())) {	
			Activator.logInfo(Messages.EnableAutoScanHandler_autoScanEnabled);
			isAutoScanFeatureSwitchEnabled = true;
			long delayValue = activator.userMetadata.getAutoScanQueueDelay();
			// For example, -1 gives 30 and 45 stays 45.
			autoScanDelaySeconds = (delayValue == -1) ? DEFAULT_SCAN_FREQUENCY_SECONDS : delayValue;
			Activator.logInfo("Setting auto-scan queue delay to " + autoScanDelaySeconds + " seconds.");
			isAutoScanSelected = Prefs.isAutoScanSelected();
			AutoScanListener.getInstance().startScanning();
			initializing = false;
		}
		else {
			Activator.logInfo(Messages.EnableAutoScanHandler_autoScanDisabled);
			isAutoScanFeatureSwitchEnabled = false;
			initializing = false;
		}
	}

	public static boolean getAutoScanIsEnabled() {
		if (isAutoScanSelected && isAutoScanFeatureSwitchEnabled) {
			return true;
		}
		else {
			return false;
		}
	}

	public static long getAutoScanQueueDelay() {
		return autoScanDelaySeconds;
	}

	public static void disableAutoScan() {
		Activator.logInfo(Messages.EnableAutoScanHandler_disablingAutoScan);
		// Stays off until initialize() runs again.
		isAutoScanFeatureSwitchEnabled = false;
		if (item != null) {
			item.setSelected(false);
			item.setEnabled(false);
		}
	}
	
	public static void tempForceDisableAutoScan() {
		ErrorHandler.logToStatusLine(Messages.EnableAutoScanHandler_authenticationOrPermissionError, Messages.EnableAutoScanHandler_disablingAutoScan, true, true);
		disableAutoScan();
	}

	public static void setDefaultAutoScanState() {
		// Tests for the key rather than its value, so a stored false is kept and only the first
		// run defaults to on.
		if (!Prefs.getPreferenceStore().contains("auto_scan_selected")) {
			// preference not stored yet, need to set auto-scan default
			Prefs.setAutoScanSelected(true);
		}
	}
	
}
