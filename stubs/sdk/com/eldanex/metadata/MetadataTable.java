package com.eldanex.metadata;

/**
 * Stand-in for the platform's metadata table: its table fields.
 */
public class MetadataTable
{
	private final MetadataTableField[] _fields;

	public MetadataTable(MetadataTableField[] fields)
	{
		_fields = fields;
	}

	public MetadataTableField[] getTableFields()
	{
		return _fields;
	}
}
