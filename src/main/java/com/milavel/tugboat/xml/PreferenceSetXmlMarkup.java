/*
 * Element and attribute names of the preference pack XML, held as constants that
 * PreferenceSetHandler compares element qNames against.
 */
package com.milavel.tugboat.xml;

public interface PreferenceSetXmlMarkup
{
    // tags
    public static final String PREFERENCE_PACK_ELEMENT = "preference.pack";
    public static final String PREFERENCE_SET_ELEMENT = "preference.set";
    /**
     * PreferenceSetHandler requires every environment element to come before default.environment.
     */
    public static final String ENVIRONMENT_ELEMENT = "environment";
    // attributes
    public static final String NAME_ATTRIBUTE = "name";
    /**
     * PreferenceSetHandler treats this as on only when the value is yes, in any letter case.
     */
    public static final String EXTEND_DEFAULT_ATTRIBUTE = "extend.default";
    
    // tags
    public static final String PREFERENCE_ELEMENT = "preference";
    // attributes
    public static final String VALUE_ATTRIBUTE = "value";
    
    // tags
    public static final String DEFAULT_ENVIRONMENT_ELEMENT = "default.environment";
    public static final String DEFAULT_PREFERENCE_SET_ELEMENT = "default.preference.set";
}
