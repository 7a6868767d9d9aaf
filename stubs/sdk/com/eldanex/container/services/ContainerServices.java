package com.eldanex.container.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Media Management server's folder service: children and descendants come from
 * the paths of the assets in the repository file; a folder that is not there gives null.
 */
public class ContainerServices
{
	private static final ContainerServices INSTANCE = new ContainerServices();

	public static ContainerServices getInstance()
	{
		return INSTANCE;
	}

	/** The assets whose direct parent is the folder, from position start, count of them (-1: all). */
	public List<TeamsIdentifier> getChildrenIdsAllVersions(AssetIdentifier folderId, int start, int count,
			SecuritySession session) throws BaseTeamsException
	{
		List<TeamsIdentifier> children = prv_idsBelow(folderId, true, session);
		if (children == null)
			return null;
		int end = count < 0 ? children.size() : Math.min(children.size(), start + count);
		return new ArrayList<TeamsIdentifier>(children.subList(Math.min(start, end), end));
	}

	/** The assets below the folder at any depth. */
	public List<TeamsIdentifier> getAllDescendantIdsAllVersions(AssetIdentifier folderId, SecuritySession session)
			throws BaseTeamsException
	{
		return prv_idsBelow(folderId, false, session);
	}

	private List<TeamsIdentifier> prv_idsBelow(AssetIdentifier folderId, boolean directOnly, SecuritySession session)
			throws BaseTeamsException
	{
		Repository repository = Repository.read(session);
		if (repository.findAsset(folderId.asString()) == null)
			return null;
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		for (Repository.AssetDef asset : repository.assets)
		{
			if (asset.paths == null)
				continue;
			for (Repository.PathDef path : asset.paths)
			{
				List<String> above = directOnly ? path.parents.subList(0, Math.min(1, path.parents.size())) : path.parents;
				if (above.contains(folderId.asString()))
				{
					ids.add(new TeamsIdentifier(asset.id));
					break;
				}
			}
		}
		return ids;
	}
}
