package com.milavel.tugboat;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.xml.PreferencePackHandler;
import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * PreferencePackFilterPump is responsible for copying the contents of an input 
 * stream to an output stream, updating any found preferences for the given 
 * preference set name.  The <code>preferenceSetName</code> instance attribute
 * is set by the constructor before the pump is started.
 * <p>
 * This pump is responsible for overriding any property settings as specified
 * in its corresponding preference pack XML file.  
 */
public class PreferencePackFilterPump 
	extends Pump
{
    /**
     * Creates a new instance of a PreferencePackFilterPump and starts it.
     * @param input The input stream to read from.
	 * @param preferenceSetName The name of the preference set to override.
     * @param environmentName The name of the environment to copy.
	 * @exception java.io.IOException Raised if an IO Error occurs.
     */
    public PreferencePackFilterPump
    (
        InputStream input,
        String preferenceSetName,
        String environmentName
    ) 
        throws 
            IOException 
    {
        super.setInputStream(input);
		this.preferenceSetName = preferenceSetName;
        this.environmentName = environmentName;
        super.start();
    }

    /**
     * Parses the preference pack read from in, writing the filtered result
     * to out.
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     * @exception java.io.IOException Declared by the pump; any failure is
     * raised as a HotPotato carrying the stack trace.
     */
    public void run(InputStream in, OutputStream out) 
        throws IOException
    {
        try
        {
            XmlHandler handler =
                new PreferencePackHandler
                (
                    preferenceSetName,
                    environmentName,
                    out
                );
            ValidatingXmlParser parser =
                new ValidatingXmlParser(in, null);
            parser.setContentHandler(handler);
            parser.parseXml();
        }
        catch (Throwable t)
        {
            OutputStream buffer = new ByteArrayOutputStream(); 
            PrintWriter writer = new PrintWriter(buffer); 
            t.printStackTrace(writer);
            writer.flush();
            throw new HotPotato(buffer.toString());
        }
    }

	//
	// Private interface
	//
	private String
		preferenceSetName = null;
    private String
        environmentName = null;
}
