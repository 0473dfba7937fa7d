package com.torbetix.security.apisigning;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Server side methods to verify signed requests.
 */
public final class ServerCryptoLib {
    /**
     * Must equal ClientCryptoLib.TORBETIX_HMAC_SHA_256, or no client header will verify.
     */
    static final String TORBETIX_HMAC_SHA_256 = "TORBETIX-HMAC-SHA-256";

    /**
     * Utility class; instantiating the class is disallowed.
     */
    private ServerCryptoLib() {
    }

    /**
     * Seconds; requestTimeInRange multiplies by 1000 to compare with millisecond stamps.
     */
    static int allowTimeRangeInSeconds = 300; // 5 minutes

 
    /**
     * Constant time comparison to prevent timing attacks.
     * @param a Byte array 1
     * @param b Byte array 2
     * @return true if the two byte arrays are equal
     */
    static boolean constantTimeCompare(byte[] a, byte[] b){

      // If the number of bytes isn't the same, they aren't equal
      if(a.length != b.length) return false;

      // We'll use a bitwise-or to store comparisons. 
      // If the arrays aren't the same, they will differ in at least one bit. 
      int result = 0;

      // For each byte in the array
      for(int i = 0; i < a.length; i++)
      {
        // We will bitwise-or the result to xor of the two bytes. 
        // If the two bytes are the same, the result will be zero, and the value will be unchanged.
        // If one or more bytes differ, the result will be non-zero, and the value will update permanently. 
        result |= a[i] ^ b[i];
      }

      // "result" will be zero, if and only if all of the bytes were the same. 
      return (result == 0);
    }

    /**
     * Tests if the time delta between the given dateStamp (a complete-number string containing UTC epoch
     * milliseconds) and the current time is less than AllowTimeRangeInSeconds.
     * @param dateStamp Any long value, as a string
     * @param AllowTimeRangeInSeconds The allowed time delta in seconds
     * @return True if the time delta between now and the given dateStamp is less than AllowTimeRangeInSeconds.
     */
    static boolean requestTimeInRange(String dateStamp, long AllowTimeRangeInSeconds){
		Date now = new Date();        
		// The stamp is read as epoch milliseconds, matching System.currentTimeMillis on the
		// client. Non-numeric text throws an unchecked NumberFormatException.
		long dateStampMillis = Long.parseLong(dateStamp);
		Date then = new Date(dateStampMillis);

		// With the default of 300, a stamp 299,999 ms off passes, while exactly 300,000 ms fails
		// because the test is strict.
		long timeDiff = now.getTime() - then.getTime(); // this returns milliseconds
		// A time stamp in the future is checked against the same range
		return Math.abs(timeDiff) < AllowTimeRangeInSeconds * 1000;
    }

    /**
     * Generates a new API ID. This is a hex encoded string (lower-case) with 128 bits of entropy.
     * @return Encoded ID.
     */
    public static String generateNewId(){
		// 16 bytes give 32 hex characters.
		return DatatypeConverter.printHexBinary(HmacCryptoLib.generateRandomBytes(16)).toLowerCase(HmacCryptoLib.LOCALE);
    }
    
    /**
     * Generates a new API key. This is a hex encoded string (lower-case) with 512 bits of entropy.
     * @return Encoded key.
     */
    public static String generateNewKey(){
        // 64 bytes give 128 hex characters, decoding back to a 64-byte HMAC key.
        return DatatypeConverter.printHexBinary(HmacCryptoLib.generateRandomBytes(64)).toLowerCase(HmacCryptoLib.LOCALE);
    }

    /**
     * Verifies the calculated signed data against the data that was signed at the client. 
     * 
     * @param authScheme This is the algorithm to use. We only support one currently: "TORBETIX-HMAC-SHA-256"
     * @param expectedKey This is the hex string key that we expect the user to sign with.
     * @param dateStamp This is the date stamp that will be used for the signed data.
     * @param data This should be the data that will be tested for authenticity.
     * @param nonce A "number used once". The fully formatted value that is supplied in the Authorization HTTP header
     * @param clientSignature A fully formatted data value that is supplied in the Authorization HTTP header. 
     * @return true if the signature is verifiably in-order, false if the signature can't be verified.
     * @throws KeySigningException The request expired, or the server signature could not be computed.
     * @throws InvalidKeyException The key can't be used
     * @throws NoSuchAlgorithmException The algorithm requested is invalid
     * @throws UnsupportedEncodingException The data can't be converted to bytes for signing
     */
    public static boolean verifySignature(String authScheme, String expectedKey, String dateStamp,
    		String data, String nonce, String clientSignature) 
    				throws KeySigningException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException{
		
		// Null or empty inputs fail fast with IllegalArgumentException, separate from the
		// KeySigningException used for expiry.
		if (clientSignature == null || clientSignature.isEmpty()) 
		{
			throw new IllegalArgumentException("Client Signature Invalid");
		}
		if (nonce == null || nonce.isEmpty()){
			throw new IllegalArgumentException("Invalid nonce value");
		}
        // The freshness check runs before any HMAC is computed, so stale requests fail without
        // signing work. A non-numeric stamp escapes as NumberFormatException, not
        // KeySigningException.
        if (dateStamp == null || dateStamp.isEmpty() || (!requestTimeInRange(dateStamp,allowTimeRangeInSeconds))){
            throw new KeySigningException("Request expired");
        }
        String serverSignature = null;
        // Scheme is checked case-sensitively; a null scheme reaches the else branch.
        if (TORBETIX_HMAC_SHA_256.equals(authScheme)){
        	// Signed with the client's own dateStamp and nonce strings; only the key comes from
        	// the server.
        	serverSignature = DatatypeConverter.printHexBinary(
        			HmacCryptoLib.signRequest(expectedKey, data, dateStamp, nonce)
        				).toLowerCase(HmacCryptoLib.LOCALE);
           
        } else {
        	throw new IllegalArgumentException("Unsupported Authorization Scheme");
        }
        
        // Both sides are hex-decoded before comparison, so a client signature in upper case still
        // matches.
        if (serverSignature == null || serverSignature.equals("")){
        	throw new KeySigningException("Error verifying signature");
        }
        
        // Compare the decoded signature bytes in constant time.
        return constantTimeCompare(
        		DatatypeConverter.parseHexBinary(clientSignature),
        		DatatypeConverter.parseHexBinary(serverSignature));
    }
}
