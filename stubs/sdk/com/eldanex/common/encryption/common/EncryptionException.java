package com.eldanex.common.encryption.common;

/**
 * Stand-in for the platform's decryption failure.
 */
public class EncryptionException extends Exception
{
	public EncryptionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
