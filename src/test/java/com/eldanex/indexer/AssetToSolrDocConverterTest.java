/*
 * Checks, one rule per test, how the converter turns an asset's own and inherited metadata, its
 * content and its container paths into Solr input document fields. Field definitions are built in
 * memory with def, wrapped in MetadataField or MetadataTableField and passed to convertAsset.
 * Expected field names come from SolrUtils.convertFieldname, so the tests compare values under
 * whatever names that method produces. No server or database is involved.
 */
package com.eldanex.indexer;

import static org.junit.Assert.*;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.server.Repository;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

/**
 * The rules by which an asset becomes a Solr document.
 */
public class AssetToSolrDocConverterTest
{
	/**
	 * Builds a field definition whose id also serves as its name; every other flag keeps its
	 * default, and each test switches on only the flags it needs.
	 */
	private static Repository.FieldDef def(String id, String dataType)
	{
		Repository.FieldDef def = new Repository.FieldDef();
		def.id = id;
		def.name = id;
		def.dataType = dataType;
		return def;
	}

	private static MetadataValue plain(String value)
	{
		// Uses the same string as value and display value, with no translations.
		return new MetadataValue(value, value, null);
	}

	/**
	 * Asks SolrUtils for the dynamic field name of an id, data type and kind, with each given
	 * trait index set in a BitSet. The traits must match exactly those the converter derives for
	 * the field, or the lookup lands on a different name and yields null.
	 */
	private static String name(String id, String dataType, int kind, int... traits)
	{
		BitSet bits = new BitSet();
		Arrays.stream(traits).forEach(bits::set);
		return SolrUtils.convertFieldname(new TeamsIdentifier(id), dataType, bits, kind);
	}

	private static SolrInputDocument convert(Asset asset)
	{
		return AssetToSolrDocConverter.convertAsset(asset);
	}

	private static Asset asset(List<InheritedMetadataCollection> inherited, MetadataField... fields)
	{
		// Asset A9 with the given fields and inherited collections, content length 0 and the
		// remaining parts null.
		return new Asset(new AssetIdentifier("A9"), 1, new MetadataCollection(fields), inherited,
				new ContentInfo(0, "ignored"), null, null, null);
	}

	private static Collection<Object> values(SolrInputDocument doc, String field)
	{
		// SolrInputDocument returns null, not an empty list, for a field it lacks, and the
		// assertNull checks rely on that.
		return doc.getFieldValues(field);
	}

	@Test
	public void disabledBlobAndUnsearchableFieldsAreSkipped()
	{
		Repository.FieldDef disabled = def("F.DISABLED", "CHAR");
		disabled.enabled = false;
		Repository.FieldDef hidden = def("F.HIDDEN", "CHAR");
		hidden.searchable = false;
		Repository.FieldDef sortOnly = def("F.SORTONLY", "CHAR");
		sortOnly.searchable = false;
		sortOnly.sortable = true;
		// Four fields: disabled, BLOB typed, unsearchable, and unsearchable but sortable.
		SolrInputDocument doc = convert(asset(null, new MetadataField(disabled, plain("a")),
				new MetadataField(def("F.BLOB", "BLOB"), plain("b")), new MetadataField(hidden, plain("c")),
				new MetadataField(sortOnly, plain("d"))));
		// Being sortable is enough for the last field to be indexed, although it is not
		// searchable.
		assertEquals(List.of("d"), values(doc, name("F.SORTONLY", "CHAR", SolrConstants.INDEX_DYN_FIELD)));
		assertTrue(doc.getFieldNames().stream().noneMatch(n -> n.contains("DISABLED") || n.contains("BLOB") || n.contains("HIDDEN")));
		// Content length 0 sets the empty-content flag to true.
		assertEquals(List.of(true), values(doc, "text_content_empty"));
	}

	@Test
	public void emptyFlagsPerValueAndPerTableRow()
	{
		Repository.FieldDef table = def("F.TABLE", "CHAR");
		table.tabular = true;
		Repository.FieldDef emptyTable = def("F.NOROWS", "CHAR");
		emptyTable.tabular = true;
		// F.NONE has a null value, F.TABLE has three rows with a null in the middle, and F.NOROWS
		// has no rows at all.
		SolrInputDocument doc = convert(asset(null, new MetadataField(def("F.NONE", "CHAR"), null),
				new MetadataTableField(table, Arrays.asList(plain("x"), null, plain("y"))),
				new MetadataTableField(emptyTable, new ArrayList<MetadataValue>())));
		assertEquals(List.of(true), values(doc, name("F.NONE", "CHAR", SolrConstants.ISEMPTY_DYN_FIELD)));
		// One empty flag per row, in row order: x, null, y gives false, true, false. The index
		// field holds only the two non-null values.
		assertEquals(List.of(false, true, false), values(doc, name("F.TABLE", "CHAR", SolrConstants.ISEMPTY_DYN_FIELD)));
		assertEquals(List.of("x", "y"), values(doc, name("F.TABLE", "CHAR", SolrConstants.INDEX_DYN_FIELD)));
		// A table with no rows still gets a single true flag.
		assertEquals(List.of(true), values(doc, name("F.NOROWS", "CHAR", SolrConstants.ISEMPTY_DYN_FIELD)));
	}

