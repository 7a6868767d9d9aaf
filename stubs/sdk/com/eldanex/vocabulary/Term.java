package com.eldanex.vocabulary;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.util.List;

/**
 * Stand-in for the platform's vocabulary term on an asset: its id and the ids on its path.
 */
public class Term
{
	private final TeamsNumberIdentifier _termId;
	private final List<TeamsNumberIdentifier> _pathIds;

	public Term(TeamsNumberIdentifier termId, List<TeamsNumberIdentifier> pathIds)
	{
		_termId = termId;
		_pathIds = pathIds;
	}

	public TeamsNumberIdentifier getTermId() { return _termId; }
	public List<TeamsNumberIdentifier> getPathIdsList() { return _pathIds; }
}
