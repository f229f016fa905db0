// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Parses a document with SAX and reports it to the content handler set. Without a DTD the
 * document is only checked for being well formed. With one, it is validated against that DTD,
 * whatever its DOCTYPE names.
 */
public class ValidatingXmlParser
{
	public ValidatingXmlParser(String xml, String dtd)
	{
		this(new InputSource(new StringReader(xml)), dtd);
	}

	public ValidatingXmlParser(InputStream xml, String dtd)
	{
		this(new InputSource(xml), dtd);
	}

	private ValidatingXmlParser(InputSource source, String dtd)
	{
		this.source = source;
		this.dtd = dtd;
	}

	public void setContentHandler(XmlHandler handler)
	{
		this.handler = handler;
	}

	public void parseXml() throws SAXException, IOException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(null != dtd);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.setErrorHandler(new XmlHandler() {
				public void error(SAXParseException e) throws SAXException { throw e; }
			});
			if(null != dtd)
				reader.setEntityResolver(new XmlHandler() {
					public InputSource resolveEntity(String publicId, String systemId) { return new InputSource(new StringReader(dtd)); }
				});
			reader.parse(source);
		}
		catch(ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}

	private final InputSource source;
	private final String dtd;
	private XmlHandler handler = new XmlHandler();
}
