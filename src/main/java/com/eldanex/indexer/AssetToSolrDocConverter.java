package com.eldanex.indexer;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.search.SearchConstants;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.solr.SolrConstants;
import com.eldanex.solr.SolrUtcDateFormatter;
import com.eldanex.solr.SolrUtils;
import com.eldanex.vocabulary.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;

/**
 * This class converts assets to indexable SOLR documents.
 */
public class AssetToSolrDocConverter {

	private static final Log _Log = LogFactory
			.getLog(AssetToSolrDocConverter.class);

	private AssetToSolrDocConverter() {

	}

	/**
	 * Converts an Asset to a solr input document.
	 * 
	 * @param theAsset
	 *            the asset
	 * @return SolrInputDocument index document
	 */

	public static SolrInputDocument convertAsset(Asset theAsset) {

		SolrInputDocument solrDoc = new SolrInputDocument();

		// A null asset gives null and not the empty document created above.
		if (theAsset == null) { // just in case.
			_Log.error("Asset has No Unique ID");
			return null; // should never happen!
		}

		// first Asset Metadata Fields
		List<MetadataField> metadataFieldList = new ArrayList<MetadataField>(
				Arrays.asList(theAsset.getMetadata().getAllMetadataFields()));

		// adds all fields rolled up from the metadata (includes tabular)
		for (MetadataField metadataField : metadataFieldList) {

			// don't search or sort hide fields
			addMetadataFields(metadataField, false, solrDoc);

		}

		// second Asset Inherited Fields
		List<InheritedMetadataCollection> inheritedCollectionList = theAsset
				.getInheritedMetadataCollections();
		List<MetadataField> inheritedList = null;
		if (inheritedCollectionList != null) {
			for (InheritedMetadataCollection collection : inheritedCollectionList) {

				// A null collection, or one without values, gives null, and that collection is
				// skipped.
				inheritedList = getInheritedMetadataFieldList(collection);
				if (inheritedList == null) {
					continue;
				}
				for (MetadataField metadataField : inheritedList) {
					addMetadataFields(metadataField, true, solrDoc);
				}

			}
		}

		// third Special Fields
		addSpecialFields(theAsset, solrDoc);

		// fourth Master Content Fields
		boolean noText = true;
		ContentInfo assetContent = theAsset.getMasterContentInfo(); 
		if (assetContent != null && assetContent.getContentSize() > 0L) {
			// possible there is masterContentInfo but not content.
			String textContent = assetContent.getTextContent();
			if (textContent != null && textContent.length() > 0) {
				noText = false;
				solrDoc.addField("text_content",
						textContent);
			}

		}
		// This is always added. It is true when there is no master content, when its size is 0, or
		// when its text is null or empty.
		solrDoc.addField("text_content_empty", noText);

		return solrDoc;

	}

	/**
	 * pull the first Store Value for single value fields.
	 * 
	 * @param value
	 * @return field value
	 */
	public static List<String> getBaseFieldValue(MetadataValue value,
			String dataType) {

		String baseValue = null;
		List<String> valueList = new ArrayList<String>();

		// Dates are written through SolrUtcDateFormatter so that every date is indexed in the same
		// UTC form. A null date still adds one null entry, and the caller then counts that value
		// as empty.
		if (dataType.equals("DATE")) {

			Date theDate = (Date) value.getValue();
			if (theDate != null) {
				baseValue = SolrUtcDateFormatter.formatDate(theDate);
			}
		} else if (value.isCascadingDomainValue()) {
			// Cascading values skip the single-value path and return the full prefix list. That
			// list can be empty, and the value then stays empty.
			return getCascadingCodeHierarchy(value);

		} else {

			baseValue = value.getStringValue();
		}

		valueList.add(baseValue);

		return valueList;
	}

