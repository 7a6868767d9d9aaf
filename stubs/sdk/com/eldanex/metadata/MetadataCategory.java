package com.eldanex.metadata;

/**
 * Stand-in for the platform's metadata category of a model: its field definitions.
 */
public class MetadataCategory
{
	private final MetadataField[] _fields;

	public MetadataCategory(MetadataField[] fields)
	{
		_fields = fields;
	}

	public MetadataField[] getAllMetadataFields()
	{
		return _fields;
	}
}
