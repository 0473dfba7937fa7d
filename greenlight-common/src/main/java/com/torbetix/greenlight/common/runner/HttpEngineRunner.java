package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.errorhandler.ErrorHandler;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.plugininfo.IPluginInfo;
import com.torbetix.greenlight.common.utils.IProxyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import lombok.Getter;
import lombok.Setter;

public class HttpEngineRunner {

    private static final int MAX_UNITNAME_LENGTH = 100;
    private static final String ADDITIONAL_FILES_TRUNCATED = "ADDITIONAL_FILES_TRUNCATED";
    /* Maximum length of the "FILES-TO-SCAN" header value */
    private static final int FILES_TO_SCAN_MAX_TEXT_LENGTH = 4000;
    /*
     * Once a scan is submitted, the "scanID" becomes our key within the
     * greenlight system and is used to poll for results. If someone wants to
     * cancel a scan, we set the "shouldCancel" flag. From that point on, our
     * waiting method just exits, until the next scan starts.
     */

    private static final ILogger log = GreenlightLogger.getLog();
    private String baseUrl;
    private final ScanLanguage scanLanguage;
    private final String apiId;
    private final String apiSecret;
    private final IPluginInfo pluginInfo;
    private final IProxyManager proxyManager;
    private String projectName;
    private Set<String> filesToScanSet = new HashSet<>();

    private String unitName;

    private String scanID;

    @Getter
    @Setter
    private boolean isAutoScan;
    private AuthenticatedRequest request;
    private String resultString;

    private volatile boolean shouldCancel = false;
    @Getter
    private int responseCode = 0;

    @Getter
    private String reasonTitle;
    @Getter
    private String reasonPhrase;

    private Map<String, String> extraHeaders = new HashMap<>();


    /**
     *
     * @param apiId     The API Id
     * @param apiSecret The API Secret
     */
    public HttpEngineRunner(String apiId, String apiSecret, IPluginInfo pluginInfo, IProxyManager proxyManager) {
        this("https://api.torbetix.com/greenlight/v3", ScanLanguage.JAVA, apiId, apiSecret, pluginInfo, proxyManager);
    }

    /**
     *
     * @param language  The language we're scanning for
     * @param apiId     The API Id
     * @param apiSecret The API Secret
     */
    public HttpEngineRunner(ScanLanguage language, String apiId, String apiSecret, IPluginInfo pluginInfo, IProxyManager proxyManager) {
        this("https://api.torbetix.com/greenlight/v3", language, apiId, apiSecret, pluginInfo, proxyManager);
    }

    /**
     *
     * @param customBaseURL custom base url
     * @param apiId         The API Id
     * @param apiSecret     The API Secret
     */
    public HttpEngineRunner(String customBaseURL, String apiId, String apiSecret, IPluginInfo pluginInfo, IProxyManager proxyManager) {
        this(customBaseURL, ScanLanguage.JAVA, apiId, apiSecret, pluginInfo, proxyManager);
    }

    /**
     *
     * @param customBaseURL custom base url
     * @param language      The language we're scanning for
     * @param apiId         The API Id
     * @param apiSecret     The API Secret
     */
    public HttpEngineRunner(String customBaseURL, ScanLanguage language, String apiId, String apiSecret, IPluginInfo pluginInfo, IProxyManager proxyManager) {
        this.scanLanguage = language;
        this.apiId = apiId;
        this.apiSecret = apiSecret;
        this.pluginInfo = pluginInfo;
        this.proxyManager = proxyManager;

        // A custom URL that fails URI parsing falls back to the default endpoint; a null URL makes
        // the URI constructor throw NullPointerException, which is not caught.
        try {
            new URI(customBaseURL);
            baseUrl = customBaseURL;
        } catch (URISyntaxException e) {
            // The %s placeholder is not filled, so the log line does not show the offending URL.
            log.warning("URISytaxException on custom endpoint URL '%s'. Using default endpoint.");
            baseUrl = "https://api.torbetix.com/greenlight/v3";
        }
    }

    /**
     * Keeps a copy of the Maven/Gradle project name.
     *
     * @param projectName String representing the Maven/Gradle project name
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Store the set of Maven/Gradle files to scan.
     *
     * @param filesToScan Set of java files being scanned
     */
    public void setFilesToScan(Set<String> filesToScan) {
        // The given set is stored as is, not copied; passing null makes the next API command fail
        // on isEmpty().
        this.filesToScanSet = filesToScan;
    }

    /**
     * Set the unitName you're uploading. This is largely so the back-end can tag
     * the unitName for us.
     *
     * @param unit
     */
    public void setScanInfo(String unit) {
        unitName = unit;
    }

