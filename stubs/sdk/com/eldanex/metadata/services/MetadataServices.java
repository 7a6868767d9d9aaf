package com.eldanex.metadata.services;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.Repository;

/**
 * Stand-in for the Media Management server's metadata service: the models of the repository file.
 */
public class MetadataServices
{
	private static final MetadataServices INSTANCE = new MetadataServices();

	public static MetadataServices getInstance()
	{
		return INSTANCE;
	}

	public MetadataModel[] retrieveAllModels(SecuritySession session) throws BaseTeamsException
	{
		Repository repository = Repository.read(session);
		MetadataModel[] models = new MetadataModel[repository.models.size()];
		for (int i = 0; i < models.length; i++)
		{
			Repository.Model model = repository.models.get(i);
			MetadataCategory[] categories = new MetadataCategory[model.categories.size()];
			for (int c = 0; c < categories.length; c++)
			{
				MetadataField[] fields = model.categories.get(c).fields.stream()
						.map(def -> new MetadataField(def, null)).toArray(MetadataField[]::new);
				categories[c] = new MetadataCategory(fields);
			}
			models[i] = new MetadataModel(new TeamsIdentifier(model.id), model.legacyId, categories);
		}
		return models;
	}
}
