package com.eldanex.metadata;

import java.util.List;

/**
 * Stand-in for the platform's metadata value: a plain string, a Date, a DomainValue or a
 * CascadingDomainValue, with its string form and its translations.
 */
public class MetadataValue
{
	private final Object _value;
	private final String _stringValue;
	private final List<MultilingualMetadataValue> _multilingualValues;

	public MetadataValue(Object value, String stringValue, List<MultilingualMetadataValue> multilingualValues)
	{
		_value = value;
		_stringValue = stringValue;
		_multilingualValues = multilingualValues;
	}

	public Object getValue() { return _value; }
	public String getStringValue() { return _stringValue; }
	public boolean isDomainValue() { return _value instanceof DomainValue; }
	public boolean isCascadingDomainValue() { return _value instanceof CascadingDomainValue; }
	public List<MultilingualMetadataValue> getMultilingualValues() { return _multilingualValues; }
}
