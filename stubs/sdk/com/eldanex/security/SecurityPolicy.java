package com.eldanex.security;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Stand-in for the platform's security policy applied to an asset.
 */
public class SecurityPolicy
{
	private final TeamsNumberIdentifier _id;

	public SecurityPolicy(TeamsNumberIdentifier id)
	{
		_id = id;
	}

	public TeamsNumberIdentifier getId()
	{
		return _id;
	}
}
