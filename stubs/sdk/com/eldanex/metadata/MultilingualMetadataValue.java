package com.eldanex.metadata;

/**
 * Stand-in for the platform's translation of a metadata value into one locale.
 */
public class MultilingualMetadataValue
{
	private final String _localeId;
	private final String _value;

	public MultilingualMetadataValue(String localeId, String value)
	{
		_localeId = localeId;
		_value = value;
	}

	public String getLocaleId() { return _localeId; }
	public String getValue() { return _value; }
}
