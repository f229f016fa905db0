// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
package com.milavel.utilities.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handler that ValidatingXmlParser reports to.
 */
public class XmlHandler extends DefaultHandler
{
}