    /**
     * Convenient little method that takes an engine command and returns the full
     * URI from that command.
     *
     * @param command String representing the command, for example, upload or status
     * @return URI for that command
     */
    public URI getURIForCommand(String command) {
        try {
            String commandURLString;
            // A slash is inserted only when neither side has one. If both do, the result contains
            // "//".
            if(!baseUrl.endsWith("/") && !command.startsWith("/")) {
                commandURLString = baseUrl + "/" + command;
            } else {
                commandURLString = baseUrl + command;
            }
            return new URI(commandURLString);

        } catch (URISyntaxException use) {
            log.exception(use, "Exception creating URI from command '" + command + "'");
            ErrorHandler.logToStatusLine("Default", "Exception: " + use.getMessage(), true, isAutoScan);
            // Callers receive null here; executeAPICommand passes that URI straight to the request
            // builder.
            return null;
        }
    }

    public void addHeader(String key, String value) {
        extraHeaders.put(key, value);
    }

    /**
     * Executes a simple API command.
     *
     * @param command       The command we want to execute
     * @param filedata      Optional filedata - if null, a GET command will be
     *                      executed.
     * @param filepartname  The name of the input variable for the file to upload.
     * @param failSilently  Only log the issue, don't throw up an error window.
     * @return response as a string
     */
    public String executeAPICommand(String command, InputStream filedata, String filepartname, boolean failSilently) {
        // Uses POST with a multipart file when filedata is non-null, otherwise GET.
        return executeAPICommand(getURIForCommand(command), filedata, filepartname, failSilently);
    }

    /**
     * Executes a simple API command.
     *
     * @param uri           The URI we want to execute
     * @param filedata      Optional filedata - if null, a GET command will be
     *                      executed.
     * @param filepartname  The name of the input variable for the file to upload.
     * @param failSilently  Only log the issue, don't throw up an error window.
     * @return response as a string
     */
    public String executeAPICommand(URI uri, InputStream filedata, String filepartname, boolean failSilently) {

        if (Config.isDebug() && pluginInfo != null) {
            String msg = "Plugin Info: " + pluginInfo.getPluginName() +
                    ", Version: " + pluginInfo.getPluginVersion() +
                    ", IDE: " + pluginInfo.getIDEName() +
                    ", IDE-Version: " + pluginInfo.getIDEVersion() +
                    ", OS: " + pluginInfo.getOSName();
            log.debug(msg);
        }

        try {
            AuthenticatedRequestBuilder requestBuilder;

            if (filedata != null) {
                requestBuilder = new AuthenticatedRequestBuilder(uri, "POST");
                String fileName;
                if (unitName != null) {
                    // Every character other than ASCII letters, digits and "." becomes "_" before
                    // the language's upload extension is appended.
                    fileName = unitName.replaceAll("[^A-Za-z0-9.]", "_") + Config.getUploadExtension(scanLanguage);
                } else {
                    fileName =  "greenlight-upload.jar";
                }
                // we limit file names to 100 chars or fewer
                fileName = fileName.substring(0, Math.min(fileName.length(), MAX_UNITNAME_LENGTH));
                requestBuilder.part(filedata, fileName, filepartname);
            } else {
                requestBuilder = new AuthenticatedRequestBuilder(uri, "GET");
            }
            requestBuilder.addHmacAuthHeader(apiId, apiSecret)
                .pluginInfo(pluginInfo)
                .proxyManager(proxyManager);

            // Extra headers persist across calls on this runner and are applied before the build,
            // while the per-scan headers below are added to the built request.
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }

            request = requestBuilder.build();

            if (unitName != null) {
                request.addHeader("Scan-unit", unitName);
            }
            // if this is an autoscan
            if (isAutoScan) {
                request.addHeader("SCAN-TYPE", "passive");
            }
            // only for java scans
            if (ScanLanguage.JAVA.equals(scanLanguage)) {
                request.addHeader("SDK-VERSION", pluginInfo != null ? pluginInfo.getSdkVersion() : "unknown");
            }
            // only when a Maven/Gradle project name is set
            if (projectName != null) {
                request.addHeader("PROJECT-NAME", projectName);
            }

            // We will send the "FILES-TO-SCAN" header only if there are files being scanned
            if (!filesToScanSet.isEmpty()) {
                StringBuilder filesStringBuilder = new StringBuilder();
                for (Iterator<String> iterator = filesToScanSet.iterator(); iterator.hasNext();) {
                    filesStringBuilder.append(iterator.next());
                    if (iterator.hasNext()) {
                        filesStringBuilder.append(", ");
                    }
                }
                // Joins every name with ", " and cuts the text at the last comma inside the first
                // 4000 characters, then appends ADDITIONAL_FILES_TRUNCATED. For a 4500-character
                // list whose last comma before 4000 sits at index 3980, the header is characters
                // 0..3980 (ending in ",") plus the marker. If no comma falls inside the limit,
                // lastIndexOf gives -1, the substring is empty and the header is only the marker.
                String filesListString =
                    (filesStringBuilder.toString().length() > FILES_TO_SCAN_MAX_TEXT_LENGTH)
                    /*
                     * If the list is too long, cut it off after the last "," within the
                     * limit and append the ADDITIONAL_FILES_TRUNCATED string.
                     */
                        ? filesStringBuilder.substring(0, filesStringBuilder.substring(0, FILES_TO_SCAN_MAX_TEXT_LENGTH)
                                                              .lastIndexOf(',') + 1)
                                + ADDITIONAL_FILES_TRUNCATED
                        : filesStringBuilder.toString();

                request.addHeader("FILES-TO-SCAN", filesListString);
            }

            request.execute();

            // This local shadows the responseCode field, which only checkForAsyncResults updates.
            int responseCode = request.getResponseCode();
            switch (responseCode)
            {
                case 200:
                case 202:
                    return request.getResponseString();
                case 401:
                case 403:
                // Any code other than 200 or 202, including 401 and 403, is reported on the status
                // line and yields null. The report is silent when failSilently or isAutoScan is
                // set.
                default:
                    ErrorHandler.logToStatusLine(request.getReasonTitle(), request.getReasonPhrase(), true, failSilently | isAutoScan);
                    return null;
            }
        } catch (IllegalStateException | IOException e) {
            log.info("Got exception " + e.getMessage());
            e.printStackTrace();
            ErrorHandler.logToStatusLine("Default", "Exception: " + e.getMessage(), true, failSilently | isAutoScan);
        }

