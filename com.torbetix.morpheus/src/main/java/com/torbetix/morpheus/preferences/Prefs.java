package com.torbetix.morpheus.preferences;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;

public class Prefs {

	// Qualifier of the secure preference store node
	private static final String SCOPE = "com.torbetix.morpheus.preferences.secure"; //$NON-NLS-1$

	private static IPreferenceStore store = new SecureIPreferenceStore(ConfigurationScope.INSTANCE, SCOPE);

	// API Credentials
	public static final String P_SECURE_API_ID = "api_key";
	public static final String P_SECURE_API_SECRET_KEY = "api_secret";
	
	// Language Select
	public static final String P_JAVA_SCAN_SELECTED = "java_scan_selected";
	public static final String P_JAVASCRIPT_SCAN_SELECTED = "javaScipt_scan_selected";
	public static final String P_AUTO_SCAN_SELECTED = "auto_scan_selected";
	public static final String P_TUTORIAL_AUTO_SHOWN = "tutorial_auto_shown";
	
	// Settings
	public static final String P_AUTO_SCAN_SAVE_SELECTED = "auto_scan_save";
	public static final String P_AUTO_SCAN_OPEN_SELECTED = "auto_scan_open";
	
	// Indicate whether or not the user has internal credentials
	public static final String P_INTERNAL_CREDS = "is_internal_cred";

    /**
     * Every caller shares this one store, backed by the secure node named by SCOPE, so writes from
     * any page go to the same node.
     */
    public static IPreferenceStore getPreferenceStore() {
        return store;
    }

    // Getters/setters for API ID
    /**
     * @return secure store API ID
     */
    public static String getApiId() {
        return store.getString(P_SECURE_API_ID);
    }

    /**
     * @param newValue new API ID
     */
    public static void setApiId(final String newValue) {
        store.setValue(P_SECURE_API_ID, newValue);
    }

    // Getters/setters for API secret key
    /**
     * @return secure store API key
     */
    public static String getApiSecretKey() {
        return store.getString(P_SECURE_API_SECRET_KEY);
    }

    /**
     * @param newValue new API secret key
     */
    public static void setApiSecretKey(final String newValue) {
        store.setValue(P_SECURE_API_SECRET_KEY, newValue);
    }
    
    /**
     * Getter/setter for Java scan
     */
    
    public static boolean isJavaScanSelected() {
        return store.getBoolean(P_JAVA_SCAN_SELECTED);
    }
    public static void setJavaScanSelected(boolean isSelect) {
    	store.setValue(P_JAVA_SCAN_SELECTED, isSelect);
    }
    
    /**
     * Getter/setter for JAVASCRIPT scan
     */
    
    public static boolean isJavaScriptScanSelected() {
    	return store.getBoolean(P_JAVASCRIPT_SCAN_SELECTED);
    }
    public static void setJavaScriptScanSelected(boolean isSelect) {
        store.setValue(P_JAVASCRIPT_SCAN_SELECTED, isSelect);
    }

    

    /**
     * Will remove all non-hexadecimal (hex) characters from a string.
     *
     * @param text maybe containing bad characters.
     * @return only hex characters
     */
    public static String removeNonHexCharacters(final String text) {
        // Null input throws NullPointerException; an empty string returns an empty string.
        return text.replaceAll("[^0-9a-fA-F]", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Will remove all characters from a string except digits and
     * lowercase hexadecimal (hex) letters.
     *
     * @param text maybe containing bad characters.
     * @return only digits and lowercase hex characters
     */
    public static String removeUppercaseCharacters(final String text) {
        // Uppercase A-F survives the first pass and is then dropped, so "aB1" becomes "a1" and not
        // "ab1".
        return removeNonHexCharacters(text).replaceAll("[^0-9a-f]", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Getter/setter for preference auto scan
     */
    
    public static void setAutoScanSelected(boolean isSelected){
    	store.setValue(P_AUTO_SCAN_SELECTED, isSelected);
    }
    
    public static boolean isAutoScanSelected(){
    	return store.getBoolean(P_AUTO_SCAN_SELECTED);
    }
    
    /**
     * Getter/setter for tutorial shown
     */
    
    public static void setTutorialAutoShown(boolean isShown){
    	store.setValue(P_TUTORIAL_AUTO_SHOWN, isShown);
    }
    
    public static boolean isTutorialAutoShown(){
    	return store.getBoolean(P_TUTORIAL_AUTO_SHOWN);
    }
    
    /**
     * Getter/Setter for auto-scan settings
     */ 
    
    public static boolean isAutoScanSaveSelected() {
    	return store.getBoolean(P_AUTO_SCAN_SAVE_SELECTED);
    }
    
    public static void setAutoScanSaveSelected(boolean newValue) {
    	store.setValue(P_AUTO_SCAN_SAVE_SELECTED, newValue);
    }
    
    public static boolean isAutoScanOpenSelected() {
    	return store.getBoolean(P_AUTO_SCAN_OPEN_SELECTED);
    }
    
    public static void setAutoScanOpenSelected(boolean newValue) {
    	store.setValue(P_AUTO_SCAN_OPEN_SELECTED, newValue);
    }
    
    /**
     * Returns a boxed Boolean so that null can mean "never set"; with the secure store, isDefault
     * is true exactly when no secure entry exists for the key.
     */
    public static Boolean isInternalCredentialType() {
    	if (store.isDefault(P_INTERNAL_CREDS)) {
    		return null;
    	} else {
    		return store.getBoolean(P_INTERNAL_CREDS);
    	}
    }
    
    /**
     * Passing null throws NullPointerException during unboxing; the "never set" state can only be
     * reached again by clearing the key.
     */
    public static void setInternalCredentialType(Boolean internalCredential) {
    	store.setValue(P_INTERNAL_CREDS, internalCredential.booleanValue());
    }
    
}
