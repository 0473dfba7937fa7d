package com.torbetix.security.apisigning;

/**
 * Checked, so callers of verifySignature must handle an expired timestamp or a failed signature
 * explicitly.
 */
public class KeySigningException extends Exception {
	/**
	 * Serialization version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Signing Exception. This indicates an expired request timestamp or a failure to compute the signature.
	 * @param s Exception message
	 */
	public KeySigningException (String s)
	{
		super(s);
	}
}
