package com.eldanex.asset.services;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.Repository;
import com.eldanex.vocabulary.Term;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Media Management server's asset service: loads assets from the repository file
 * with what the request asks for.
 */
public class AssetServices
{
	private static final AssetServices INSTANCE = new AssetServices();

	public static AssetServices getInstance()
	{
		return INSTANCE;
	}

	/** One entry per requested id, in order; null for an id that is not in the repository. */
	public Asset[] retrieveAssets(RetrieveAssetsCriteria criteria, AssetDataLoadRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		Repository repository = Repository.read(session);
		AssetIdentifier[] ids = criteria.getAssetIds();
		Asset[] assets = new Asset[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			Repository.AssetDef asset = repository.findAsset(ids[i].asString());
			if (asset != null)
				assets[i] = prv_load(repository, asset, request);
		}
		return assets;
	}

	private Asset prv_load(Repository repository, Repository.AssetDef def, AssetDataLoadRequest request)
	{
		boolean multilingual = request.isLoadMultilingualFieldValues();
		MetadataCollection metadata = null;
		if (request.isLoadMetadata())
		{
			Repository.Model model = repository.findModel(def.model);
			List<TeamsIdentifier> wanted = prv_requestedFields(request, model);
			List<MetadataField> fields = new ArrayList<MetadataField>();
			for (Repository.Category category : model == null ? new ArrayList<Repository.Category>() : model.categories)
			{
				for (Repository.FieldDef field : category.fields)
				{
					if (wanted == null || wanted.contains(new TeamsIdentifier(field.id)))
						fields.add(prv_field(field, def.values == null ? null : def.values.get(field.id), multilingual));
				}
			}
			metadata = new MetadataCollection(fields.toArray(new MetadataField[0]));
		}

		List<InheritedMetadataCollection> inherited = null;
		if (request.isLoadInheritedMetadata() && def.inherited != null)
		{
			inherited = new ArrayList<InheritedMetadataCollection>();
			for (Map<String, List<Repository.Value>> source : def.inherited)
			{
				List<InheritedMetadataFieldValue> values = new ArrayList<InheritedMetadataFieldValue>();
				for (Map.Entry<String, List<Repository.Value>> entry : source.entrySet())
				{
					Repository.FieldDef field = repository.findField(entry.getKey());
					if (field != null)
						values.add(new InheritedMetadataFieldValue(prv_field(field, entry.getValue(), multilingual)));
				}
				inherited.add(new InheritedMetadataCollection(values));
			}
		}

		ContentInfo content = null;
		if (request.isLoadAssetContentWithText() && def.content != null)
			content = new ContentInfo(def.content.size, def.content.text);

		List<SecurityPolicy> policies = null;
		if (request.isLoadSecurityPolicies() && def.policies != null)
		{
			policies = new ArrayList<SecurityPolicy>();
			for (Long policy : def.policies)
				policies.add(new SecurityPolicy(new TeamsNumberIdentifier(policy)));
		}

		Term[] terms = null;
		if (request.isLoadVocabularyTerms() && def.terms != null)
		{
			terms = def.terms.stream().map(term -> new Term(new TeamsNumberIdentifier(term.id),
					term.path == null ? null : term.path.stream().map(TeamsNumberIdentifier::new).toList()))
					.toArray(Term[]::new);
		}

		List<ContainerPath> paths = null;
		if (request.isLoadPath() && def.paths != null)
		{
			paths = new ArrayList<ContainerPath>();
			for (Repository.PathDef path : def.paths)
			{
				List<LightContainer> parents = new ArrayList<LightContainer>();
				for (String parent : path.parents)
					parents.add(new LightContainer(new TeamsIdentifier(parent)));
				paths.add(new ContainerPath(new TreeDescriptor(new TeamsIdentifier(path.tree), path.detached), parents));
			}
		}

		AssetIdentifier id = new AssetIdentifier(def.id);
		if (def.folder)
			return new Container(id, def.model, metadata, inherited, content, policies, terms, paths);
		return new Asset(id, def.model, metadata, inherited, content, policies, terms, paths);
	}

	/** The fields the request lists for the asset's model, or null when it asks for all fields. */
	private List<TeamsIdentifier> prv_requestedFields(AssetDataLoadRequest request, Repository.Model model)
	{
		MetadataBasedOnAssetPropertyRequest byProperty = request.getMetadataRetrievalRequest();
		if (byProperty == null || !"metadataModelId".equals(byProperty.getAssetPropertyName()))
			return null;
		TeamsIdentifier[] fields = model == null ? null
				: byProperty.getMetadataFieldsForPropertyValue(new TeamsIdentifier(model.id));
		return fields == null ? new ArrayList<TeamsIdentifier>() : Arrays.asList(fields);
	}

	private MetadataField prv_field(Repository.FieldDef def, List<Repository.Value> values, boolean multilingual)
	{
		List<MetadataValue> converted = new ArrayList<MetadataValue>();
		if (values != null)
		{
			for (Repository.Value value : values)
				converted.add(value == null ? null : prv_value(value, multilingual));
		}
		if (def.tabular)
			return new MetadataTableField(def, converted);
		return new MetadataField(def, converted.isEmpty() ? null : converted.get(0));
	}

	private MetadataValue prv_value(Repository.Value value, boolean multilingual)
	{
		List<MultilingualMetadataValue> translations = new ArrayList<MultilingualMetadataValue>();
		if (multilingual && value.translations != null)
		{
			for (Map.Entry<String, String> entry : value.translations.entrySet())
				translations.add(new MultilingualMetadataValue(entry.getKey(), entry.getValue()));
		}
		if (value.date != null)
			return new MetadataValue(Date.from(Instant.parse(value.date)), value.date, translations);
		if (value.cascade != null)
		{
			Map<Integer, DomainValue> levels = new HashMap<Integer, DomainValue>();
			for (int i = 0; i < value.cascade.size(); i++)
			{
				List<String> shown = value.cascadeDisplay == null ? value.cascade : value.cascadeDisplay;
				levels.put(i + 1, new DomainValue(shown.get(i)));
			}
			String codes = String.join("^", value.cascade);
			return new MetadataValue(new CascadingDomainValue(codes, levels), codes, translations);
		}
		if (value.display != null)
			return new MetadataValue(new DomainValue(value.display), value.value, translations);
		return new MetadataValue(value.value, value.value, translations);
	}
}
