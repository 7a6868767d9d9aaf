package com.eldanex.asset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's map from asset ids to an associated object.
 */
public class AssetIdMap<T>
{
	private final Map<AssetIdentifier, T> _map = new LinkedHashMap<AssetIdentifier, T>();

	public T getAssociatedObjectForAssetId(AssetIdentifier assetId)
	{
		return _map.get(assetId);
	}

	public void putAssetIdAndAssociatedObject(AssetIdentifier assetId, T object)
	{
		_map.put(assetId, object);
	}

	public Set<AssetIdentifier> getAssetIdSet()
	{
		return _map.keySet();
	}

	public void clear()
	{
		_map.clear();
	}
}
