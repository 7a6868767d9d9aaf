package com.eldanex.common.exception;

/**
 * Stand-in for the platform's checked exception: a message id and a message, with an optional cause.
 */
public class BaseTeamsException extends Exception
{
	private final String _messageId;

	public BaseTeamsException(String messageId, String message)
	{
		this(messageId, message, null);
	}

	public BaseTeamsException(String messageId, String message, Throwable cause)
	{
		super(message, cause);
		_messageId = messageId;
	}

	@Override
	public String toString()
	{
		return super.toString() + " [" + _messageId + "]";
	}
}
