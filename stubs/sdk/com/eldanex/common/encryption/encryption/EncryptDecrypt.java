package com.eldanex.common.encryption.encryption;

import com.eldanex.common.encryption.common.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the platform's credential file decryption: this stand-in keeps the text of the
 * credential files Base64-encoded and decodes it.
 */
public class EncryptDecrypt
{
	public static String decryptString(String encrypted) throws EncryptionException
	{
		try
		{
			return new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | NullPointerException ex)
		{
			throw new EncryptionException("Cannot decrypt credential text", ex);
		}
	}
}
