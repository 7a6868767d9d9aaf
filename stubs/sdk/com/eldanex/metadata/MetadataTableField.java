package com.eldanex.metadata;

import com.eldanex.server.Repository;

import java.util.List;

/**
 * Stand-in for the platform's tabular metadata field: one value per table row.
 */
public class MetadataTableField extends MetadataField
{
	private final List<MetadataValue> _values;

	public MetadataTableField(Repository.FieldDef def, List<MetadataValue> values)
	{
		super(def, null);
		_values = values;
	}

	public List<MetadataValue> getListOfValues()
	{
		return _values;
	}
}
