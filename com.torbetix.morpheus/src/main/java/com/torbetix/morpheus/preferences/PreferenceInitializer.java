package com.torbetix.morpheus.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * Defaults live in the scoped store's default layer, while values live in secure storage, so
     * every getter in the secure store falls back to these when no secure entry exists.
     */
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Prefs.getPreferenceStore();
        store.setDefault(Prefs.P_SECURE_API_ID, "");
        store.setDefault(Prefs.P_SECURE_API_SECRET_KEY, "");
        store.setDefault(Prefs.P_JAVASCRIPT_SCAN_SELECTED, true);
        store.setDefault(Prefs.P_JAVA_SCAN_SELECTED, true);
        store.setDefault(Prefs.P_AUTO_SCAN_SELECTED, true);
        store.setDefault(Prefs.P_TUTORIAL_AUTO_SHOWN, false);
        
        // Check to see if the secure plugin preferences were previously stored in
        // the root node of the secure storage, and if so, move the values to the
        // store's own node and clear them in the root node.

        // Construct an SecureIPreferenceStore with a blank qualifier (this will cause it
        // to reference the root node of the secure storage)
        IPreferenceStore oldstore = new SecureIPreferenceStore(ConfigurationScope.INSTANCE, ""); //$NON-NLS-1$
        
        // Set up an array of the new secure profile preferences to be updated by this method
        String[] keys = new String[] { Prefs.P_SECURE_API_ID, Prefs.P_SECURE_API_SECRET_KEY };
        
        // Iterate over the profile preferences to be updated
        for (String key : keys) {
            // IF the secure preference store does not already have a value for this key, and
            // the old store contains a value for this key, move this value from the
            // old store and clear it there
            if (!store.contains(key) && oldstore.contains(key)) {
                // Retrieve the value for this key from the old store and put it in the secure store
                store.setValue(key, oldstore.getString(key));
                // Clear the value for this key from the old store
                oldstore.setToDefault(key);
            }
        }
    }

}
