package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Stand-in for the platform's folder tree descriptor.
 */
public class TreeDescriptor
{
	private final TeamsIdentifier _treeId;
	private final boolean _detached;

	public TreeDescriptor(TeamsIdentifier treeId, boolean detached)
	{
		_treeId = treeId;
		_detached = detached;
	}

	public TeamsIdentifier getTreeId() { return _treeId; }
	public boolean isDetached() { return _detached; }
}
