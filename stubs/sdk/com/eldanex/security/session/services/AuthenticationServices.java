package com.eldanex.security.session.services;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.Repository;

/**
 * Stand-in for the Media Management server's login service: checks name and password against the
 * users of the repository file.
 */
public class AuthenticationServices
{
	private static final AuthenticationServices INSTANCE = new AuthenticationServices();

	public static AuthenticationServices getInstance()
	{
		return INSTANCE;
	}

	public SecuritySession login(String userName, String password) throws BaseTeamsException
	{
		for (Repository.User user : Repository.read().users)
		{
			if (user.name.equals(userName) && user.password.equals(password))
			{
				SecuritySession session = new SecuritySession(userName, user.systemAdministrator);
				Repository.addSession(session);
				return session;
			}
		}
		throw new BaseTeamsException("message.error.login.failed", "Invalid user name or password for " + userName);
	}

	public void logout(SecuritySession session) throws BaseTeamsException
	{
		if (!Repository.removeSession(session))
		{
			throw new BaseTeamsException("message.error.session.invalid", "The session is not logged in");
		}
	}
}
