package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's metadata model: id, legacy id and categories.
 */
public class MetadataModel
{
	private final TeamsIdentifier _id;
	private final int _legacyId;
	private final MetadataCategory[] _categories;

	public MetadataModel(TeamsIdentifier id, int legacyId, MetadataCategory[] categories)
	{
		_id = id;
		_legacyId = legacyId;
		_categories = categories;
	}

	public TeamsIdentifier getId() { return _id; }
	public int getLegacyId() { return _legacyId; }
	public MetadataCategory[] getCategories() { return _categories; }
}
