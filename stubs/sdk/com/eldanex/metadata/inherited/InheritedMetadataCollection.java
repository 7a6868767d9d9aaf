package com.eldanex.metadata.inherited;

import java.util.List;

/**
 * Stand-in for the platform's metadata that an asset inherits from one source.
 */
public class InheritedMetadataCollection
{
	private final List<InheritedMetadataFieldValue> _values;

	public InheritedMetadataCollection(List<InheritedMetadataFieldValue> values)
	{
		_values = values;
	}

	public List<InheritedMetadataFieldValue> getInheritedMetadataValues()
	{
		return _values;
	}
}