	/**
	 * Gets the cascading code (value) hierarchy as a list of strings delimited
	 * by "^".
	 * 
	 * @param value
	 *            the metadata value
	 * @return the cascading domain value
	 */
	public static List<String> getCascadingCodeHierarchy(MetadataValue value) {

		String codeHierarchy = null;

		List<String> codeList = new ArrayList<String>();

		// Put the whole thing in the string field.
		CascadingDomainValue cascadingValue = (CascadingDomainValue) value
				.getValue();

		if (cascadingValue != null) {

			String fieldValue = (String) cascadingValue.getFieldValue(); // delimited
																			// by
																			// "^"

			String[] pieces = fieldValue.split("\\^");

			// example code return : Green, Green^Latinos, Green^Latinos^Bingo
			StringBuffer tempBuf = new StringBuffer();
			// Each level adds the running prefix, so "Green^Latinos^Bingo" gives "Green",
			// "Green^Latinos" and "Green^Latinos^Bingo". The "^" is appended only between pieces,
			// so no entry ends with it.
			for (int pieceIdx = 0; pieceIdx < pieces.length; pieceIdx++) {

				tempBuf.append(pieces[pieceIdx]);
				codeList.add(tempBuf.toString());

				if (pieceIdx < (pieces.length - 1)) {
					tempBuf.append("^");
				}

			}

		}

		return codeList;
	}

	/**
	 * Gets the cascading domain values joined by the given separator into a
	 * single string. e.g. "Green Latinos Bingo" for a space separator.
	 * 
	 * @param value
	 *            the metadata value
	 * @return the cascading domain values
	 */
	public static List<String> getCascadingDomainValue(MetadataValue value,
			String separator) {

		List<String> domainValueList = new ArrayList<String>();

		// The (pieces) domain value list is not ordered.
		// but the element values map is.

		CascadingDomainValue cascadingValue = (CascadingDomainValue) value
				.getValue();

		if (cascadingValue != null) {

			Map<Integer, DomainValue> valueMap = cascadingValue
					.getElementValues();

			StringBuffer valueBuffer = new StringBuffer();

			boolean first = true;
			// The walk goes by map key starting at 1 and stops at the first missing key or null
			// entry. With {1:Green, 2:Latinos, 3:Bingo} and " " the result is "Green Latinos
			// Bingo".
			for (int key = 1; valueMap.containsKey(key); key++) {

				DomainValue domainValue = valueMap.get(key);

				if (domainValue == null) {
					break;
				}

				if (!first)
					valueBuffer.append(separator);
				valueBuffer.append(domainValue.getDisplayValue());

				first = false;
			}

			// The list always holds exactly one element, which is null when no level was read.
			// Callers rely on this when they take get(0).
			if (first) {
				domainValueList.add(null);
			} else {
				domainValueList.add(valueBuffer.toString());
			}

		} else {
			domainValueList.add(null);
		}

		return domainValueList;
	}

	/**
	 * Gets a string of cascading domain values for the entire path, adds as
	 * many records to the list as there is depth for hierarchy queries.
	 * 
	 * @param value
	 *            the metadata value
	 * @return the cascading domain values
	 */
	public static List<String> getCascadingDomainPaths(MetadataValue value,
			String separator) {

		List<String> domainValueList = new ArrayList<String>();
		int pathDepth = 0; // prefixed to each path entry

		// The (pieces) domain value list is not ordered.
		// but the element values map is.

		CascadingDomainValue cascadingValue = (CascadingDomainValue) value
				.getValue();

		if (cascadingValue != null) {

			Map<Integer, DomainValue> valueMap = cascadingValue
					.getElementValues();

			StringBuffer valueBuffer = new StringBuffer();

			// With separator S and levels Green, Latinos, Bingo this gives "0SGreen",
			// "1SGreenSLatinos" and "2SGreenSLatinosSBingoS". Only the last level gets a trailing
			// S. The depth prefix is decimal, so from depth 10 on it is two digits. An empty map
			// gives an empty list, but a null value gives [null].
			for (int key = 1; valueMap.containsKey(key); key++) {

				DomainValue domainValue = valueMap.get(key);

				valueBuffer.append(separator);

				if (domainValue != null) {

					valueBuffer.append(domainValue.getDisplayValue());

					// at the end so add separator.
					if (!valueMap.containsKey((key + 1))) {
						valueBuffer.append(separator);
					}
				}

				domainValueList.add(pathDepth + valueBuffer.toString());
				pathDepth++;

				// A null level still adds its entry, ending in S, and then stops the walk.
				if (domainValue == null)
					break; // last entry after we add this.

			}

		} else {
			domainValueList.add(null);
		}

		return domainValueList;
	}

