package com.eldanex.solr;

import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Stand-in for the platform's Solr date formatter: Solr's UTC form, e.g. 2024-05-01T10:00:00Z.
 */
public class SolrUtcDateFormatter
{
	public static String formatDate(Date date)
	{
		return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
	}
}
