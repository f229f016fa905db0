/*
 * Streams, as properties-style name=value lines, the preferences of one named preference set and
 * environment from a preference pack as the SAX parser reports elements. startElement sets flags
 * for which set and environment are in scope and starts a value buffer for each preference.
 * characters and nested markup fill that buffer, and endElement of a preference calls
 * writeNameValuePair. Because preference.set must come before default.preference.set and
 * environment before default.environment, and only the first value of each name is written,
 * specific values win and defaults only fill gaps.
 */
package com.milavel.tugboat.xml;

import com.milavel.exception.HotPotato;
import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Parse a Tugboat preference pack.
 */
public class PreferencePackHandler extends XmlHandler {
    
    /**
     * Constructor
     * 
     * @param preferenceSetName the name of the preference set
     * @param environment the name of the environment
     * @param out an output stream for output of the name/value pairs
     */
    public PreferencePackHandler(
        String preferenceSetName, String environment, OutputStream out
    ) {
        // The stream is only written to, never closed here, so the caller keeps ownership of it.
        this.preferenceSetName = preferenceSetName;
        this.environment = environment;
        this.out = out;
    }
    
    /**
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(
        String namespaceURI, String localName, String qName, Attributes atts
    ) throws SAXException {
        try {
            if (qName.equals("preference.set")) {
                // A preference.set after default.preference.set would be read after the defaults
                // were already written, which would break the first-value-wins order.
                if (inDefaultPreferenceSet) {
                    throw new SAXException(
                        "preference.set elements must preceed default.preference.set element"
                    );
                }
                String currentResource = atts.getValue("name"); // NOI18N
                // A set without a name attribute never matches, even when preferenceSetName is
                // null.
                if (null != currentResource && 
                    currentResource.equals(preferenceSetName)) {
                    inTargetPreferenceSet = true;
                    found = true;
                    // Only the value "yes", in any letter case, turns inheritance on; an absent
                    // attribute or any other text turns it off.
                    String extendDefault = atts.getValue("extend.default");
                    if (null != extendDefault && 
                        "yes".equals(extendDefault.toLowerCase())) {
                        preferenceSetExtendDefault = true;
                    } else {
                        preferenceSetExtendDefault = false;
                    }
                }
            } else if (qName.equals("default.preference.set")) {
                // inDefaultEnvironment is cleared here because a default.environment seen inside
                // an earlier preference.set leaves it set.
                inDefaultPreferenceSet = true;
                inDefaultEnvironment = false;
            }
            
            // Elements are only looked at inside the target set, or inside the default set when
            // the target set allows inheritance; preferenceSetExtendDefault starts true, so a pack
            // without the target set still yields its defaults.
            if (inTargetPreferenceSet ||
                inDefaultPreferenceSet && preferenceSetExtendDefault) {
                if (qName.equals("environment")) {
                    if (inDefaultEnvironment) {
                        throw new SAXException(
                            "environment elements must preceed default.environment element"
                        );
                    }
                    // With a null environment no environment element matches, so preferences come
                    // only from default.environment elements.
                    if (null != environment &&
                        environment.equals(atts.getValue("name"))) {
                        inTargetEnvironment = true;
                        String extendDefault = atts.getValue("extend.default");
                        if (null != extendDefault &&
                            "yes".equals(extendDefault.toLowerCase())) {
                            environmentExtendDefault = true;
                        } else {
                            environmentExtendDefault = false;
                        }
                    }
                } else if (qName.equals("preference")) {
                    // A fresh buffer per in-scope preference drops any text left from the previous
                    // one; a value attribute becomes the start of that text.
                    if (inTargetEnvironment ||
                        inDefaultEnvironment && environmentExtendDefault) {
                        currentName = atts.getValue("name"); // NOI18N
                        currentValueBuffer = new StringBuffer();
                        isXmlValue = false;
                        if (null != atts.getValue("value")) {
                            currentValueBuffer.append(atts.getValue("value"));
                        }
                    }
                } else if (qName.equals("default.environment")) {
                    // Marks that every following preference in this set belongs to the fallback
                    // environment.
                    inDefaultEnvironment = true;
                } else if ((inTargetEnvironment ||
                           inDefaultEnvironment && environmentExtendDefault) &&
                            null != currentValueBuffer) {
                    // Any other element inside an in-scope preference is copied back as markup
                    // text, so the value holds an XML fragment and is later written without
                    // escaping; for example an element b with attribute x="1" becomes <b x="1">.
                    isXmlValue = true;
                    currentValueBuffer.append("<"); // NOI18N
                    currentValueBuffer.append(qName);
                    for (int i = 0; i < atts.getLength(); i++) {
                        if (null != atts.getQName(i)) {
                            currentValueBuffer.append(" "); // NOI18N
                            currentValueBuffer.append(atts.getQName(i));
                            currentValueBuffer.append("=\""); // NOI18N
                            currentValueBuffer.append(atts.getValue(i));
                            currentValueBuffer.append("\""); // NOI18N
                        }
                    }
                    currentValueBuffer.append(">"); // NOI18N
                }
            }
        } catch (Exception ex) {
            // Any failure, including a null qName, leaves the parse as a SAXException.
            throw new SAXException(ex);
        }
    }

    /**
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) 
        throws SAXException {
        try {
            // Text counts only when both the set and the environment are in scope and a preference
            // buffer is open, so text between preferences is ignored.
            if ((inTargetPreferenceSet || inDefaultPreferenceSet &&
                preferenceSetExtendDefault) &&
                (inTargetEnvironment || inDefaultEnvironment &&
                environmentExtendDefault) &&
                null != currentValueBuffer) {
                
                String characters = new String(ch, start, length);
                // Chunks that are only whitespace, such as indentation, are dropped; a chunk with
                // other characters is kept whole, spaces included.
                if (characters.trim().length() > 0) {
                    currentValueBuffer.append(ch, start, length);
                }
            }
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {
        try {
            if (inTargetPreferenceSet || inDefaultPreferenceSet &&
                preferenceSetExtendDefault) {
                if (qName.equals("environment")) {
                    // Leaving any environment ends the target environment, so later environments
                    // in the set are not taken for it.
                    inTargetEnvironment = false;
                } else if (qName.equals("preference")) {
                    if (inTargetEnvironment || inDefaultEnvironment && 
                        environmentExtendDefault) {
                        // A preference outside the in-scope environments is ignored, and its
                        // buffer was never opened.
                        writeNameValuePair();
                    }
                } else if (qName.equals("preference.set")) {
                    inTargetPreferenceSet = false;
                } else if ((inTargetEnvironment || inDefaultEnvironment && 
                           environmentExtendDefault) && null != currentValueBuffer) {
                    // Closes the copied markup of a nested element, so <b x="1"> is followed by
                    // </b>.
                    currentValueBuffer.append("</"); // NOI18N
                    currentValueBuffer.append(qName);
                    currentValueBuffer.append(">"); // NOI18N
                }
            }
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }
    
    // Private methods-------------------------------------------------------
    
    /**
     * Write a name/value pair to the output stream
     */
    private void writeNameValuePair() throws IOException {
        try {
            // The first value of a name wins; for example with target set properties/first and
            // environment a, preferenceOne comes from its environment, while goodbye, found only
            // in the default set's default.environment, is still written.
            if (!preferences.containsKey(currentName)) {
                preferences.put(currentName, new Object());
                // The local copy is escaped for output while the field keeps the raw name used as
                // the map key.
                String currentName = this.currentName;
                // Spaces and '=' in a name are escaped unless that escape already appears, so "my
                // key" becomes "my\ key".
                if (currentName.indexOf("\\ ") <= -1) { // NOI18N
                    currentName = currentName.replaceAll(" ", "\\\\ "); // NOI18N
                }
                if (currentName.indexOf("\\=") <= -1) { // NOI18N
                    currentName = currentName.replaceAll("=", "\\\\="); // NOI18N
                }
                
                String currentValue = currentValueBuffer.toString();
                if (!isXmlValue) {
                    // Backslashes are doubled too, unless the value already holds an escaped form,
                    // and line breaks are written as \n and \r.
                    if (currentValue.indexOf("\\\\") <= -1 && currentValue.indexOf("\\ ") <= -1 && currentValue.indexOf("\\=") <= -1) { // NOI18N
                        // With no escape present, "a\b c=d" is written as "a\\b\ c\=d".
                        currentValue = currentValue.replaceAll("\\\\", "\\\\\\\\"); // NOI18N
                    }
                    currentValue = currentValue.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r"); // NOI18N
                    if (currentValue.indexOf("\\ ") <= -1) { // NOI18N
                        currentValue = currentValue.replaceAll(" ", "\\\\ "); // NOI18N
                    }
                    if (currentValue.indexOf("\\=") <= -1) { // NOI18N
                        currentValue = currentValue.replaceAll("=", "\\\\="); // NOI18N
                    }
                }
                // getBytes uses the platform default charset, so non-ASCII text depends on where
                // this runs.
                out.write(currentName.getBytes());
                out.write("=".getBytes());
                out.write(currentValue.getBytes());
                out.write("\n".getBytes());
            }
            // Clearing the buffer ends the preference, so later text is not added to it.
            currentValueBuffer = null;
        } catch (Exception ex) {
            throw new HotPotato(ex);
        }
    }
    
    /**
     * True if the target preference set is found
     */
    public boolean found() {
        // Only becomes true once a preference.set named preferenceSetName has been seen.
        return found;
    }
    
    private boolean found = false;
    private String preferenceSetName = null;
    private String environment = null;
    private OutputStream out = null;
    private String currentName = null; 
    private StringBuffer currentValueBuffer = null;
    /**
     * True once nested markup was copied into the current value, which then skips escaping.
     */
    private boolean isXmlValue = false;
    private boolean inTargetPreferenceSet = false;
    private boolean inDefaultPreferenceSet = false;
    /**
     * Starts true so the default set is read even when the target set never appears.
     */
    private boolean preferenceSetExtendDefault = true;
    private boolean inTargetEnvironment = false;
    private boolean inDefaultEnvironment = false;
    private boolean environmentExtendDefault = true;
    /**
     * Names already written; only the keys are used, as a set.
     */
    private HashMap preferences = new HashMap();
}
