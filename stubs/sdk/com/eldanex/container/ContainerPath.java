package com.eldanex.container;

import java.util.List;

/**
 * Stand-in for the platform's path of an asset in one folder tree: the tree and the parents, the
 * direct parent first.
 */
public class ContainerPath
{
	private final TreeDescriptor _tree;
	private final List<LightContainer> _parents;

	public ContainerPath(TreeDescriptor tree, List<LightContainer> parents)
	{
		_tree = tree;
		_parents = parents;
	}

	public TreeDescriptor getTreeDescriptor() { return _tree; }
	public List<LightContainer> getParents() { return _parents; }
}
