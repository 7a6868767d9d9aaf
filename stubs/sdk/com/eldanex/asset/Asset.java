package com.eldanex.asset;

import com.eldanex.container.ContainerPath;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.vocabulary.Term;

import java.util.List;

/**
 * Stand-in for the platform's asset, as AssetServices loads it: whatever the request did not ask
 * for is null.
 */
public class Asset
{
	private final AssetIdentifier _assetId;
	private final int _legacyModelId;
	private final MetadataCollection _metadata;
	private final List<InheritedMetadataCollection> _inherited;
	private final ContentInfo _masterContent;
	private final List<SecurityPolicy> _securityPolicies;
	private final Term[] _vocabTerms;
	private final List<ContainerPath> _paths;

	public Asset(AssetIdentifier assetId, int legacyModelId, MetadataCollection metadata,
			List<InheritedMetadataCollection> inherited, ContentInfo masterContent,
			List<SecurityPolicy> securityPolicies, Term[] vocabTerms, List<ContainerPath> paths)
	{
		_assetId = assetId;
		_legacyModelId = legacyModelId;
		_metadata = metadata;
		_inherited = inherited;
		_masterContent = masterContent;
		_securityPolicies = securityPolicies;
		_vocabTerms = vocabTerms;
		_paths = paths;
	}

	public AssetIdentifier getAssetId() { return _assetId; }
	public int getLegacyModelId() { return _legacyModelId; }
	public MetadataCollection getMetadata() { return _metadata; }
	public List<InheritedMetadataCollection> getInheritedMetadataCollections() { return _inherited; }
	public ContentInfo getMasterContentInfo() { return _masterContent; }
	public List<SecurityPolicy> getSecurityPolicyList() { return _securityPolicies; }
	public Term[] getVocabTerms() { return _vocabTerms; }
	public List<ContainerPath> getPathList() { return _paths; }
}
