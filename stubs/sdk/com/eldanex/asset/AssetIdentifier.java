package com.eldanex.asset;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's asset identifier.
 */
public class AssetIdentifier extends TeamsIdentifier
{
	public AssetIdentifier(String id)
	{
		super(id);
	}
}
