package com.eldanex.indexer;

import com.eldanex.entity.TeamsIdentifier;

import java.util.Comparator;

/**
 * Used to sort TeamsIdentifiers by their string form.
 */
public class TeamsIdentifierComparator implements Comparator<TeamsIdentifier> {

  @Override
  public int compare(TeamsIdentifier a, TeamsIdentifier b) {
    // Sorts lexicographically by string form, so "10" comes before "9".
    return a.toString().compareTo(b.toString());
  }
}
