package com.eldanex.security;

/**
 * Stand-in for the platform's login session: the user it belongs to and whether that user is a
 * system administrator.
 */
public class SecuritySession
{
	private final String _userName;
	private final boolean _systemAdministrator;

	public SecuritySession(String userName, boolean systemAdministrator)
	{
		_userName = userName;
		_systemAdministrator = systemAdministrator;
	}

	public boolean isSystemAdministrator()
	{
		return _systemAdministrator;
	}

	@Override
	public String toString()
	{
		return "SecuritySession[" + _userName + "]";
	}
}
