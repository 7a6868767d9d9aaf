package com.eldanex.entity;

/**
 * Stand-in for the platform's identifier: equal by value, asString() and toString() give the id.
 */
public class TeamsIdentifier
{
	private final String _id;

	public TeamsIdentifier(String id)
	{
		_id = id;
	}

	public String asString()
	{
		return _id;
	}

	public boolean equalsId(TeamsIdentifier other)
	{
		return other != null && _id.equals(other._id);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof TeamsIdentifier && equalsId((TeamsIdentifier) other);
	}

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}

	@Override
	public String toString()
	{
		return _id;
	}
}
