package com.milavel.tugboat;

import com.milavel.aqueduct.StreamWriter;
import com.milavel.aqueduct.pipedream.Pump;
import com.milavel.exception.HotPotato;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * <p>A pump that filters properties of the form
 * <ul>
 * <li>key</li> Value a
 * <li>key</li> Value b
 * <li>DEV.key</li> Value c
 * <li>PROD.key</li> Value d
 * </ul>
 * </p>
 * <p>
 * If the environment name is DEV, only the lines prefixed with DEV. are passed on,
 * with the prefix removed, so key would be Value c.
 * Without an environment name the input is passed on unchanged.
 * </p>
 */

public class PropertyFilterPump extends Pump {

	private String environmentPrefix = null;
	
	public PropertyFilterPump(InputStream input, String environmentName) throws IOException{
		super();
		// A null or empty environment leaves the prefix null, which makes run pass the input
		// through unchanged.
		if(null != environmentName && environmentName.length() > 0) {
			environmentPrefix = new StringBuffer().append(environmentName).append(".").toString();
		} 
		// The input must be set before start.
		setInputStream(input);
		start();
	}
	
	public void run(InputStream input, OutputStream output) throws IOException {
		try {
			if(null == environmentPrefix) {
				StreamWriter writer = new StreamWriter(output);
				writer.write(input);
				input.close();
				writer.close();

			} else {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line = reader.readLine();
				int environmentPrefixLength = environmentPrefix.length();
				while(null != line) {
					// Unprefixed lines and lines for other environments are dropped, so with DEV
					// set, neither key nor PROD.key appears. Output uses the platform charset and
					// '\n' line ends.
					if(line.startsWith(environmentPrefix)) {
						output.write(line.substring(environmentPrefixLength).getBytes());
						output.write('\n');
					}					
					line = reader.readLine();
				}
				
			}
		} catch (Throwable t) {
		    // The error is printed, then rethrown as HotPotato.
		    t.printStackTrace();
			throw new HotPotato(t);
		}

	}
	
	


}
