package com.eldanex.solr;

import com.eldanex.entity.TeamsIdentifier;

import java.util.BitSet;

/**
 * Stand-in for the platform's Solr naming: a metadata field's Solr name is its id, its traits and a
 * suffix for the kind and data type, and each suffix is a dynamic field of the configset.
 * Traits: 1 domained, 2 sort copy, 3 simple search scope, 4 restricted, 5 cascading.
 */
public class SolrUtils
{
	public static boolean isTextField(String dataType)
	{
		return "CHAR".equals(dataType);
	}

	public static String convertFieldname(TeamsIdentifier fieldId, String dataType, BitSet traits, int kind)
	{
		boolean cascading = traits.get(5);
		// Cascading codes such as "Green^Latinos" are text, whatever the data type.
		String type = cascading || isTextField(dataType) ? "t"
				: "NUMBER".equals(dataType) ? "n" : "DATE".equals(dataType) ? "d" : "s";
		String suffix;
		switch (kind)
		{
			case SolrConstants.INDEX_DYN_FIELD: suffix = type; break;
			case SolrConstants.ISEMPTY_DYN_FIELD: suffix = "e"; break;
			case SolrConstants.DOMAIN_DYN_FIELD: suffix = "dom"; break;
			case SolrConstants.RESTRICTED_DYN_FIELD: suffix = "r"; break;
			case SolrConstants.FACET_DYN_FIELD:
				// A domain field facets on its display values, a number or date on itself; text and
				// cascading paths need a string copy.
				if (traits.get(1) && !cascading)
					return convertFieldname(fieldId, dataType, traits, SolrConstants.DOMAIN_DYN_FIELD);
				suffix = "t".equals(type) ? "f" : type;
				break;
			case SolrConstants.SORT_DYN_FIELD:
				// Domain and cascading fields sort on display text.
				suffix = "so" + (traits.get(1) || cascading ? "t" : type);
				break;
			default:
				throw new IllegalArgumentException("Unknown Solr field kind " + kind);
		}
		StringBuilder traitCode = new StringBuilder();
		traits.stream().forEach(traitCode::append);
		return fieldId.asString().replaceAll("[^A-Za-z0-9]", "_") + "_" + (traitCode.length() == 0 ? "x" : traitCode) + "_" + suffix;
	}

	/** The URL of the configured collection on a Solr server, e.g. http://host:8983/solr/otmm. */
	public static String addCoreNameToSolrUrl(String solrUrl)
	{
		return solrUrl.replaceAll("/+$", "") + "/" + SolrServerWrapper.getCollectionName();
	}
}
