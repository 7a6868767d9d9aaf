package com.eldanex.asset.metadata.services;

import com.eldanex.entity.TeamsIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's request of metadata fields by an asset property: for each value of
 * the property (here the model id), the fields to load.
 */
public class MetadataBasedOnAssetPropertyRequest
{
	private String _propertyName;
	private final Map<TeamsIdentifier, TeamsIdentifier[]> _fieldsByValue = new HashMap<TeamsIdentifier, TeamsIdentifier[]>();

	public String getAssetPropertyName() { return _propertyName; }
	public void setAssetPropertyName(String propertyName) { _propertyName = propertyName; }

	public TeamsIdentifier[] getMetadataFieldsForPropertyValue(TeamsIdentifier value)
	{
		return _fieldsByValue.get(value);
	}

	public void setMetadataFieldsForPropertyValue(TeamsIdentifier value, TeamsIdentifier[] fields)
	{
		_fieldsByValue.put(value, fields);
	}
}
