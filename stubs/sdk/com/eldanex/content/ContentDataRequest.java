package com.eldanex.content;

/**
 * Stand-in for the platform's content loading options. This stand-in keeps no storage attributes,
 * so the option changes nothing here.
 */
public class ContentDataRequest
{
	public void setLoadStorageAttributes(boolean load)
	{
	}
}
