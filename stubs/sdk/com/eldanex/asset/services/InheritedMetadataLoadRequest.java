package com.eldanex.asset.services;

/**
 * Stand-in for the platform's inherited metadata loading options. The repository of this stand-in
 * holds no private inherited metadata, so the option changes nothing here.
 */
public class InheritedMetadataLoadRequest
{
	public void setIgnorePrivateInheritedMetadata(boolean ignorePrivate)
	{
	}
}