	/**
	 * Filters the Asset Id Field from the input array.
	 * 
	 * @param metadataFields
	 *            the metadata fields
	 * @return list of Metadata Fields, not including Asset ID Field.
	 */
	public static List<MetadataField> filterAssetIdField(
			MetadataField[] metadataFields) {

		List<MetadataField> filteredMetadataFieldList = new ArrayList<MetadataField>();

		if (metadataFields == null)
			return filteredMetadataFieldList; // empty list.

		// A null array gives an empty list. Every field except the Asset Id field keeps its order.
		for (int i = 0; i < metadataFields.length; i++) {
			if (!MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID
					.equalsId(metadataFields[i].getId())) {
				filteredMetadataFieldList.add(metadataFields[i]);
			}
		}

		return filteredMetadataFieldList;
	}

	/**
	 * Creates the isempty value list based on the given String values list. If
	 * the element value is null, the correspondent isempty value will be true.
	 * 
	 * @param convertedValueList
	 *            the converted value list
	 * @return the is empty value list
	 */
	public static List<String> getIsEmptyValueList(
			List<String> convertedValueList) {
		List<String> isEmptyValueList = new ArrayList<String>();
		// The result runs parallel to the input: position i is "true" exactly when input i is
		// null.
		for (String value : convertedValueList) {
			if (value == null) {
				isEmptyValueList.add(Boolean.TRUE.toString());
			} else {
				isEmptyValueList.add(Boolean.FALSE.toString());
			}
		}
		return isEmptyValueList;

	}