	@Test
	public void domainCascadingFacetAndSortValues()
	{
		Repository.FieldDef color = def("F.COLOR", "CHAR");
		color.domained = true;
		color.sortable = true;
		Repository.FieldDef region = def("F.REGION", "CHAR");
		region.cascadingGroupId = "G";
		region.sortable = true;
		Repository.FieldDef title = def("F.TITLE", "CHAR");
		title.sortable = true;
		Repository.FieldDef created = def("F.CREATED", "DATE");
		created.sortable = true;
		// Cascading value with code path "AF^KE": Africa at level 1, Kenya at level 2.
		CascadingDomainValue cascade = new CascadingDomainValue("AF^KE",
				Map.of(1, new DomainValue("Africa"), 2, new DomainValue("Kenya")));
		SolrInputDocument doc = convert(asset(null,
				new MetadataField(color, new MetadataValue(new DomainValue("Orange"), "OR", null)),
				new MetadataField(region, new MetadataValue(cascade, "AF^KE", null)),
				new MetadataField(title, plain("Sunset")),
				new MetadataField(created, new MetadataValue(new Date(0), null, null))));

		// For a domain field the code OR goes to the index field, and the display text Orange goes
		// to the domain and sort fields.
		assertEquals(List.of("OR"), values(doc, name("F.COLOR", "CHAR", SolrConstants.INDEX_DYN_FIELD, 1)));
		assertEquals(List.of("Orange"), values(doc, name("F.COLOR", "CHAR", SolrConstants.DOMAIN_DYN_FIELD, 1)));
		assertEquals(List.of("Orange"), values(doc, name("F.COLOR", "CHAR", SolrConstants.SORT_DYN_FIELD, 1, 2)));

		// Every prefix of the cascading code path is indexed, AF and then AF^KE.
		assertEquals(List.of("AF", "AF^KE"), values(doc, name("F.REGION", "CHAR", SolrConstants.INDEX_DYN_FIELD, 5)));
		assertEquals(List.of("Africa Kenya"), values(doc, name("F.REGION", "CHAR", SolrConstants.DOMAIN_DYN_FIELD, 5)));
		assertEquals(List.of("0\u001fAfrica", "1\u001fAfrica\u001fKenya\u001f"),
				values(doc, name("F.REGION", "CHAR", SolrConstants.FACET_DYN_FIELD, 5)));
		// The sort value joins the level names with a colon.
		assertEquals(List.of("Africa:Kenya"), values(doc, name("F.REGION", "CHAR", SolrConstants.SORT_DYN_FIELD, 2, 5)));

		// A plain sortable text field also gets a facet field holding its value.
		assertEquals(List.of("Sunset"), values(doc, name("F.TITLE", "CHAR", SolrConstants.FACET_DYN_FIELD)));
		assertEquals(List.of("Sunset"), values(doc, name("F.TITLE", "CHAR", SolrConstants.SORT_DYN_FIELD, 2)));
		// new Date(0) is sorted as its UTC ISO-8601 form, 1970-01-01T00:00:00Z.
		assertEquals(List.of("1970-01-01T00:00:00Z"), values(doc, name("F.CREATED", "DATE", SolrConstants.SORT_DYN_FIELD, 2)));
	}

	@Test
	public void restrictedCopiesForScopedRestrictedFieldsThatAreNotPlainText()
	{
		Repository.FieldDef text = def("F.TEXT", "CHAR");
		Repository.FieldDef number = def("F.NUMBER", "NUMBER");
		Repository.FieldDef domain = def("F.DOMAIN", "CHAR");
		domain.domained = true;
		// All three fields get the same restriction and searchable scope, so only their type and
		// domain flag decide whether a restricted copy is made.
		for (Repository.FieldDef def : List.of(text, number, domain))
		{
			def.restrictionId = "R";
			def.searchableScopeId = "1";
		}
		SolrInputDocument doc = convert(asset(null, new MetadataField(text, plain("words")),
				new MetadataField(number, plain("42")),
				new MetadataField(domain, new MetadataValue(new DomainValue("Blue"), "BL", null))));
		// The plain CHAR field gets no restricted copy.
		assertNull(values(doc, name("F.TEXT", "CHAR", SolrConstants.RESTRICTED_DYN_FIELD, 3, 4)));
		// A NUMBER field gets one, holding its raw value.
		assertEquals(List.of("42"), values(doc, name("F.NUMBER", "NUMBER", SolrConstants.RESTRICTED_DYN_FIELD, 3, 4)));
		// A domain field's restricted copy holds the display text Blue, not the code BL.
		assertEquals(List.of("Blue"), values(doc, name("F.DOMAIN", "CHAR", SolrConstants.RESTRICTED_DYN_FIELD, 1, 3, 4)));
	}

