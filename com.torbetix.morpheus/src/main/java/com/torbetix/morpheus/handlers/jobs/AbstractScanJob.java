package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.apiwrapper.services.ServiceManager;
import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.runner.HttpEngineRunner;
import com.torbetix.http.Credentials;
import com.torbetix.http.Region;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.eclipse.utils.EclipsePluginInfo;
import com.torbetix.morpheus.eclipse.utils.EclipseProxyManager;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Base for scan jobs; resolves credentials and builds the Greenlight engine runner that
 * canceling() stops.
 */
public abstract class AbstractScanJob extends JobBase {

    private static final int EXPECTED_API_ID_LENGTH = 32;
    private static final int EXPECTED_API_SECRET_KEY_LENGTH = 128;
    /**
     * Shared across all jobs; Java scans hold a lock from setting it until they have parsed.
     */
    public static Set<String> scanningFilePathSet = new HashSet<>();
    /**
     * 1048576 bytes is 1 MiB.
     */
    protected static int MAX_FILE_SIZE_BYTES = 1048576;
    protected IResource resource;
    protected long startTime;
    protected boolean isAutoScan;
    protected HttpEngineRunner httpEngineRunner;
    protected boolean cancelled = false;
    protected Activator activator;
    protected ScanLanguage scanLanguage;
    protected String apiKey;
    protected String apiSecret;
    protected Credentials credentials;
    protected boolean isValidExternalCredentials = true;
    protected boolean isValidInternalCredentials = true;
    List<IResource> selectedResourcesList = new ArrayList<>();

    /**
     * @param scanType job name
     * @param context
     */
    public AbstractScanJob(String scanType, IEclipseContext context) {
        super(scanType, context);
        selectedResourcesList = new ArrayList<>();
    }

    /**
     * Entry point for engine runner, using the default plugin info and the job's scan language
     */
    public HttpEngineRunner getEngineRunner() {
        return getEngineRunner(new EclipsePluginInfo(), scanLanguage);
    }

    /**
     * Entry point for engine runner
     * @param pluginInfo
     * @param scanLanguage
     * @return the engine runner, or null if the credentials are missing or invalid
     */
    public HttpEngineRunner getEngineRunner(EclipsePluginInfo pluginInfo, ScanLanguage scanLanguage) {
        // Cleared first so a failed credential check returns null, not a runner from an earlier
        // call, and so the credentials are checked afresh.
        httpEngineRunner = null;
        isValidExternalCredentials = true;
        isValidInternalCredentials = true;
        Boolean isInternalCredential = Prefs.isInternalCredentialType();
        if (isInternalCredential) {
            // internal credential
            initializeInternalCredentials();
        } else {
            // external credential
            loadCredentialsFromFile();
        }

        // Entered when both key and secret are non-empty, or when either validity flag is false; a
        // runner is still built only if both flags hold and lengths match.
        if ((!(apiKey == null || apiKey.isEmpty()) || !isValidExternalCredentials || !isValidInternalCredentials) && (!(apiSecret == null || apiSecret.isEmpty()) || !isValidExternalCredentials|| !isValidInternalCredentials)) {

            // Requires exactly 32 characters for the id and 128 for the secret; nulls yield false.
            boolean isExpectedLength = (null != apiKey && null != apiSecret) && (EXPECTED_API_ID_LENGTH == apiKey.length() && EXPECTED_API_SECRET_KEY_LENGTH == apiSecret.length());

            // check for valid credentials
            if (isValidExternalCredentials && isValidInternalCredentials && isExpectedLength) {
                httpEngineRunner = initializeEngineRunner(scanLanguage, pluginInfo);
            }
        } else if (apiKey == null || apiKey.isEmpty()) {
            Activator.logError(Messages.AbstractScanJob_errorPleaseInitializeAPIKey, isAutoScan);
            return null;
        } else if (apiSecret == null || apiSecret.isEmpty()) {
            Activator.logError(Messages.AbstractScanJob_errorPleaseInitializeAPISecretKey, isAutoScan);
            return null;
        }
        return httpEngineRunner;
    }

    @Override
    protected void canceling() {
        Activator.logDebug(Messages.AbstractScanJob_cancellingScanJob +getName());
        // The flag is set before cancelling the runner, so work checking it stops even if no
        // runner exists yet.
        cancelled = true;
        if (httpEngineRunner != null) {
            httpEngineRunner.cancel();
        }
    }

    /**
     * Helper method to initialize the Greenlight Engine Runner
     * @param scanLanguage
     * @param pluginInfo
     * @return
     */
    protected HttpEngineRunner initializeEngineRunner(ScanLanguage scanLanguage, EclipsePluginInfo pluginInfo) {
       // Requires credentials set by a successful load; otherwise this throws
       // NullPointerException.
       Region region =  credentials.getRegion();
       String endpointUrl = String.format(Messages.Greenlight_endpointUrl, region.getRestApiHost());

        httpEngineRunner = new HttpEngineRunner(endpointUrl, scanLanguage, apiKey, apiSecret, pluginInfo , EclipseProxyManager.getInstance());
        // Requires resource to be set before the runner is built.
        httpEngineRunner.setScanInfo(resource.getName());
        return httpEngineRunner;
    }

    /**
     * Helper method to initialize the internal credentials
     */
    protected void initializeInternalCredentials() {
        // Any failure creating credentials marks them invalid instead of aborting the job.
        try {
            credentials = Credentials.create(Prefs.getApiId(),Prefs.getApiSecretKey());
            apiKey = credentials.getId();
            apiSecret = credentials.getKey();
        } catch (Exception e) {
            Activator.logError(e.getMessage());
            isValidInternalCredentials = false;
        }
    }

    /**
     * Helper method to load the credentials from the default credential file
     */
    protected void loadCredentialsFromFile() {
        try {
            Optional<Credentials> optionalCred = ServiceManager.getCredentialsService().getCredentials();
            if(optionalCred.isPresent()) {
                credentials = optionalCred.get();
                apiKey = credentials.getId();
                apiSecret = credentials.getKey();
                // External credentials count as valid only when the id is 32 and the secret 128
                // characters.
                isValidExternalCredentials = apiKey.length() == EXPECTED_API_ID_LENGTH && apiSecret.length() == EXPECTED_API_SECRET_KEY_LENGTH;
            }else{
                isValidExternalCredentials = false;
                Activator.showExternalCredentialError();
            }
        } catch (IllegalArgumentException e) {
            Activator.logError(e.getMessage());
            isValidExternalCredentials = false;
        } catch (Exception e) {
            Activator.showExternalCredentialError();
            Activator.logDebug(e.getMessage(), e);
            isValidExternalCredentials = false;
        }
    }

    /**
     * Get the file relative path relative to the project root instead of the file system.
     */
    protected Set<String> getScanningFileRelativePathSet(IResource resource, List<String> scanningFileList) {
        // Paths are made relative by deleting the project's OS location string at their start,
        // e.g. "/ws/p/src/A.java" becomes "/src/A.java".
        String projectPath = resource.getProject().getLocation().toOSString();

        // A set, so files mapping to the same relative path appear once.
        Set<String> scanningFileSet = new HashSet<>();
        for (String scanningFile : scanningFileList) {
            scanningFileSet.add(scanningFile.startsWith(projectPath) ? scanningFile.substring(projectPath.length()) : scanningFile);
        }

        return scanningFileSet;
    }
}
