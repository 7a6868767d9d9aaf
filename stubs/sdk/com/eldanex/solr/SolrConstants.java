package com.eldanex.solr;

/**
 * Stand-in for the platform's Solr constants: server kinds, the kinds of Solr field made from one
 * metadata field, and the fields indexed for every model.
 */
public class SolrConstants
{
	public static final int INDEXING_SVR = 0;
	public static final int SEARCH_SVR = 1;
	public static final int CLOUD_ADMIN_SVR = 2;

	public static final int INDEX_DYN_FIELD = 0;
	public static final int ISEMPTY_DYN_FIELD = 1;
	public static final int DOMAIN_DYN_FIELD = 2;
	public static final int RESTRICTED_DYN_FIELD = 3;
	public static final int FACET_DYN_FIELD = 4;
	public static final int SORT_DYN_FIELD = 5;

	public static final String[] REQUIRED_FIELDS = { "SYSTEM.FIELD.ASSET_ID", "SYSTEM.FIELD.NAME" };
}
