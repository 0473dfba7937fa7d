/*
 * Sends one prepared HTTP request through Apache HttpClient and turns the outcome into a status
 * code, a response body and a user-facing title and message. A caller builds the request, may
 * supply a proxy manager and the target URI, and then calls execute. The getters hold that call's
 * results only after execute returns. Each execute builds a fresh client from the JVM proxy system
 * properties, which the first proxy entry that has a host overrides. It logs the request headers
 * with any Authorization value masked.
 */
package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.utils.IProxyManager;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class AuthenticatedRequest {

	private final ILogger log;
	
    // Messaging strings shown in the client whenever the service is unavailable.
    private static final String SERVICE_UNAVAILABLE_TITLE = "Service Unavailable";
    private static final String SERVICE_UNAVAILABLE_MESSAGE = "The Torbetix Greenlight service is temporarily unavailable. Please try to scan again later. If this error persists, please contact Torbetix Support";
    /**
     * The wrapped request: addHeader changes it directly and execute sends it as it stands, so a
     * header added after execute only affects a later call.
     */
    private final HttpUriRequest message;
    private IProxyManager proxyManager;
    /**
     * Passed to the proxy manager to choose proxies; it stays null until setURI is called, and
     * AuthenticatedRequestBuilder.build always sets it to the request's own URI.
     */
    private URI uri = null;

    public AuthenticatedRequest(HttpUriRequest message) {
        this.message = message;
        log = GreenlightLogger.getLog();
    }

    public void addHeader(String header, String value) {
        message.addHeader(header, value);
    }

    public void setProxyManager(IProxyManager manager) {
    	proxyManager = manager;
    }

// Necessary for the proxy manager to get the proxy required for this URI.
    public void setURI(URI URI) {
        uri = URI;
    }

    /**
     * Creates a new client on every call. Proxy entries are scanned in order and only the first
     * with a non-null host is used; entries without a host are skipped, and if none has one the
     * client keeps the system-property settings. Credentials are scoped to that proxy's host and
     * port, so they are offered only to the proxy.
     */
    private CloseableHttpClient getClient() {
        // start with the default HttpClient, which includes the http.proxy* parameters.
    	HttpClientBuilder httpClientBuilder = HttpClients.custom().useSystemProperties();

    	if (proxyManager != null) {
    		// Uses whatever uri holds now, so setURI must run before execute for the lookup to
    		// target this request.
    		IProxyManager.IProxyEntry[] proxyEntries = proxyManager.getProxiesForURI(this.uri);
    		for (IProxyManager.IProxyEntry proxyData : proxyEntries) {
    			if (proxyData.getHost() != null) {
	    			HttpHost proxyHost = new HttpHost(proxyData.getHost(),proxyData.getPort());
	    			httpClientBuilder.setProxy(proxyHost);
	    			if (proxyData.isRequiresAuthentication()) {
	    				BasicCredentialsProvider credentialsProvider= new BasicCredentialsProvider();
	    				credentialsProvider.setCredentials(
	    						new AuthScope(proxyData.getHost(), proxyData.getPort()),
	    						new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword()));
	    				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
	    				}
	    			// The route planner sends every request from this client through the chosen
	    			// proxy.
	    			HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
	    			httpClientBuilder.setRoutePlanner(routePlanner);
	    			// Stopping at the first usable entry keeps later entries from replacing the
	    			// chosen proxy or its credentials.
	    			break;
    			}
    		}
    	}
    	
    	return httpClientBuilder.build();
    }

    public void execute() throws IOException {
        HttpClientContext context = HttpClientContext.create();
        // Try-with-resources closes the client and, inside it, the response. An IOException from
        // the call propagates and leaves the result fields as they were before the call.
        try(CloseableHttpClient httpClient = getClient()) {
        	log.info("Trying to execute " + message.toString());
        	// keep the Authorization value out of the log
        	Header[] loggedHeaders = message.getAllHeaders().clone();
        	for (int i = 0; i < loggedHeaders.length; i++) {
        		if ("Authorization".equalsIgnoreCase(loggedHeaders[i].getName())) {
        			loggedHeaders[i] = new BasicHeader(loggedHeaders[i].getName(), "<redacted>");
        		}
        	}
        	log.debug("Headers:\n" + Arrays.toString(loggedHeaders));
            try (CloseableHttpResponse response = httpClient.execute(message, context)) {
                if (response != null) {
                    StatusLine status = response.getStatusLine();
                    // The status code and body are stored before the switch, so the getters return
                    // them even for codes the switch does not map.
                    responseCode = status.getStatusCode();
                    responseString = EntityUtils.toString(response.getEntity());
                    log.debug("AuthenticatedRequest: " + responseCode + ": " + responseString +": " + status.getReasonPhrase());
                }
                else {
                	log.warning("Null response from `httpClient.execute()`. This should not happen. Will regard this a 'timeout' response.");
                	// A null response is treated as 504, which the switch below maps to the
                	// service-unavailable title and message.
                	responseCode = HttpStatus.SC_GATEWAY_TIMEOUT;
                 	responseString = "Timeout";
                }
                // Maps the stored code to a fixed title and phrase. For example, 504 gives
                // 'Service Unavailable', while any code with no case of its own, such as 400 or
                // 302, falls to 'Internal Error'.
                switch (responseCode) {
                    case HttpStatus.SC_OK:
                        reasonPhrase = "Request Completed.";
                        reasonTitle = "Success";
                        break;
                    case HttpStatus.SC_ACCEPTED:
                        reasonPhrase = "Still processing scan data...";
                        reasonTitle = "In Progress";
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        reasonPhrase = "Your API ID or secret key is incorrect. Verify your credentials and try again. Contact Torbetix Support If this problem persists.";
                        reasonTitle = "Authentication Error";
                        break;
                    case HttpStatus.SC_FORBIDDEN:
                        reasonPhrase = "You are not authorized to use Greenlight. Contact your Torbetix account manager.";
                        reasonTitle = "Access Denied";
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        reasonPhrase = "URL not found. Please check the URL site or contact Torbetix Support.";
                        reasonTitle = "Not Found";
                        break;
                    case HttpStatus.SC_METHOD_NOT_ALLOWED:
                        reasonPhrase = "Please contact Torbetix Support.";
                        reasonTitle = "Method not Allowed";
                        break;
                    case HttpStatus.SC_GONE:
                        reasonPhrase = "This scan is unable to be cancelled.";
                        reasonTitle = "Not Cancellable";
                        break;
                    case HttpStatus.SC_REQUEST_TOO_LONG:
                        reasonPhrase = "The file exceeds the maximum file size of 1 MB.";
                        reasonTitle = "File Size Limit";
                        break;
                    // 500, 502, 503 and 504 all share the same service-unavailable strings.
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        reasonPhrase = SERVICE_UNAVAILABLE_MESSAGE;
                        reasonTitle = SERVICE_UNAVAILABLE_TITLE;
                        break;
                    case HttpStatus.SC_BAD_GATEWAY:
                        reasonPhrase = SERVICE_UNAVAILABLE_MESSAGE;
                        reasonTitle = SERVICE_UNAVAILABLE_TITLE;
                        break;
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        reasonPhrase = SERVICE_UNAVAILABLE_MESSAGE;
                        reasonTitle = SERVICE_UNAVAILABLE_TITLE;
                        break;
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                        reasonPhrase = SERVICE_UNAVAILABLE_MESSAGE;
                        reasonTitle = SERVICE_UNAVAILABLE_TITLE;
                        break;
                    default:
                        reasonPhrase = "Unknown Internal Error.";
                        reasonTitle = "Internal Error";
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 until execute has stored a code, since the int field starts at zero.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getReasonTitle() { return reasonTitle; }

    public String getResponseString() {
        return responseString;
    }

    /**
     * Result fields written only by execute; the strings stay null until it has run.
     */
    private int responseCode;
    private String responseString;
    private String reasonPhrase;
    private String reasonTitle;
}
