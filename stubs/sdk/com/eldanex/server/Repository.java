package com.eldanex.server;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Media Management server's repository: one JSON file,
 * $TEAMS_HOME/servers/repository.json, read with Jackson on every call, and the sessions that are
 * logged in. The services of this stand-in answer from it.
 */
public class Repository
{
	public static class User { public String name; public String password; public boolean systemAdministrator; }

	public static class FieldDef
	{
		public String id;
		public String name;
		public String dataType = "CHAR";
		public boolean enabled = true;
		public boolean searchable = true;
		public boolean sortable;
		public boolean tabular;
		public boolean domained;
		public boolean multilingual;
		public String cascadingGroupId;
		public String restrictionId;
		public String searchableScopeId;
	}

	public static class Category { public String name; public List<FieldDef> fields = new ArrayList<FieldDef>(); }

	public static class Model { public String id; public int legacyId; public List<Category> categories = new ArrayList<Category>(); }

	/** One value: plain (value), date (ISO instant), domain (value and display), cascading (codes and displays). */
	public static class Value
	{
		public String value;
		public String date;
		public String display;
		public List<String> cascade;
		public List<String> cascadeDisplay;
		public Map<String, String> translations;
	}

	public static class Content { public long size; public String text; }

	public static class TermDef { public long id; public List<Long> path; }

	/** A path of the asset in one folder tree; parents run from the direct parent up to the top. */
	public static class PathDef { public String tree; public boolean detached; public List<String> parents = new ArrayList<String>(); }

	public static class AssetDef
	{
		public String id;
		public int model;
		public boolean folder;
		/** Field id to its values: one for a plain field, one per row for a tabular field. */
		public Map<String, List<Value>> values;
		public List<Map<String, List<Value>>> inherited;
		public Content content;
		public List<Long> policies;
		public List<TermDef> terms;
		public List<PathDef> paths;
	}

	public List<User> users = new ArrayList<User>();
	public List<Model> models = new ArrayList<Model>();
	public List<AssetDef> assets = new ArrayList<AssetDef>();

	private static final Set<SecuritySession> SESSIONS = ConcurrentHashMap.newKeySet();
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static File file()
	{
		return new File(System.getenv("TEAMS_HOME"), "servers/repository.json");
	}

	/** Reads the repository; fails as an unavailable server while the file cannot be read. */
	public static Repository read() throws BaseTeamsException
	{
		try
		{
			return MAPPER.readValue(file(), Repository.class);
		}
		catch (IOException | RuntimeException ex)
		{
			throw new BaseTeamsException("message.error.server.unavailable", "Media Management server is not available", ex);
		}
	}

	/** Reads the repository for a service call, refusing a missing or logged-out session. */
	public static Repository read(SecuritySession session) throws BaseTeamsException
	{
		if (session == null || !SESSIONS.contains(session))
		{
			throw new BaseTeamsException("message.error.session.invalid", "The session is not logged in");
		}
		return read();
	}

	public static void addSession(SecuritySession session)
	{
		SESSIONS.add(session);
	}

	public static boolean removeSession(SecuritySession session)
	{
		return SESSIONS.remove(session);
	}

	public Model findModel(int legacyId)
	{
		for (Model model : models)
		{
			if (model.legacyId == legacyId)
				return model;
		}
		return null;
	}

	public AssetDef findAsset(String id)
	{
		for (AssetDef asset : assets)
		{
			if (asset.id.equals(id))
				return asset;
		}
		return null;
	}

	/** The definition of a field in any model, as inherited metadata comes from other models. */
	public FieldDef findField(String fieldId)
	{
		for (Model model : models)
		{
			for (Category category : model.categories)
			{
				for (FieldDef field : category.fields)
				{
					if (field.id.equals(fieldId))
						return field;
				}
			}
		}
		return null;
	}
}
