/*
 * Fetches the user's metadata from the REST API with stored credentials and passes the JSON to the
 * activator's userMetadata parser. run loads credentials and calls check, which makes the first
 * attempt on the job thread through fetchWithRetry. Each failed attempt starts a new thread for
 * the next one, which waits retryCount squared seconds, for at most five attempts. metadataJson is
 * shared by all attempts and reset at the start of each, so its value depends on which attempt ran
 * last.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.greenlight.common.runner.HttpEngineRunner;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.greenlight.common.utils.UserMetadata;
import com.torbetix.http.Credentials;
import com.torbetix.http.Region;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.eclipse.utils.CredentialPreferenceHandler;
import com.torbetix.morpheus.eclipse.utils.EclipsePluginInfo;
import com.torbetix.morpheus.eclipse.utils.EclipseProxyManager;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UserMetadataCheckJob extends Job {
    /**
     * Attempts are numbered 0 to 4, with waits of 0, 1, 4, 9 and 16 seconds before each request.
     */
    private static final int DEFAULT_RETRY_COUNT = 5;
    private String metadataJson = ""; //$NON-NLS-1$
    /**
     * Holds the most recent retry thread; each failed attempt replaces it.
     */
    private Thread fetchThread;
    
    public UserMetadataCheckJob(UserMetadata userMetadata) {
        super(Messages.UserMetadataCheckJob_title);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
    	// With no stored credentials nothing is fetched or logged here, and the job still returns
    	// OK_STATUS.
    	Credentials credentials=CredentialPreferenceHandler.loadCredentialsBasedOnPreference();
    	if(credentials!=null)
    		check(credentials.getId(),credentials.getKey(),credentials.getRegion());
        return Status.OK_STATUS;
    }

    public void check(String apiId, String apiKey,Region region) {
        // Both the id and the key must be non-empty; otherwise no request is made.
        if (!StringUtil.isNullOrEmpty(apiId) && !StringUtil.isNullOrEmpty(apiKey)) {
            fetchWithRetry(0,apiId,apiKey,region);
            // Parses whatever metadataJson holds when fetchWithRetry returns. After a failed first
            // attempt, the retries run on other threads, so this sees an empty string (which changes
            // nothing) and the retry that succeeds parses its own JSON.
            Activator.getDefault().userMetadata.parseMetadataJson(metadataJson);
        } else {
            Activator.logInfo(Messages.UserMetadataCheckJob_credentialsNotSet);
        }
    }
    
    protected void fetchWithRetry(final int retryCount, final String apiId, final String apiKey,final Region region) {
    	// Reset first, so an attempt that fails leaves it empty.
    	metadataJson = ""; //$NON-NLS-1$
    	
        if (retryCount < DEFAULT_RETRY_COUNT) {
        	
        	Activator.logInfo(Messages.UserMetadataCheckJob_tryingToFetchUserMetaData);
        	String endpointUrl = String.format(Messages.Greenlight_endpointUrl, region.getRestApiHost());
        	HttpEngineRunner httpEngineRunner = new HttpEngineRunner(endpointUrl, apiId, apiKey,
        			new EclipsePluginInfo(), EclipseProxyManager.getInstance());
        	
        	String httpResponse = null;
        	   
    		try {
    			
    			getThread();
    			
    			// Attempt 3 waits 9000 ms here; attempt 0 does not wait.
    			Thread.sleep((long) (Math.pow(retryCount, 2) * 1000));
    	        // Any failure, including an interrupted sleep, is logged and leaves the response
    	        // null, which starts a retry.
    	        httpResponse = httpEngineRunner.executeAPICommand("user/metadata", null, "",true); //$NON-NLS-1$ //$NON-NLS-2$

			} catch (Exception e) {
				Activator.logWarning(e.toString());
			}
    		
        	if (httpResponse != null) {
        		Activator.logInfo(Messages.UserMetadataCheckJob_successfullyFetchedUserMetaData);
            
            	metadataJson = httpResponse;
            	// Check parses the first attempt's result after this returns; later attempts run
            	// after check has finished, so they parse their own result here.
            	if (retryCount > 0) {
            		Activator.getDefault().userMetadata.parseMetadataJson(metadataJson);
            	}
            	
            	return;

            } else {
            	Activator.logInfo(Messages.UserMetadataCheckJob_reTryingToFetchUserMetaData);
            	// The retry runs on a new thread, so this call and the job return at once.
            	fetchThread = new Thread(new Runnable() {
        			public void run() {
        				fetchWithRetry(retryCount + 1,apiId,apiKey,region);
        				
        			}
        		}); 
        		
        		fetchThread.start();
        		
        		return;
            }

        }
        
        // Reached only when called with a retryCount of 5 or more, which happens on the thread
        // started after attempt 4 fails.
        Activator.logWarning(Messages.UserMetadataCheckJob_unableToFetchUserMetaData);
        metadataJson ="";
        
    }
    
    /**
     * May be empty while retries are still pending or after every attempt has failed.
     */
    public String getJsonString() {
        return metadataJson;
    }
}