	/**
	 * add Metadata field to Solr document. If value is tabular, all of its
	 * values are added, otherwise the single field value.
	 * 
	 * @param metadataField
	 *            the metadata field
	 * @param isInherited
	 *            whether the field is inherited
	 * @param solrDoc
	 *            the solr doc
	 */
	private static void addMetadataFields(MetadataField metadataField,
			boolean isInherited, SolrInputDocument solrDoc) {

		BitSet fieldTraits = new BitSet();

		try {

			String dataType = metadataField.getDataType();
			// get field information
			TeamsIdentifier fieldId = metadataField.getId();

			// don't process disabled, Blob and non searchable / sortable
			// fields.
			if (!metadataField.isEnabled() || dataType.equals("BLOB")
					|| (!metadataField.isSearchable() && !metadataField
							.isSortable())) {
				return; // done.
			}

			// the Asset Id field is not indexed here
			if (fieldId.equals(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID)) {
				if (isInherited) {
					_Log.info("Ignoring Inherited Metadata Field "
							+ fieldId.toString()); // should never get here, but
													// just in case.
				}
				return;
			}

			boolean isSortable = false;
			// Sorting needs one value per document. Tabular and inherited fields are therefore
			// never sortable, so the value loop runs once for a sortable field.
			if (metadataField.isSortable() && !metadataField.isTabular()
					&& !isInherited) {
				isSortable = true; // sortable and not inherited.

			}

			// Solr field Names.
			// 1) store the simple search text field name
			if ("1".equals(metadataField.getSearchableScopeId())) {

				// The trait bits are set before any field name is built, because convertFieldname
				// takes them into account. Changing a bit changes every Solr name derived after
				// it.
				fieldTraits.set(3);

			}

			if (metadataField.getRestrictionId() != null) {
				fieldTraits.set(4);

			}
			if (metadataField.isDomained()) {
				fieldTraits.set(1);
			}

			if (metadataField.getCascadingGroupId() != null) {
				fieldTraits.set(5);
			}

			String solrFieldName = SolrUtils.convertFieldname(fieldId,
					dataType, fieldTraits, SolrConstants.INDEX_DYN_FIELD);

			// 2) store the isEmpty string field name
			String solrEmptyField = SolrUtils.convertFieldname(fieldId,
					dataType, fieldTraits, SolrConstants.ISEMPTY_DYN_FIELD);

			// 3) store the domained text field name
			String solrDomainField = null;
			if (metadataField.isDomained()) {

				solrDomainField = SolrUtils.convertFieldname(fieldId, dataType,
						fieldTraits, SolrConstants.DOMAIN_DYN_FIELD);
			}
			String solrCascadeField = null;
			if (metadataField.getCascadingGroupId() != null) {

				solrCascadeField = SolrUtils.convertFieldname(fieldId,
						dataType, fieldTraits, SolrConstants.DOMAIN_DYN_FIELD);
			}

			// 4) store the Restricted Scoped text field name
			String solrRestrictedTextField = null;
			// A restricted copy is made only when bits 3 and 4 are both set, and the field is not
			// a plain text field or is domained or cascading.
			if (fieldTraits.get(3)
					&& fieldTraits
							.get(4)
					&& // make sure restricted field id...
					(!SolrUtils.isTextField(dataType)
							|| // negate simple
							solrCascadeField != null // or domain fields
					|| solrDomainField != null)) {

				solrRestrictedTextField = SolrUtils.convertFieldname(fieldId,
						dataType, fieldTraits,
						SolrConstants.RESTRICTED_DYN_FIELD); // this trait is
																// when we're
																// indexing the
																// secondary
																// copy.

			}

			// copy the solr field names
			// 5) store the field wrapped with quotes for hierarchy facetting
			String facetField = SolrUtils.convertFieldname(fieldId, dataType,
					fieldTraits, SolrConstants.FACET_DYN_FIELD); // default

			// no facet field needed if it matches the index, domain or
			// cascade field name
			if (facetField.compareTo(solrFieldName) == 0
					|| (metadataField.isDomained() && facetField
							.compareTo(solrDomainField) == 0)
					|| (solrCascadeField != null && facetField
							.compareTo(solrCascadeField) == 0)) {

				facetField = null;
			}

			// 6) store the field
			String solrSortField = null;

			if (isSortable) {
				// Bit 2 is set only here, after all the other names have been derived. The index,
				// empty, domain, restricted and facet names therefore never carry it. Moving this
				// line earlier would rename those fields.
				fieldTraits.set(2); // copy to a
									// Sort SQ
									// type
									// field.
				solrSortField = SolrUtils.convertFieldname(fieldId, dataType,
						fieldTraits, SolrConstants.SORT_DYN_FIELD); // default

			}

			List<MetadataValue> valueList = new ArrayList<MetadataValue>();

			if (metadataField.isTabular()) {
				MetadataTableField tabularField = (MetadataTableField) metadataField;

				valueList = tabularField.getListOfValues();

				// An empty table adds one isEmpty=true and then skips the value loop entirely.
				if (valueList.isEmpty())
					solrDoc.addField(solrEmptyField, true); // for tabular, you
															// get a null for
															// empty so don't
															// need to deal with
															// null firstValue
															// field value.

			} else {
				// A non-tabular field always yields one entry, even a null one, so every such
				// field gets an isEmpty flag.
				valueList.add(metadataField.getValue());
			}

			for (MetadataValue value : valueList) {

				boolean isEmpty = true;
				boolean sortIsSet = false;

				if (value != null) {

					// do single values first

					List<String> baseValueList = getBaseFieldValue(value,
							metadataField.getDataType());

					String displayValue = null;

					for (String baseValue : baseValueList) {

						if (baseValue != null) {

							solrDoc.addField(solrFieldName, baseValue);
							isEmpty = false;

							// for simple type fields that have text and using
							// secondary fields add.
							if (facetField != null
									&& (!fieldTraits
											.get(1) && !fieldTraits
											.get(5))) {
								// The facet and restricted copies of the raw value go only to
								// plain fields. Cascading fields get their facet entries from the
								// depth paths further down.
								solrDoc.addField(facetField, baseValue);
							}

							// for simple type fields.
							// make sure to use only the primary values here
							// since
							// tabulars duplicate values across different table
							// field values
							if (isSortable && !sortIsSet
									&& !value.isDomainValue()
									&& !value.isCascadingDomainValue()) {
								// The sort field takes the first non-null value, and only for
								// plain values. Domain values sort on their display value and
								// cascading values on the ":"-joined levels.
								solrDoc.addField(solrSortField, baseValue);
								sortIsSet = true;
							}

							if (solrRestrictedTextField != null
									&& (!fieldTraits
											.get(1) && !fieldTraits
											.get(5))) {
								solrDoc.addField(solrRestrictedTextField,
										baseValue);
							}

						}
					}

					// do cascading
					if (solrCascadeField != null
							&& value.isCascadingDomainValue()) {

						// cascading values pieces. length defines depth.
						String space = " ";
						List<String> elementList = getCascadingDomainValue(
								value, space); // text pieces value
						for (String element : elementList) {

							solrDoc.addField(solrCascadeField, element);
							if (solrRestrictedTextField != null) {
								solrDoc.addField(solrRestrictedTextField,
										element);
							}
						}

						// express pathing in the 0 is above 1 solr field, but
						// it has multiple fields, one per level.
						if (facetField != null) {
							elementList = getCascadingDomainPaths(value, "\u001f");
							for (String element : elementList) {

								solrDoc.addField(facetField, element);
							}
						}

						// cascading values joined by ":" for sorting
						if (isSortable && !sortIsSet) {

							elementList = getCascadingDomainValue(value, ":");
							solrDoc.addField(solrSortField,
									elementList.get(0));
							sortIsSet = true;

						}

					} else if (solrDomainField != null
							&& value.isDomainValue()) {

						// domain table & text fields, both types stored as a
						// string!
						DomainValue domainValue = (DomainValue) value.getValue();
						if (domainValue != null) {

							displayValue = domainValue.getDisplayValue();

							solrDoc.addField(solrDomainField, displayValue);
							if (solrRestrictedTextField != null) {
								solrDoc.addField(solrRestrictedTextField,
										displayValue);
							}

							if (isSortable && !sortIsSet) {

								solrDoc.addField(solrSortField, displayValue);

								sortIsSet = true;
							}

						}
					}

					// Translations are indexed only for the asset's own fields, never for
					// inherited ones.
					if (!isInherited) {
						indexMultilingualValues(solrDoc, metadataField, value,
								solrFieldName, solrEmptyField);
					}

				}

				// One isEmpty flag is added per value. For tabular fields the flags therefore line
				// up with the rows.
				solrDoc.addField(solrEmptyField, isEmpty);

			}

		}

		catch (Exception ex) {
			// A failure skips the rest of this field only. Anything already added for it stays in
			// the document, and the other fields are still converted.
			_Log.error("Unable to convert Asset Field ("
					+ metadataField.getName() + ") to SOLR format.", ex);
		}

	}

