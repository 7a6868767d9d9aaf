package com.eldanex.container;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.vocabulary.Term;

import java.util.List;

/**
 * Stand-in for the platform's folder: an asset that holds other assets.
 */
public class Container extends Asset
{
	public Container(AssetIdentifier assetId, int legacyModelId, MetadataCollection metadata,
			List<InheritedMetadataCollection> inherited, ContentInfo masterContent,
			List<SecurityPolicy> securityPolicies, Term[] vocabTerms, List<ContainerPath> paths)
	{
		super(assetId, legacyModelId, metadata, inherited, masterContent, securityPolicies, vocabTerms, paths);
	}
}
