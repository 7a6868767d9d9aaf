package com.eldanex.common.prefs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the platform's preferences: reads $TEAMS_HOME/Tresource, a properties file with keys
 * COMPONENT.SECTION.NAME, on every call. A missing key or file gives the default.
 */
public class Preferences
{
	public static String getPreference(String component, String section, String name)
	{
		return getPreference(component, section, name, null);
	}

	public static String getPreference(String component, String section, String name, String defaultValue)
	{
		Properties tresource = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(System.getenv("TEAMS_HOME"), "Tresource")))
		{
			tresource.load(in);
		}
		catch (IOException | RuntimeException ex)
		{
			return defaultValue;
		}
		String value = tresource.getProperty(component + "." + section + "." + name);
		return value == null ? defaultValue : value.trim();
	}

	public static int getIntPreference(String component, String section, String name, int defaultValue)
	{
		String value = getPreference(component, section, name);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}
}
