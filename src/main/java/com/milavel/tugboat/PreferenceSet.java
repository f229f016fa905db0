/*
 * Holds a named, mutable list of preferences. Sets sort by name alone, while equals and hashCode
 * compare both the name and the list contents, so two sets with the same name but different
 * preferences sort as equal yet are not equal.
 */
package com.milavel.tugboat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreferenceSet implements Comparable
{

  String name = null;
  List preferences = new ArrayList();

  public PreferenceSet(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Returns the live list, so callers add preferences by changing it directly.
   */
  public List getPreferences()
  {
    return preferences;
  }

  public int compareTo(Object o)
  {
    if(this == o) return 0;
    if(!(o instanceof PreferenceSet))
    {
      throw new IllegalArgumentException("object " + o.getClass() + " needs to be of type PreferenceSet");
    }
    PreferenceSet otherPreferenceSet = (PreferenceSet)o;
    return name.compareTo(otherPreferenceSet.getName());
  }

  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(!(o instanceof PreferenceSet)) return false;

    final PreferenceSet preferenceSet = (PreferenceSet)o;

    if(name != null ? !name.equals(preferenceSet.name) : preferenceSet.name != null) return false;
    if(preferences != null ? !preferences.equals(preferenceSet.preferences) : preferenceSet.preferences != null) return false;

    return true;
  }

  public int hashCode()
  {
    int result;
    result = (name != null ? name.hashCode() : 0);
    // Multiplies the name hash by 29 and adds the list hash, covering the same two fields that
    // equals compares.
    result = 29 * result + (preferences != null ? preferences.hashCode() : 0);
    return result;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    Iterator iterator = preferences.iterator();
    while(iterator.hasNext())
    {
      buffer.append(iterator.next());
      buffer.append(",");
    }
    // Drops the trailing comma: elements a and b give "name='x' preferences:a,b", and an empty
    // list gives "name='x' preferences:".
    if(buffer.length() > 0)
    {
      buffer.deleteCharAt(buffer.length()-1);
    }
    return "name='" + name + "' preferences:" + buffer.toString();
  }

}
