package com.torbetix.security.apisigning;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public final class ClientCryptoLib {
	/**
	 * Must match ServerCryptoLib.TORBETIX_HMAC_SHA_256 character for character, because both sides
	 * compare schemes with a case-sensitive equals.
	 */
	public static final String TORBETIX_HMAC_SHA_256 = "TORBETIX-HMAC-SHA-256"; 
  
	/**
	 * Private constructor, this is a utility class
	 */
	private ClientCryptoLib() { }
	
	
	/**
	 * Sign the given data. 
	 * 
	 * @param authScheme The authorization scheme. Currently, the only supported
	 * authorization scheme is TORBETIX-HMAC-SHA-256.
	 * 
	 * @param key The hexadecimal encoded API key
	 * 
	 * @param data Arbitrary alphanumeric data that will be signed.
	 * 
	 * @param dateStamp Time stamp of request.
	 * 
	 * @param nonce A unique salt  
	 * 
	 * @return A hexadecimal encoded signature.
	 * 
	 * @throws InvalidKeyException Key is invalid
	 * @throws NoSuchAlgorithmException Invalid crypto algorithm
	 * @throws IllegalStateException The HMAC class failed to initialize.
	 * @throws UnsupportedEncodingException Invalid data string encoding
	 */
	public static String signRequest(String authScheme, String key, String data, String dateStamp, String nonce) 
			throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException{
		
		// The constant is on the left, so a null scheme falls to the else branch and gets an
		// IllegalArgumentException rather than a NullPointerException.
		if (TORBETIX_HMAC_SHA_256.equals(authScheme)){
			// The HMAC-SHA-256 output is 32 bytes, so this yields 64 lower-case hex characters. US
			// locale keeps the case mapping independent of the host default.
			return DatatypeConverter.printHexBinary(
					HmacCryptoLib.signRequest(key, data, dateStamp, nonce)).toLowerCase(HmacCryptoLib.LOCALE);
		} else {
			throw new IllegalArgumentException("Unsupported Auth Scheme");
		}
		
	}
	
	/**
	 * Generates a nonce, also known as a "number used once". This number is designed to be used to create
	 * a unique set of keys for each request. This is a defense to replay attacks.
	 * @return A hexadecimal encoded nonce.
	 */
	public static String generateNonce(){
		return HmacCryptoLib.generateNonce();
	}
	
	/**
	 * Convenience function, creates a string in the expected signed data format.
	 * @param id Hexadecimal encoded API ID
	 * @param httpHost HTTP hostname from URL
	 * @param httpUrl HTTP path from URL
	 * @param httpVerb HTTP verb of request
	 * @return The data string to sign.
	 */
	public static String createSigningData(String id, String httpHost, String httpUrl, String httpVerb){
		// id and host are lower-cased and the verb upper-cased; the URL is kept verbatim because
		// path and query are case-sensitive. For example ("AB12", "Host", "/Path?q=1", "get")
		// gives "id=ab12&host=host&url=/Path?q=1&method=GET". A null argument throws
		// NullPointerException.
		return String.format("id=%s&host=%s&url=%s&method=%s", id.toLowerCase(), httpHost.toLowerCase(), httpUrl, httpVerb.toUpperCase());
	}
	
	/**
	 * Retrieves the value to add as an HTTP header for the "Authorization" header.
	 * 
	 * @param authorizationScheme The scheme to use.
	 * @param apiId A hexadecimal encoded API ID
	 * @param apiKey A hexadecimal encoded API key
	 * @param httpHost HTTP hostname from URL
	 * @param httpUrl HTTP path from URL
	 * @param httpVerb HTTP verb of request
	 * @return The value to supply for an HTTP Authorization header.
	 * 
	 * @throws InvalidKeyException The API key is invalid
	 * @throws NoSuchAlgorithmException Hash algorithm name invalid
	 * @throws UnsupportedEncodingException  Invalid encoding
	 * @throws IllegalStateException Class initialization error 
	 */
	public static String calculateAuthorizationHeader(String authorizationScheme, String apiId, String apiKey, String httpHost, String httpUrl, String httpVerb) 
			throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {
		String signedData = createSigningData(apiId, httpHost, httpUrl, httpVerb);
		// Milliseconds since the epoch, which is the unit ServerCryptoLib.requestTimeInRange
		// expects. This same string is both signed and sent as ts, so it must not be regenerated
		// between the two uses.
		String timestamp = String.valueOf(System.currentTimeMillis());
		// One nonce per header. It must be the value both signed and sent, or the server
		// recomputes a different key.
		String nonce = HmacCryptoLib.generateNonce();
		
		
		// An unsupported scheme throws IllegalArgumentException here, before any header text is
		// built.
		String signature = signRequest(authorizationScheme, apiKey, signedData, timestamp, nonce);
		// Resolves to the five-argument overload by arity; timestamp and nonce take the positions
		// that apiKey and httpHost hold in this method.
		return calculateAuthorizationHeader(authorizationScheme, apiId, timestamp, nonce, signature);
	}
	
	/**
	 * Retrieves the value to add as an HTTP header for the "Authorization" header.
	 * @param authorizationScheme The scheme to use.
	 * @param apiId A hexadecimal encoded API ID
	 * @param timestamp The request time stamp
	 * @param nonce The nonce used to for the request signing key
	 * @param signature The request signature
	 * @return The value to supply for an HTTP Authorization header.
	 * @throws InvalidKeyException The API key is invalid
	 * @throws NoSuchAlgorithmException Hash algorithm name invalid
	 * @throws UnsupportedEncodingException  Invalid encoding
	 * @throws IllegalStateException Class initialization error 
	 */
	public static String calculateAuthorizationHeader(String authorizationScheme, String apiId, String timestamp, String nonce,String signature) 
			throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException, UnsupportedEncodingException {		
				
		// Produces "<scheme> id=<id>,ts=<millis>,nonce=<32 hex>,sig=<64 hex>". Values are inserted
		// unescaped, so none may contain ',' or '='.
		return String.format("%s id=%s,ts=%s,nonce=%s,sig=%s", authorizationScheme, apiId, timestamp, nonce, signature);		
	}
}
