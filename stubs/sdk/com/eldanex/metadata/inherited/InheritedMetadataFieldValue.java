package com.eldanex.metadata.inherited;

import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;

/**
 * Stand-in for the platform's inherited value of one field: a single field, or a table.
 */
public class InheritedMetadataFieldValue
{
	private final MetadataField _field;

	public InheritedMetadataFieldValue(MetadataField field)
	{
		_field = field;
	}

	public boolean isTabular() { return _field.isTabular(); }
	public MetadataField getMetadataField() { return _field; }
	public MetadataTable getMetadataTable() { return new MetadataTable(new MetadataTableField[] { (MetadataTableField) _field }); }
}
