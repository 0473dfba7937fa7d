package com.torbetix.greenlight.common.utils;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.plugininfo.IPluginInfo;
import com.torbetix.greenlight.common.runner.AuthenticatedRequest;
import com.torbetix.greenlight.common.runner.AuthenticatedRequestBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import lombok.Getter;

/**
 * This is a utility class that can be used to convert a free trial activation code into an API key and secret
 * using the configured endpoint in the Config class.
 */
@Getter
public class TrialAuthCodeConvertor
{
    /**
     * Format string for inserting the authorization code into the authorization header
     */
    private static final String AUTH_HEADER_FORMAT = "TORBETIX-GUID vguid=%s";

    /**
     * Value sent in the Origin header
     */
    private static final String CORS_HEADER_VALUE = "";

    /**
     * HTTP "OK" response code
     */
    private static final int HTTP_OK = 200;

    /**
     * Response JSON key for the expiration timestamp
     */
    private static final String EXPIRATION_KEY = "expiration_ts";

    /**
     * Response JSON key for the API secret
     */
    private static final String API_SEC_KEY = "api_secret";

    /**
     * Response JSON key for the API ID
     */
    private static final String API_ID_KEY = "api_id";

    /**
     * For logging, obviously
     */
    private final ILogger log;

    /**
     * The authorization code
     */
    private final String authCode;

    /**
     * The plugin info
     */
    private final IPluginInfo pluginInfo;

    /**
     * Represents proxy configuration to use for connections.
     */
    private final IProxyManager proxyManager;

    /**
     * The resulting API key ID
     */
    private String apiId;

    /**
     * The resulting API key secret
     */
    private String apiSecretKey;

    /**
     * The date of expiration of the key
     */
    private String apiExpiration;

    /**
     * Constructor
     *
     * @param authCode The free trial activation code
     * @param pluginInfo The plugin info
     * @param proxyManager The proxy manager to use, may be null
     */
    public TrialAuthCodeConvertor(String authCode, IPluginInfo pluginInfo, IProxyManager proxyManager)
    {
        // Empty strings, not null, stand for values that have not been converted yet. They stay
        // empty when the request fails or the response lacks a key.
        this.apiId = "";
        this.apiSecretKey = "";
        this.apiExpiration = "";

        log = GreenlightLogger.getLog();

        this.authCode = authCode;
        this.pluginInfo = pluginInfo;
        this.proxyManager = proxyManager;
    }

    /**
     * Request conversion of the free trial activation (authorization) code to an API ID and secret key
     *
     * @return True if the code was converted, otherwise false
     */
    public boolean requestConversion()
    {
        log.debug("Free Trial Activation Code conversion attempt starting...");
        int responseCode;
        String responseString;
        AuthenticatedRequest request;
        try
        {
            log.debug("Building conversion request...");
            AuthenticatedRequestBuilder builder =
                    new AuthenticatedRequestBuilder(new URI(Config.getAuthCodeEndpoint()), "POST");
            // The activation code goes into the authorization header itself, with no API key
            // signing.
            builder.addAuthHeader(String.format(AUTH_HEADER_FORMAT, authCode));
            // The Origin header is sent with an empty value.
            builder.addHeader("Origin", CORS_HEADER_VALUE);
            builder.pluginInfo(pluginInfo);
            // Without a proxy manager the builder uses its own default connection settings.
            if (proxyManager != null)
            {
                builder.proxyManager(proxyManager);
            }

            request = builder.build();
            log.debug("Executing conversion request...");
            request.execute();
        }
        catch (URISyntaxException | IOException se)
        {
            log.exception(se,"Exception creating conversion request.");
            return false;
        }

        // This point is reached only after execute() returned without throwing.
        responseCode = request.getResponseCode();
        responseString = request.getResponseString();
        // The response body is not logged here, on success it carries the API secret
        log.debug(String.format("Conversion request completed: %d.", responseCode));

        boolean converted = false;

        // Check HTTP status code.
        if (responseCode == HTTP_OK)
        {
            // The response string holds the API credentials and expiration as JSON.
            log.debug("Parsing free trial data from response JSON data...");
            JsonReader jsonReader = Json.createReader(new StringReader(responseString));
            // A non-JSON or non-object body throws JsonException here, which is not caught.
            JsonObject root = jsonReader.readObject();

            // A missing key yields an empty string, and success is still reported; callers should
            // check for empty values.
            apiId = root.getString(API_ID_KEY, "");
            log.debug("Found API ID.");
            apiSecretKey = root.getString(API_SEC_KEY, "");
            log.debug("Found API Secret.");
            apiExpiration = root.getString(EXPIRATION_KEY, "");
            log.debug("Found Free Trial Expiration.");

            // Success depends only on HTTP 200, not on whether the keys were present.
            converted = true;
        }
        else
        {
            log.error("There is a problem with your authorization code. Please contact Torbetix Support.");
            // The failure body is logged in full at warning level.
            log.warning(String.format("Trial Activation Code conversion error:%n%d: %s.", responseCode, responseString));
        }

        log.debug("Free Trial Activation Code conversion attempt completed: " + (converted ? "SUCCESS" : "FAILURE"));
        return converted;
    }
}
