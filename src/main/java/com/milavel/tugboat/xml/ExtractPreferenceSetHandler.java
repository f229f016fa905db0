package com.milavel.tugboat.xml;

import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Parse to get the preference set names from a Tugboat preference pack. 
 */
public class ExtractPreferenceSetHandler extends XmlHandler {
    
    /**
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(
        String namespaceURI, String localName, String qName, Attributes atts
    ) throws SAXException {
        try {
            // Only preference.set elements are collected; default.preference.set has a different
            // name, so it never adds an entry.
            if (qName.equals("preference.set")) {
                String currentResource = atts.getValue("name"); // NOI18N
                // A preference.set without a name attribute is skipped; duplicate names are kept,
                // in document order.
                if (null != currentResource) {
                    preferenceSetList.add(currentResource);
                }
            }
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }
    
    /**
     * Get the preference set list
     */
    public List getPreferenceSetList() {
        return preferenceSetList;
    }
    
    private List preferenceSetList = new ArrayList();
    
}