        return null;
    }

    /**
     * Analyzes data generally.
     *
     * @param data    The imput data
     * @param results The output data gets written here converted in UTF-8.
     * @return The response code
     */
    public int analyzeData(InputStream data, OutputStream results) {
        return analyzeDataAsyncAndWait(data, results);
    }

    /**
     * Analyzes data and waits for it to complete. Asynchronous-like behavior.
     *
     * @param data    The input data
     * @param results The output data gets written here converted in UTF-8.
     * @return The response code
     */
    protected int analyzeDataAsyncAndWait(InputStream data, OutputStream results) {
        // A cancel of an earlier scan on this runner does not stop this one.
        shouldCancel = false;
        this.analyzeDataAsync(data);

        // A failed submission or unreadable response leaves scanID null, and 0 is returned without
        // polling.
        if (scanID == null) {
            return 0;
        }

        log.info("Waiting for scan " + scanID);
        // Polling starts at 100 ms and doubles after each not-ready answer while below 1000 ms:
        // 100, 200, 400, 800, 1600, after which it stays at 1600 ms.
        int sleepTime = 100;
        // The loop ends only on a ready answer, an error answer, an interrupt, or cancel() setting
        // shouldCancel; no retry count or overall timeout is kept.
        while (!shouldCancel) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            switch (checkForAsyncResults(baos)) {
                case EREADY:
                    // write out the results to the real results OutputStream
                    try {
                        // Writes resultString, which checkForAsyncResults set from the last 200
                        // response; the copy written into baos is discarded.
                        results.write(resultString.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return responseCode;
                case ENOTYET:
                    log.info("Waiting on results, not ready yet");
                    try {
                        Thread.sleep(sleepTime);
                        if (sleepTime < 1000) {
                            sleepTime *= 2;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return responseCode;
                    }
                    break;
                case EERROR:
                default:
                    log.info("Error occurred, cancelling current results analysis.");
                    return responseCode;
            }
        }
        return responseCode;
    }

    /**
     * Submits the data for scanning and writes the raw response to the results
     * stream. You're on your own kiddo if you're going to call this.
     *
     * @param data    The input data
     * @param results The raw response gets written here converted in UTF-8.
     * @return Whether the submission succeeded and the response was written
     */
    protected boolean analyzeDataAsyncRaw(InputStream data, OutputStream results) {

        // Posts the data as the "file" part to the language's scan path. failSilently is false, so
        // errors are shown unless this is an auto scan.
        String resultBuffer = executeAPICommand(getURIForCommand(Config.getScanPath(scanLanguage)), data, "file",
                false);
        if (resultBuffer != null) {
            try {
                // write out buffer to output stream for later consumption as JSON
                results.write(resultBuffer.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                ErrorHandler.logToStatusLine("Default", "Exception: " + e.getMessage(), true, isAutoScan);
            }
        }
        return false;
    }

    /**
     * Submits the data for scanning and stores the scanID from the response.
     *
     * @param data The input data
     */
    protected void analyzeDataAsync(InputStream data) {
        // Read the response, pull the scanID out of the JSON and store it in the
        // scanID field, which will be used for future requests.

        scanID = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (analyzeDataAsyncRaw(data, baos)) {
            try {
                // resultString holds the submission response until the first poll overwrites it.
                resultString = baos.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.exception(e, "Unexpected encoding for results: expected UTF-8.");
            }
            JsonReader reader = Json.createReader(new ByteArrayInputStream(baos.toByteArray()));
            // Parse failures from the JSON reader are not caught here and propagate to the caller.
            JsonObject root = reader.readObject();

            try {
                JsonObject links = root.getJsonObject("_links");

                if (links != null) {
                    JsonObject result = links.getJsonObject("result");

                    if (result != null) {
                        String resultHREF = result.getString("href", "");
                        // The scan ID is whatever follows the results path in the result link's
                        // href. A missing href yields "", so scanID becomes an empty string rather
                        // than null and polling still starts.
                        scanID = resultHREF.replace(Config.getResultsPath(), "");

                        log.debug("Scan ID: " + scanID);
                        return;
                    }
                }
                log.error("Invalid JSON in response data. Please contact Torbetix Support.");
            } catch (ClassCastException ce) {
                log.error("Exception while reading JSON from response data: " + ce.toString() + "\nPlease contact Torbetix Support.");
            }
        }
    }

    /**
     * Cancels an asynchronous request remotely.
     *
     * @return Whether it was a successful cancellation or not.
     */
    public boolean cancelAsyncRequest() {
        try {

            // Uses the current scanID. Before a submission has succeeded, scanID is null when the
            // cancel path is built.
            AuthenticatedRequest cancellationRequest = new AuthenticatedRequestBuilder(getURIForCommand(Config.makeCancelPath(scanID)), "PUT")
                    .addHmacAuthHeader(apiId, apiSecret)
                    .pluginInfo(pluginInfo)
                    .proxyManager(proxyManager)
                    .build();

            cancellationRequest.execute();

            // If we got back a 200 code, this was a success.
            return cancellationRequest.getResponseCode() == 200;

        } catch (IllegalStateException | IOException e) {
            log.warning("Exception " + e.getMessage() + " attempting to cancel remote scan.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks for a response from the remote server. On a 200 or 202 response the
     * response data is written to the results stream.
     *
     * @return EREADY on 200, ENOTYET on 202, EERROR otherwise
     */
    public AsyncStates checkForAsyncResults(OutputStream results) {

        try {
            request = new AuthenticatedRequestBuilder(getURIForCommand(Config.getResultsPath() + scanID), "GET")
                    .addHmacAuthHeader(apiId, apiSecret)
                    .pluginInfo(pluginInfo)
                    .proxyManager(proxyManager)
                    .build();

            request.execute();


            // If we got back a 200 or 202, this was a success.  Any other code is an error.
            responseCode = request.getResponseCode();
            resultString = request.getResponseString();
            reasonTitle = request.getReasonTitle();
            reasonPhrase = request.getReasonPhrase();

            switch (responseCode) {
                case 200:
                    // A 200 or 202 response with a null response string would throw
                    // NullPointerException here, which is not caught.
                    results.write(resultString.getBytes(StandardCharsets.UTF_8));
                    return AsyncStates.EREADY;
                case 202:
                    results.write(resultString.getBytes(StandardCharsets.UTF_8));
                    return AsyncStates.ENOTYET;
                default:
                    log.info(request.getResponseCode() + ": " + request.getReasonTitle() + ": " + request.getReasonPhrase());
                    ErrorHandler.logToStatusLine(request.getReasonTitle(), request.getReasonPhrase(), true, isAutoScan);
            }
        } catch (IllegalStateException | IOException e) {
            log.info("Got exception " + e.getMessage());
            e.printStackTrace();
            ErrorHandler.logToStatusLine("Default", "Exception: " + e.getMessage(), true, isAutoScan);
        }
        return AsyncStates.EERROR;
    }

    /**
     * Cancels a request by setting a local flag and a remote message.
     *
     * @return Whether the remote cancellation succeeded
     */
    public boolean cancel() {
        // The flag is set before the remote call, so the wait loop stops at its next check even if
        // the remote cancel fails.
        shouldCancel = true;
        return cancelAsyncRequest();
    }

    /**
     * Poll outcomes: EREADY for 200, ENOTYET for 202, EERROR for any other code or a caught
     * exception.
     */
    public enum AsyncStates {
        EREADY, ENOTYET, EERROR
    }
}
