/*
 * Resolves API credentials from either the preference store or the credential service, choosing
 * the source from a stored credential-type flag. The result is kept in one static field shared by
 * all callers, so a failed load leaves whatever credentials an earlier call stored in place.
 */
package com.torbetix.morpheus.eclipse.utils;

import com.torbetix.apiwrapper.services.ServiceManager;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.http.Credentials;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.preferences.Prefs;

import java.util.Optional;

public class CredentialPreferenceHandler {

    private CredentialPreferenceHandler() {}

    private static Credentials credentials = null;

    public static Credentials loadCredentialsBasedOnPreference() {
        // A null flag means no source has been chosen yet, true selects the preference store, and
        // false selects the credential service.
        Boolean isInternalCredential = Prefs.isInternalCredentialType();

        if(isInternalCredential == null){

            //last configured credential type is unknown.
            //attempt to load credentials from the preference store first
            loadCredentialFromPrefStore();

            // if the preference store has no API id or secret key,
            // then attempt to load from the torbetix credential file
            if(StringUtil.isNullOrEmpty(Prefs.getApiId()) || StringUtil.isNullOrEmpty(Prefs.getApiSecretKey())) {
                // Recording false here makes later calls skip the preference store and go straight
                // to the credential service.
                Prefs.setInternalCredentialType(false);
                loadCredentialsFromFile();
            }
        }
        else if(isInternalCredential){
            loadCredentialFromPrefStore();
        }
        else{
            loadCredentialsFromFile();
        }
        // Returns null only if no call has yet managed to store credentials, because the field is
        // never reset.
        return credentials;
    }

    private static void loadCredentialsFromFile() {
        try{
            Optional<Credentials> optionalCred = ServiceManager.getCredentialsService().getCredentials();
            // An empty Optional leaves the previously stored credentials untouched rather than
            // clearing them.
            if (optionalCred.isPresent()){
                credentials = optionalCred.get();
            }
        }
        catch(Exception e) {
            Activator.logDebug(e.getMessage(), e);
        }
    }

    private static void loadCredentialFromPrefStore() {
        try{
            credentials = Credentials.create(Prefs.getApiId(), Prefs.getApiSecretKey());
        }
        catch(Exception e) {
           Activator.logDebug(e.getMessage(), e);
        }
    }
}
