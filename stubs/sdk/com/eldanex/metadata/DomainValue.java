package com.eldanex.metadata;

/**
 * Stand-in for the platform's domain value: what the user sees for a code.
 */
public class DomainValue
{
	private final String _displayValue;

	public DomainValue(String displayValue)
	{
		_displayValue = displayValue;
	}

	public String getDisplayValue()
	{
		return _displayValue;
	}
}
