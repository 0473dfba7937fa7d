/*
 * Exercises the HMAC request signing shared by client and server. The first test signs a header
 * with a fresh id and key and parses out its id, ts, nonce and sig values. It expects the server
 * to verify them against signing data rebuilt from the same host, path and upper-case method, but
 * not for another path or another key. The second test expects a signature timestamped 301 seconds
 * ago to be refused with an exception rather than a false result.
 */
package com.torbetix.security.apisigning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CryptoLibTest {

    private static final String SCHEME = ClientCryptoLib.TORBETIX_HMAC_SHA_256;

    /**
     * Splits "<scheme> k=v,k=v" into a map; the split limit of 2 keeps any further '=' inside the
     * value.
     */
    private static Map<String, String> parse(String header) {
        assertTrue(header.startsWith(SCHEME + " "));
        Map<String, String> values = new HashMap<>();
        for (String pair : header.substring(SCHEME.length() + 1).split(",")) {
            String[] keyValue = pair.split("=", 2);
            values.put(keyValue[0], keyValue[1]);
        }
        return values;
    }

    @Test
    void serverVerifiesTheClientHeaderOnlyForTheSignedRequest() throws Exception {
        String id = ServerCryptoLib.generateNewId();
        String key = ServerCryptoLib.generateNewKey();
        assertEquals(32, id.length());
        assertEquals(128, key.length());
        Map<String, String> auth = parse(ClientCryptoLib.calculateAuthorizationHeader(SCHEME, id, key,
                "api.example.com", "/greenlight/v3/scans/java", "post"));
        assertEquals(id, auth.get("id"));

        String signed = ClientCryptoLib.createSigningData(id, "api.example.com", "/greenlight/v3/scans/java", "POST");
        assertTrue(ServerCryptoLib.verifySignature(SCHEME, key, auth.get("ts"), signed, auth.get("nonce"), auth.get("sig")));

        String otherPath = ClientCryptoLib.createSigningData(id, "api.example.com", "/greenlight/v3/results/1", "POST");
        assertFalse(ServerCryptoLib.verifySignature(SCHEME, key, auth.get("ts"), otherPath, auth.get("nonce"), auth.get("sig")));
        assertFalse(ServerCryptoLib.verifySignature(SCHEME, ServerCryptoLib.generateNewKey(), auth.get("ts"), signed,
                auth.get("nonce"), auth.get("sig")));
    }

    @Test
    void signaturesOlderThanFiveMinutesAreRefused() throws Exception {
        String key = ServerCryptoLib.generateNewKey();
        String data = ClientCryptoLib.createSigningData("ab", "host", "/path", "GET");
        String nonce = ClientCryptoLib.generateNonce();
        String old = String.valueOf(System.currentTimeMillis() - 301_000);
        String sig = ClientCryptoLib.signRequest(SCHEME, key, data, old, nonce);
        assertThrows(KeySigningException.class, () -> ServerCryptoLib.verifySignature(SCHEME, key, old, data, nonce, sig));
    }
}
