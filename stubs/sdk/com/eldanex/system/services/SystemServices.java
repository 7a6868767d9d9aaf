package com.eldanex.system.services;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.Repository;

/**
 * Stand-in for the Media Management server's system service: answers while the repository file
 * can be read.
 */
public class SystemServices
{
	private static final SystemServices INSTANCE = new SystemServices();

	public static SystemServices getInstance()
	{
		return INSTANCE;
	}

	public String retrieveBaseServerUrl() throws BaseTeamsException
	{
		Repository.read();
		return Repository.file().toURI().toString();
	}
}
