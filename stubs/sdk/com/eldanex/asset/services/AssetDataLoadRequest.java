package com.eldanex.asset.services;

import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.content.ContentDataRequest;

/**
 * Stand-in for the platform's options of what AssetServices loads with each asset. With indexer
 * rules on, vocabulary terms are loaded as the index needs them.
 */
public class AssetDataLoadRequest
{
	private boolean _loadMetadata;
	private boolean _loadInheritedMetadata;
	private boolean _loadSecurityPolicies;
	private boolean _loadVocabularyTerms;
	private boolean _loadPath;
	private boolean _loadContentWithText;
	private boolean _loadMultilingual;
	private boolean _useIndexerRules;
	private MetadataBasedOnAssetPropertyRequest _metadataRequest;

	public boolean isLoadMetadata() { return _loadMetadata; }
	public void setLoadMetadata(boolean load) { _loadMetadata = load; }
	public boolean isLoadInheritedMetadata() { return _loadInheritedMetadata; }
	public void setLoadInheritedMetadata(boolean load) { _loadInheritedMetadata = load; }
	public void setInheritedMetadataRequest(InheritedMetadataLoadRequest request) { }
	public boolean isLoadSecurityPolicies() { return _loadSecurityPolicies; }
	public void setLoadSecurityPolicies(boolean load) { _loadSecurityPolicies = load; }
	public boolean isLoadVocabularyTerms() { return _loadVocabularyTerms || _useIndexerRules; }
	public void setLoadVocabularyTerms(boolean load) { _loadVocabularyTerms = load; }
	public boolean isLoadPath() { return _loadPath; }
	public void setLoadPath(boolean load) { _loadPath = load; }
	public boolean isLoadAssetContentWithText() { return _loadContentWithText; }
	public void setLoadAssetContentWithText(boolean load) { _loadContentWithText = load; }
	public void setResolveThumbnailsForContainers(boolean resolve) { }
	public boolean isLoadMultilingualFieldValues() { return _loadMultilingual; }
	public void setLoadMultilingualFieldValues(boolean load) { _loadMultilingual = load; }
	public void setUseIndexerRules(boolean use) { _useIndexerRules = use; }
	public void setContentDataRequest(ContentDataRequest request) { }
	public MetadataBasedOnAssetPropertyRequest getMetadataRetrievalRequest() { return _metadataRequest; }
	public void setMetadataRetrievalRequest(MetadataBasedOnAssetPropertyRequest request) { _metadataRequest = request; }
}
