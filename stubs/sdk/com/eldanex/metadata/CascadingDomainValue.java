package com.eldanex.metadata;

import java.util.Map;

/**
 * Stand-in for the platform's cascading domain value: the codes joined by "^" and the domain value
 * of each level, keyed from 1.
 */
public class CascadingDomainValue
{
	private final String _fieldValue;
	private final Map<Integer, DomainValue> _elementValues;

	public CascadingDomainValue(String fieldValue, Map<Integer, DomainValue> elementValues)
	{
		_fieldValue = fieldValue;
		_elementValues = elementValues;
	}

	public Object getFieldValue() { return _fieldValue; }
	public Map<Integer, DomainValue> getElementValues() { return _elementValues; }
}
