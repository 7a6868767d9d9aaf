package com.eldanex.search;

/**
 * Stand-in for the platform's search constants: the public folder tree and its orphans tree.
 */
public class SearchConstants
{
	public static class RootTree
	{
		private final String _treeId;

		RootTree(String treeId)
		{
			_treeId = treeId;
		}

		public String getTreeId()
		{
			return _treeId;
		}
	}

	public static final RootTree PUBLIC_CONTAINER_ROOT = new RootTree("PUBLIC_TREE");
	public static final RootTree PUBLIC_ORPHANS_ROOT = new RootTree("PUBLIC_ORPHANS");
}
