// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities.xml;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.utilities.ClassPathHelper;

import java.io.IOException;

public class DocTypeHelper
{
	/**
	 * The text of a DTD in the dtd package, in the form ValidatingXmlParser takes.
	 */
	public static String convert(String dtdFileName) throws IOException
	{
		return StreamHelper.toString(ClassPathHelper.openStream("dtd", dtdFileName));
	}
}
