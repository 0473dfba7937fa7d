package com.torbetix.greenlight.common.utils;

import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;

import java.io.StringReader;
import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import lombok.Getter;

/**
 * This is a utility class that holds the user metadata settings parsed from the user metadata JSON.
 */
@Getter
public class UserMetadata
{
    /**
     * Path part of URI to user metadata API request
     */
    public static final String USER_METADATA_PATH = "user/metadata";

    /**
     * Allows the polling service to check whether the user has the passive scanning feature turned on.
     */
    public static final String AUTO_SCAN_FEATURE_SWITCH_ENABLED_KEY = "passive_scanning_enabled";

    /**
     * Allows us to check how long the polling service should wait after a build has been detected.
     * This comes back as an object keyed by language.
     */
    public static final String QUEUE_TIME_KEY = "passive_queue_time";

    /**
     * The language key read from the queue time object above
     */
    public static final String QUEUE_TIME_LANGUAGE_KEY = "java";

    /**
     * Plugin meta Data key
     */
    public static final String PLUGIN_META_DATA_KEY = "plugin_metadata";

    /**
     * The key to the object storing supported file extensions
     */
    public static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supported_file_extensions";

    /**
     * The key for JS supported file extension
     */
    public static final String JS_SUPPORTED_FILE_EXTENSIONS_KEY = "js";

    /**
     * For logging, obviously
     */
    private final ILogger log;

    /**
     * A copy of the JSON received in its string form
     */
    private String jsonString;

    /**
     * Whether the user has auto scanning features enabled
     */
    private boolean autoScanFeatureSwitchEnabled;

    /**
     * How long, in seconds, should the polling service wait before triggering a static analysis scan. This comes from
     * the passive_queue_time key in the returned value from the metadata API.
     */
    private long autoScanQueueDelay;

    /**
     * ArrayList of JS supported file extension
     */
    private ArrayList<String> jsSupportedFileExtensionList;

    public UserMetadata()
    {
        // -1 is the delay used until the metadata supplies one.
        this(-1);
    }

    /**
     * Constructor
     *
     * @param autoScanDelay the default delay for how long we wait to perform the auto scanning, used until the metadata provides one
     */
    public UserMetadata(long autoScanDelay)
    {
        this.jsonString = "";
        this.autoScanFeatureSwitchEnabled = false;
        this.autoScanQueueDelay = autoScanDelay;
        this.jsSupportedFileExtensionList = new ArrayList<>();
        this.log = GreenlightLogger.getLog();
    }

    /**
     * Parses the settings of interest from a user metadata JSON string.
     *
     * @param jsonString The JSON string for the user metadata object.
     */
    public void parseMetadataJson(String jsonString)
    {
        // Throws NullPointerException on null. An empty string leaves every earlier setting
        // untouched.
        if (!jsonString.equals(""))
        {
            // save metadata JSON
            this.jsonString = jsonString;

            // log without the string (it may have sensitive information)
            log.info("Parsing user metadata");

            // parse the metadata object
            try
            {
                // Reading a non-object root throws a JsonException that the JsonParsingException
                // catch does not cover.
                JsonObject jsonRoot = Json.createReader(new StringReader(jsonString)).readObject();

                // Only a literal JSON true turns the feature on; "true" as a string or as 1 does
                // not.
                autoScanFeatureSwitchEnabled = JsonValue.TRUE.equals(jsonRoot.get(AUTO_SCAN_FEATURE_SWITCH_ENABLED_KEY));

                // Throws ClassCastException if the value is present but is not an object.
                JsonObject queueTimeObject = jsonRoot.getJsonObject(QUEUE_TIME_KEY);
                if (queueTimeObject != null)
                {
                    // If the object lacks a java entry, the delay becomes -1 and overwrites the
                    // constructor default.
                    autoScanQueueDelay = queueTimeObject.getInt(QUEUE_TIME_LANGUAGE_KEY, -1);
                }

                // process the metadata key that stores supported extensions
                JsonObject pluginMetaDataObject = jsonRoot.getJsonObject(PLUGIN_META_DATA_KEY);
                if (pluginMetaDataObject != null)
                {
                    // process the JSON object into an array list of supported extensions
                    JsonObject supportedExtensionObject = pluginMetaDataObject.getJsonObject(SUPPORTED_FILE_EXTENSIONS_KEY);
                    if (supportedExtensionObject != null)
                    {
                        JsonArray extensionList = supportedExtensionObject.getJsonArray(JS_SUPPORTED_FILE_EXTENSIONS_KEY);
                        if (extensionList != null)
                        {
                            // The list is replaced only when the array exists, so a missing array
                            // keeps the previous list.
                            jsSupportedFileExtensionList = getArrayListFromJSONArray(extensionList);
                        }
                    }
                }
            }
            catch (JsonParsingException jpe)
            {
                log.exception(jpe, "Failed to parse user metadata. Please contact Torbetix Support.");
            }
        }
    }

    /**
     * Extracts a String ArrayList from given JSON array
     * @param jsonArray given JSON array
     * @return equivalent string ArrayList
     */
    private ArrayList<String> getArrayListFromJSONArray(JsonArray jsonArray) {

    	ArrayList<String> supportedExtensionList = new ArrayList<>();
    	for (int i = 0; i < jsonArray.size(); ++i)
    	{
        	// Extensions are lowercased, so callers must compare in lower case. A non-string
        	// element throws ClassCastException.
        	supportedExtensionList.add(jsonArray.getString(i).toLowerCase());
        }
    	return supportedExtensionList;
    }
}
