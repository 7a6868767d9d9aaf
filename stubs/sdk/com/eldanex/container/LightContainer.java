package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's short form of a folder on a path.
 */
public class LightContainer
{
	private final TeamsIdentifier _originalUoiId;

	public LightContainer(TeamsIdentifier originalUoiId)
	{
		_originalUoiId = originalUoiId;
	}

	public TeamsIdentifier getOriginalUoiId()
	{
		return _originalUoiId;
	}
}
