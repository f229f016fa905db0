/*
 * Turns one environment's part of a preference XML document, delivered as SAX events, into
 * name=value lines on an output stream. startElement, characters and endElement share flags that
 * track whether parsing is inside the requested environment or inside default.environment. They
 * also share a buffer that collects the current preference's value, including any nested markup
 * rewritten as text. Environment elements must come before default.environment, so the requested
 * environment's values are written first. writeNameValuePair then skips any name it has already
 * written, which lets those values win over the default ones.
 */
package com.milavel.tugboat.xml;

import com.milavel.exception.HotPotato;
import com.milavel.exception.SAXException;
import com.milavel.utilities.xml.XmlHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class PreferenceSetHandler
    extends XmlHandler
{
    /**
     * environment may be null, in which case no environment element matches and only
     * default.environment preferences are written. The handler only writes to out and never
     * flushes or closes it.
     */
    public PreferenceSetHandler ( String environment, OutputStream out )
    {
        this.environment = environment;
        this.out = out;
    }
    
    public void startElement(String namespaceURI, String localName,
                               String qName, Attributes atts)
                        throws SAXException
    {
        try
        {
            if ( qName.equals ( PreferenceSetXmlMarkup.ENVIRONMENT_ELEMENT ) )
            {
                // inDefaultEnvironment is never cleared, so any environment element after
                // default.environment has opened is rejected. This ordering is what lets the
                // first-written target values take precedence over defaults.
                if ( inDefaultEnvironment )
                {
                    throw new SAXException ( "environment elements must preceed default.environment element" );
                }
                // Only the environment whose name attribute equals the requested one is entered.
                // Preferences inside any other environment are ignored, because both flags stay
                // false there.
                if ( null != environment &&
                     environment.equals ( atts.getValue ( PreferenceSetXmlMarkup.NAME_ATTRIBUTE ) ) )
                {
                    inTargetEnvironment = true;
                    // The matched environment must carry extend.default. Attributes.getValue
                    // returns null when the attribute is absent, so the toLowerCase call fails and
                    // the error is rethrown as a SAXException. The comparison ignores case, so YES
                    // or Yes also count.
                    String extendDefault = atts.getValue ( PreferenceSetXmlMarkup.EXTEND_DEFAULT_ATTRIBUTE );
                    if ( extendDefault.toLowerCase ( ).equals ( "yes" ) )
                    {
                        this.extendDefault = true;
                    }
                    else
                    {
                        // Any value other than yes stops default.environment preferences from
                        // being written for the rest of the parse. For example,
                        // extend.default="no" on environment a leaves only a's own preferences.
                        this.extendDefault = false;
                    }
                }
            }
            else if ( qName.equals ( PreferenceSetXmlMarkup.PREFERENCE_ELEMENT ) )
            {
                // start of a preference element
                if ( inTargetEnvironment || inDefaultEnvironment )
                {
                    // A fresh buffer is opened even in default.environment when extendDefault is
                    // false. Its contents are then never written, because endElement checks
                    // extendDefault before writing.
                    currentName = atts.getValue ( PreferenceSetXmlMarkup.NAME_ATTRIBUTE );
                    currentValueBuffer = new StringBuffer ( );
                    // A value attribute seeds the buffer, and any nested elements or text are
                    // appended after it.
                    if ( null != atts.getValue ( PreferenceSetXmlMarkup.VALUE_ATTRIBUTE ) )
                    {
                        currentValueBuffer.append ( atts.getValue ( PreferenceSetXmlMarkup.VALUE_ATTRIBUTE ) );
                    }
                }
            }
            else if ( qName.equals ( PreferenceSetXmlMarkup.DEFAULT_ENVIRONMENT_ELEMENT ) )
            {
                // Never reset in endElement, so the default section is treated as lasting until
                // the end of the document.
                inDefaultEnvironment = true;
            }
            else if ( inTargetEnvironment ||
                      ( inDefaultEnvironment && extendDefault ) )
            {
                // start of an element inside a preference element's value
                if ( null != currentValueBuffer )
                {
                    // write out the start of the preference value element
                    currentValueBuffer.append ( "<" );
                    // The buffer is null outside a preference, so only elements nested inside a
                    // preference are rewritten. Elements between preferences are not copied.
                    currentValueBuffer.append ( qName );
                    
                    // write out the attributes
                    for ( int i=0; i < atts.getLength ( ); i++ )
                    {
                        if ( null != atts.getQName ( i ) )
                        {
                            currentValueBuffer.append ( " " );
                            currentValueBuffer.append ( atts.getQName ( i ) );
                            currentValueBuffer.append ( "=\"" );
                            currentValueBuffer.append ( atts.getValue ( i ) );
                            currentValueBuffer.append ( "\"" );
                        }
                    }
                 
                    // The tag is always closed with > rather than />, and endElement adds the
                    // closing tag. As a result, <neighborhood .../> comes out as <neighborhood
                    // ...></neighborhood>.
                    currentValueBuffer.append ( ">" );
                }
            }
        }
        catch ( Exception e )
        {
            // Every failure, including runtime exceptions, reaches the parser as a SAXException.
            throw new SAXException ( e );
        }
    }

    public void characters(char[] ch, int start, int length)
                        throws SAXException
    {
        try
        {
            if ( ( inTargetEnvironment ||
                   ( inDefaultEnvironment && extendDefault ) ) &&
                 null != currentValueBuffer )
            {
                // characters inside an xml preference value
                String characters = new String ( ch, start, length );
                // Chunks made only of whitespace, such as indentation between nested elements, are
                // dropped. A chunk containing any other character is appended whole, untrimmed and
                // without re-escaping, so text decoded to &amp; goes into the value as &amp;.
                if ( characters.trim ( ).length ( ) > 0 )
                {
                    currentValueBuffer.append ( ch, start, length );
                }
            }
        }
        catch ( Exception e )
        {
            throw new SAXException ( e );
        }
    }

    public void endElement(String namespaceURI, String localName,
                             String qName)
                      throws SAXException
    {
        try
        {
            if ( qName.equals ( PreferenceSetXmlMarkup.ENVIRONMENT_ELEMENT ) )
            {
                // Closing any environment element, whether it matched or not, leaves the target
                // environment.
                inTargetEnvironment = false;
            }
            else if ( qName.equals ( PreferenceSetXmlMarkup.PREFERENCE_ELEMENT ) )
            {
                // end of a preference
                if ( inTargetEnvironment ||
                     ( inDefaultEnvironment && extendDefault ) )
                {
                    // write out the name value pair either going into or out of
                    // default environment
                    writeNameValuePair ( );
                }
            }
            else if ( inTargetEnvironment ||
                      ( inDefaultEnvironment && extendDefault ) )
            {
                // end of an element inside a preference value
                if ( null != currentValueBuffer )
                {
                    // A closing tag is added for every nested element opened in startElement,
                    // which keeps the rewritten value balanced.
                    currentValueBuffer.append ( "</" );
                    currentValueBuffer.append ( qName );
                    currentValueBuffer.append ( ">" );
                }
            }
        }
        catch ( Exception e )
        {
            throw new SAXException ( e );
        }
    }

    /**
     * Writes currentName=value plus a newline in the platform default charset, but only the first
     * time a name is seen. For example, once the target environment writes preferenceOne, a later
     * default preferenceOne is dropped. The buffer is cleared either way.
     */
    private void writeNameValuePair ( ) throws IOException
    {
        try
        {
            if ( ! preferences.containsKey ( currentName ) )
            {
                // The map serves as a set of names already written, and the stored object is only
                // a placeholder.
                preferences.put ( currentName, new Object ( ) );
                out.write ( currentName.getBytes ( ) );
                out.write ( "=".getBytes ( ) );
                out.write ( currentValueBuffer.toString ( ).getBytes ( ) );
                out.write ( "\n".getBytes ( ) );
            }

            // Clearing the buffer keeps text and elements that come after this preference out of
            // it.
            currentValueBuffer = null;
        }
        catch ( Exception e )
        {
            throw new HotPotato ( e );
        }
    }
    
    /**
     * Name of the environment to extract.
     */
    private String environment = null;
    private OutputStream out = null;
    private String currentName = null;
    /**
     * Non-null only from the start of a preference in an active section until writeNameValuePair
     * clears it.
     */
    private StringBuffer currentValueBuffer = null;
    private boolean inTargetEnvironment = false;
    /**
     * Set by default.environment and never cleared.
     */
    private boolean inDefaultEnvironment = false;
    /**
     * Starts true, so when no environment matches, default.environment preferences are still
     * written.
     */
    private boolean extendDefault = true;

    
    // bookkeeping
    private HashMap preferences = new HashMap ( );
}
