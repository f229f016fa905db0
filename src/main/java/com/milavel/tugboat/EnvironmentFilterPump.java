/*
 * Filters a preference set XML document down to one environment: run feeds the input through a
 * validating parser whose PreferenceSetHandler writes to the Pump's output stream. The constructor
 * stores the environment name before handing the input to Pump and calling start, because run
 * reads that field.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.xml.PreferenceSetHandler;
import com.milavel.utilities.xml.ValidatingXmlParser;
import com.milavel.utilities.xml.XmlHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class EnvironmentFilterPump extends Pump {
	
	public EnvironmentFilterPump(InputStream inputStream, String environmentName) throws IOException {
		this.environmentName = environmentName;
		super.setInputStream(inputStream);
		super.start();
	}
	
	public void run(InputStream inputStream, OutputStream outputStream) throws IOException {
		try
		{
			XmlHandler xmlHandler = new PreferenceSetHandler(environmentName, outputStream);
			ValidatingXmlParser xmlParser = new ValidatingXmlParser(inputStream, null);
			xmlParser.setContentHandler(xmlHandler);
			xmlParser.parseXml();
		} catch(Throwable throwable) {
			// Any failure, errors included, reaches the caller as a HotPotato whose message is the
			// full stack trace text.
			OutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(out);
			throwable.printStackTrace(writer);
			writer.flush();
			throw new HotPotato(out.toString());
		}
	}
	String environmentName = null;
} // EnvironmentFilterPump
