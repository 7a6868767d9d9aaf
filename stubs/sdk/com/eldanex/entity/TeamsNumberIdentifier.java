package com.eldanex.entity;

/**
 * Stand-in for the platform's numeric identifier (vocabulary terms, security policies).
 */
public class TeamsNumberIdentifier extends TeamsIdentifier
{
	public TeamsNumberIdentifier(long id)
	{
		super(Long.toString(id));
	}
}