	private static void addSpecialFields(Asset theAsset,
			SolrInputDocument solrDoc) {

		Collection<String> solrFieldnames = solrDoc.getFieldNames();
		BitSet fieldTraits = new BitSet();

		// if no Asset metadata
		if (!solrFieldnames.contains("uoi_id")) {
			// This is guarded so that a document already holding uoi_id does not get a second
			// value.
			solrDoc.addField("uoi_id", theAsset
					.getAssetId().asString());

			MetadataField assetIdField = theAsset.getMetadata()
					.findElementById(
							MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID);

			if (assetIdField != null
					&& "1".equals(assetIdField.getSearchableScopeId())) {

				String keywordAssetIdFieldName = "uoi_id_key_string";

				solrDoc.addField(keywordAssetIdFieldName, theAsset.getAssetId()
						.asString());
			}
		}

		// asset security policies
		try {

			fieldTraits.set(1);

			List<SecurityPolicy> secPolicyList = theAsset
					.getSecurityPolicyList();

			String solrFieldname = SolrUtils.convertFieldname(
					MetadataFieldConstants.METADATA_FIELD_ID__SECURITY_POLICIES,
					"CHAR", fieldTraits,
					SolrConstants.INDEX_DYN_FIELD);

			// Policies are skipped when this field name is already in the document. A failure here
			// is logged without the cause, and the asset is still indexed.
			if (secPolicyList != null
					&& !solrFieldnames.contains(solrFieldname)) { // already
																	// done.

				for (SecurityPolicy secPolicy : secPolicyList) {
					solrDoc.addField(solrFieldname, secPolicy.getId()
							.toString());
				}

			}
		} catch (Exception ex) {
			_Log.error("Cannot add Security Metadata Field(s)");
		}

		// Vocabulary
		Term[] terms = theAsset.getVocabTerms();

		if (terms != null) {
			for (Term thisTerm : terms) {

				TeamsNumberIdentifier id = thisTerm.getTermId();
				// The term itself goes to vocab_node, and each id on its path goes to
				// vocab_hierarchy.
				solrDoc.addField("vocab_node",
						id.asString());

				List<TeamsNumberIdentifier> vocabParentList = thisTerm
						.getPathIdsList();
				if (vocabParentList != null) {
					for (TeamsNumberIdentifier thisParentId : vocabParentList) {
						solrDoc.addField(
								"vocab_hierarchy",
								thisParentId.asString());
					}
				}
			}
		}

		// Hierarchy
		List<ContainerPath> parentPathList = theAsset.getPathList();
		if (parentPathList != null) {
			boolean isContainer = theAsset instanceof Container;

			String publicRootId = SearchConstants.PUBLIC_CONTAINER_ROOT
					.getTreeId();
			String publicOrphansId = SearchConstants.PUBLIC_ORPHANS_ROOT
					.getTreeId();

			// all the Tree Ids.
			for (ContainerPath parentPath : parentPathList) {

				// get parents
				List<LightContainer> parentList = parentPath.getParents();

				// get all the attached trees!
				TreeDescriptor treeDescriptor = parentPath.getTreeDescriptor();
				TeamsIdentifier treeId = treeDescriptor.getTreeId();

				// The Root Id convention "+" rootId "+" (.ORPHANS)
				StringBuffer rootIdBuf = new StringBuffer();

				// The root key is "+<treeId>+", with ".ORPHANS" added for detached trees. Tree
				// "T1" gives "+T1+", or "+T1+.ORPHANS" when detached.
				rootIdBuf.append("+");
				rootIdBuf.append(treeId.asString());
				rootIdBuf.append("+");

				if (treeDescriptor.isDetached()) {
					rootIdBuf.append(".ORPHANS");
				}

				// Only containers record their trees, and never the public root or public orphans
				// trees.
				if (isContainer && !publicRootId.equals(treeId.asString())
						&& !publicOrphansId.equals(treeId.asString())) {
					solrDoc.addField("container_tree",
							treeId.asString());
				}

				if (parentList != null && parentList.size() > 0) {

					// add the direct parent.
					LightContainer directParent = parentList.get(0);

					// Element 0 is taken to be the direct parent. All parents go into
					// container_hierarchy.
					TeamsIdentifier directId = directParent.getOriginalUoiId();
					solrDoc.addField(
							"container_parents",
							directId.asString());

					for (LightContainer parent : parentList) {

						TeamsIdentifier parentId = parent.getOriginalUoiId();
						solrDoc.addField(
								"container_hierarchy",
								parentId.asString());
					}
				} else {

					// no parents: add the root (and ORPHANS if detached)
					solrDoc.addField("container_parents",
							rootIdBuf.toString());
				}

				// add the root and the ORPHANS!
				solrDoc.addField("container_hierarchy",
						rootIdBuf.toString());

			}
		}

	}

