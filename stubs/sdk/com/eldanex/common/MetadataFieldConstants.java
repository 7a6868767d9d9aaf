package com.eldanex.common;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's ids of system metadata fields.
 */
public class MetadataFieldConstants
{
	public static final TeamsIdentifier METADATA_FIELD_ID__ASSET_ID = new TeamsIdentifier("SYSTEM.FIELD.ASSET_ID");
	public static final TeamsIdentifier METADATA_FIELD_ID__SECURITY_POLICIES = new TeamsIdentifier("SYSTEM.FIELD.SECURITY_POLICIES");
}
