package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's metadata of one asset: its fields with their values.
 */
public class MetadataCollection
{
	private final MetadataField[] _fields;

	public MetadataCollection(MetadataField[] fields)
	{
		_fields = fields;
	}

	public MetadataField[] getAllMetadataFields()
	{
		return _fields;
	}

	public MetadataField findElementById(TeamsIdentifier id)
	{
		for (MetadataField field : _fields)
		{
			if (field.getId().equalsId(id))
				return field;
		}
		return null;
	}
}