	/**
	 * Method to get the list of metadata fields for an inherited metadata
	 * collection.
	 * 
	 * @param inheritedCollection
	 * @return list of MetadataFields
	 */
	private static List<MetadataField> getInheritedMetadataFieldList(
			InheritedMetadataCollection inheritedCollection) {

		List<MetadataField> inheritedFieldList = new ArrayList<MetadataField>();

		// get inherited metadata
		if (inheritedCollection == null) {
			return null;
		}

		List<InheritedMetadataFieldValue> inheritedValueList = inheritedCollection
				.getInheritedMetadataValues();

		if (inheritedValueList == null || inheritedValueList.size() == 0) {
			return null;
		}

		// add the fields
		for (InheritedMetadataFieldValue inhValue : inheritedValueList) {

			// Tabular values are flattened into their table fields.
			if (inhValue.isTabular()) {

				// add fields from tabular field
				MetadataTable inhTable = inhValue.getMetadataTable();
				MetadataTableField[] inhFields = inhTable.getTableFields();
				for (MetadataTableField tableField : inhFields) {

					inheritedFieldList.add(tableField);

				}
			} else {
				// add single field
				MetadataField inhField = inhValue.getMetadataField();
				inheritedFieldList.add(inhField);

			}
		}

		return inheritedFieldList;
	}

	private static void indexMultilingualValues(SolrInputDocument solrDoc,
			MetadataField metadataField, MetadataValue value,
			String solrFieldName, String solrEmptyField) {

		if (!metadataField.isMultilingual()) {
			return;
		}

		List<MultilingualMetadataValue> mlValues = value.getMultilingualValues();

		if (mlValues == null || mlValues.isEmpty()) {
			return;
		}

		for (MultilingualMetadataValue mlValue : mlValues) {

			String translation = mlValue.getValue();
			if (translation != null) {
				// The locale id and "_" are put in front of the base index and isEmpty names. Each
				// non-null translation marks its localized field as not empty.
				solrDoc.addField(mlValue.getLocaleId() + "_" + solrFieldName,
						translation);
				_Log.info("field id: " + mlValue.getLocaleId() + "_"
						+ solrFieldName);
				_Log.info("value: " + translation);
				solrDoc.addField(mlValue.getLocaleId() + "_" + solrEmptyField,
						false);
			}

		}
	}

}
