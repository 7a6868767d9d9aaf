package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.Repository;

/**
 * Stand-in for the platform's metadata field: its definition in the repository and its value on an
 * asset (null when the field has no value or is only a definition of a model).
 */
public class MetadataField
{
	protected final Repository.FieldDef _def;
	private final MetadataValue _value;

	public MetadataField(Repository.FieldDef def, MetadataValue value)
	{
		_def = def;
		_value = value;
	}

	public TeamsIdentifier getId() { return new TeamsIdentifier(_def.id); }
	public String getName() { return _def.name; }
	public String getDataType() { return _def.dataType; }
	public boolean isEnabled() { return _def.enabled; }
	public boolean isSearchable() { return _def.searchable; }
	public boolean isSortable() { return _def.sortable; }
	public boolean isTabular() { return _def.tabular; }
	public boolean isDomained() { return _def.domained; }
	public boolean isMultilingual() { return _def.multilingual; }
	public String getCascadingGroupId() { return _def.cascadingGroupId; }
	public String getRestrictionId() { return _def.restrictionId; }
	public String getSearchableScopeId() { return _def.searchableScopeId; }
	public MetadataValue getValue() { return _value; }
}
