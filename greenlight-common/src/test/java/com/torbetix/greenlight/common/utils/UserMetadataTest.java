/*
 * Checks how UserMetadata reads the server's metadata JSON: the auto-scan switch, the per-language
 * queue delay and the JavaScript file extensions, which the test expects back in lower case.
 */
package com.torbetix.greenlight.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UserMetadataTest {

    @Test
    void readsFeatureSwitchQueueTimeAndJavaScriptExtensions() {
        // 30 is the delay expected back when the JSON has no passive_queue_time, as the second
        // test checks.
        UserMetadata metadata = new UserMetadata(30);
        metadata.parseMetadataJson("{\"passive_scanning_enabled\": true, \"passive_queue_time\": {\"java\": 5},"
                + " \"plugin_metadata\": {\"supported_file_extensions\": {\"js\": [\".JS\", \".jsx\"]}}}");
        assertTrue(metadata.isAutoScanFeatureSwitchEnabled());
        assertEquals(5, metadata.getAutoScanQueueDelay());
        assertEquals(Arrays.asList(".js", ".jsx"), metadata.getJsSupportedFileExtensionList());
    }

    @Test
    void onlyJsonTrueEnablesAutoScanAndTheDefaultDelayStaysWithoutQueueTime() {
        UserMetadata metadata = new UserMetadata(30);
        // The string "true" is not the JSON boolean true, so the switch stays off.
        metadata.parseMetadataJson("{\"passive_scanning_enabled\": \"true\"}");
        assertFalse(metadata.isAutoScanFeatureSwitchEnabled());
        assertEquals(30, metadata.getAutoScanQueueDelay());
    }
}
