/*
 * Holds one preference as a name and value, either of which may be null; equals and hashCode both
 * use the two fields, so equal preferences hash alike.
 */
package com.milavel.tugboat;

/**
 * One name and value of a preference set.
 */
public class Preference
{
  String name = null;
  String value = null;

  public Preference(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public boolean equals(Object o)
  {
    if(this == o) return true;
    if(!(o instanceof Preference)) return false;

    final Preference preference = (Preference)o;

    if(name != null ? !name.equals(preference.name) : preference.name != null) return false;
    if(value != null ? !value.equals(preference.value) : preference.value != null) return false;

    return true;
  }

  public int hashCode()
  {
    int result;
    result = (name != null ? name.hashCode() : 0);
    // The name's hash is multiplied by 29 before the value's is added: name "a" (hash 97) with a
    // null value gives 2813.
    result = 29 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  public String toString()
  {
    return name + "=" + value;
  }

}