	@Test
	public void inheritedFieldsAreNeverSortedNorTranslated()
	{
		Repository.FieldDef own = def("F.OWN", "CHAR");
		own.sortable = true;
		own.multilingual = true;
		Repository.FieldDef inherited = def("F.INHERITED", "CHAR");
		inherited.sortable = true;
		inherited.multilingual = true;
		List<MultilingualMetadataValue> french = List.of(new MultilingualMetadataValue("fr_FR", "bonjour"));
		// Both fields are sortable and multilingual with the same French translation; one is the
		// asset's own, the other sits in an inherited collection.
		SolrInputDocument doc = convert(asset(
				List.of(new InheritedMetadataCollection(List.of(new InheritedMetadataFieldValue(
						new MetadataField(inherited, new MetadataValue("hi", "hi", french)))))),
				new MetadataField(own, new MetadataValue("hello", "hello", french))));
		// The inherited value is still indexed under its plain name.
		assertEquals(List.of("hi"), values(doc, name("F.INHERITED", "CHAR", SolrConstants.INDEX_DYN_FIELD)));
		assertNull(values(doc, name("F.INHERITED", "CHAR", SolrConstants.SORT_DYN_FIELD, 2)));
		// A translated field is named with the locale and an underscore before the dynamic field
		// name.
		assertNull(values(doc, "fr_FR_" + name("F.INHERITED", "CHAR", SolrConstants.INDEX_DYN_FIELD)));
		assertEquals(List.of("hello"), values(doc, name("F.OWN", "CHAR", SolrConstants.SORT_DYN_FIELD, 2)));
		assertEquals(List.of("bonjour"), values(doc, "fr_FR_" + name("F.OWN", "CHAR", SolrConstants.INDEX_DYN_FIELD)));
		// The translated value also gets its own empty flag.
		assertEquals(List.of(false), values(doc, "fr_FR_" + name("F.OWN", "CHAR", SolrConstants.ISEMPTY_DYN_FIELD)));
	}

	@Test
	public void specialFieldsAndContainerHierarchyWithOrphans()
	{
		Repository.FieldDef assetId = def("SYSTEM.FIELD.ASSET_ID", "CHAR");
		assetId.searchableScopeId = "1";
		// Two container paths: one in PUBLIC_TREE through F2 and then F1, the other in tree T9
		// with no containers and true as its second TreeDescriptor argument.
		List<ContainerPath> paths = List.of(
				new ContainerPath(new TreeDescriptor(new TeamsIdentifier("PUBLIC_TREE"), false),
						List.of(new LightContainer(new TeamsIdentifier("F2")), new LightContainer(new TeamsIdentifier("F1")))),
				new ContainerPath(new TreeDescriptor(new TeamsIdentifier("T9"), true), List.of()));
		SolrInputDocument doc = convert(new Container(new AssetIdentifier("F3"), 2,
				new MetadataCollection(new MetadataField[] { new MetadataField(assetId, plain("F3")) }), null,
				new ContentInfo(10, "folder text"), null, null, paths));
		// The id is written both to uoi_id and to uoi_id_key_string.
		assertEquals("F3", doc.getFieldValue("uoi_id"));
		assertEquals("F3", doc.getFieldValue("uoi_id_key_string"));
		// Only T9, the tree built with true, appears in container_tree.
		assertEquals(List.of("T9"), values(doc, "container_tree"));
		// Parents are the first container of each path, and the empty path contributes
		// "+T9+.ORPHANS" in place of a parent.
		assertEquals(List.of("F2", "+T9+.ORPHANS"), values(doc, "container_parents"));
		// The hierarchy lists each path's containers in order, then its tree id between plus
		// signs; for the empty path there is only the orphans entry.
		assertEquals(List.of("F2", "F1", "+PUBLIC_TREE+", "+T9+.ORPHANS"), values(doc, "container_hierarchy"));
		assertEquals(List.of("folder text"), values(doc, "text_content"));
		// Content length 10 with text, so the empty flag is false.
		assertEquals(List.of(false), values(doc, "text_content_empty"));
	}
}
