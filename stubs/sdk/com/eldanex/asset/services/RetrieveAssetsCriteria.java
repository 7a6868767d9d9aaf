package com.eldanex.asset.services;

import com.eldanex.asset.AssetIdentifier;

/**
 * Stand-in for the platform's asset retrieval criteria: the ids to load, in order.
 */
public class RetrieveAssetsCriteria
{
	private final AssetIdentifier[] _assetIds;

	public RetrieveAssetsCriteria(AssetIdentifier[] assetIds)
	{
		_assetIds = assetIds;
	}

	public AssetIdentifier[] getAssetIds()
	{
		return _assetIds;
	}
}
