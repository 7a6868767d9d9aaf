package com.eldanex.indexer;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;

import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The indexable field ids of one model, sorted and de-duplicated by TeamsIdentifierComparator.
 */
public class ModelFieldSet
{
	private static Log		_Log				= LogFactory.getLog(ModelFieldSet.class);
	
	private TreeSet<TeamsIdentifier>		_myFields;
	private MetadataModel	_myModel;
	
	ModelFieldSet(MetadataModel oModel)
	{
		_myModel = oModel;
		_myFields = new TreeSet<TeamsIdentifier>(new TeamsIdentifierComparator());
	}
	
	public TeamsIdentifier getId()
	{
		return _myModel.getId();
	}
	public int getLegacyId()
	{
		return _myModel.getLegacyId();
	}
	/**
	 * Returns a new array on each call, in comparator order.
	 */
	public TeamsIdentifier[] getMetadataFields()
	{
		TeamsIdentifier[] theFields = new TeamsIdentifier[_myFields.size()];
		
		return _myFields.toArray(theFields);
	}
	
	/**
	 * A field is taken when it is enabled and either searchable, or sortable but not tabular. A
	 * sortable tabular field that is not searchable is left out. Null category or field arrays add
	 * nothing.
	 */
	public void populate() throws BaseTeamsException
	{
		MetadataField[] fields;
		MetadataField field;
		MetadataCategory[] categories = _myModel.getCategories();
		
		//Check for metadata fields in every category in this model.
		//Should we find a way to only get "top" level categories?
		//Can there be any doubt that fields that should be indexed appear in temp?
		if (categories != null)
		{
			for (int categoryIdx = 0; categoryIdx < categories.length; categoryIdx++)
			{
				fields = categories[categoryIdx].getAllMetadataFields();
				
				if (fields != null)
				{
					for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++)
					{
						field = fields[fieldIdx];
						
						// The security-policies field is always excluded, even when it would
						// otherwise qualify.
						if(field.getId().equals(MetadataFieldConstants.METADATA_FIELD_ID__SECURITY_POLICIES)){
							_Log.info("Skipped field " + field.getId().toString());
						}
						else
						if (field.isEnabled() && (field.isSearchable() || (field.isSortable() && !field.isTabular())))
						{
							// false means the comparator matched an id already held, for example
							// the same field listed in two categories.
							boolean added = _myFields.add(field.getId());
							if(added){
								_Log.trace("Added field " + field.getId().toString());
							}else{
								_Log.trace("Field already present " + field.getId().toString());
							}
						}
					}
				}
			}
		}
		
	}

	
	//Adds fields which should always be indexed regardless of search/sort settings
	//but are also not present in the user's model config - system fields main
	//among them.
	public void addFields(TreeSet<TeamsIdentifier> sReqdFields)
	{
		
		// sReqdFields must be non-null.
		for (TeamsIdentifier oId : sReqdFields)
		{
			_myFields.add(oId);
		}
	}
	
}
