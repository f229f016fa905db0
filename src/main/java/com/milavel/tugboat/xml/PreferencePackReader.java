package com.milavel.tugboat.xml;

import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.Preference;
import com.milavel.tugboat.PreferenceSet;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a preference pack. Extracts from a preference pack all of the preference sets. Access preferences
 * for a given environment.
 */
public class PreferencePackReader
{
    /**
     * 
     * @param inputStream
     * @return List of preference sets
     * @throws IOException
     */
    public List read(InputStream inputStream) throws IOException
    {
        try
        {
            // Any exception from reading the stream or parsing the pack reaches the caller wrapped
            // in HotPotato.
            return read(StreamHelper.toString(inputStream));
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
    
    /**
     * Reads the string, which is a preference pack. Extracts from the preference pack all of the preference
     * sets for the current environment.
     * @param preferencePackAsString 
     * 
     * @return list of preference sets for current environment
     * 
     * @throws IOException
     */
    public List read(String preferencePackAsString) throws IOException
    {
    	// The environment comes from the system property "environment", falling back to
    	// "active.level". If neither is set, null is passed on as the environment.
    	String currentEnvironment = System.getProperty("environment");
    	
    	if (null == currentEnvironment)
    	{
    		currentEnvironment = System.getProperty("active.level");
    	}
    	
    	return read(preferencePackAsString, currentEnvironment);
    }
    
    /**
     * Reads the string, which is a preference pack. Extracts from the preference pack all of the preference
     * sets for the specified environment.
     * 
     * @return list of preference sets for specified environment
     * 
     * @throws IOException
     */
    protected List read(String preferencePackAsString, String environment) throws IOException
    {
        try
    	{
            List preferenceSetList = new ArrayList();
            
        	ExtractPreferenceSetHandler extractPreferenceSetHandler =
        		new ExtractPreferenceSetHandler();
        	
        	// First pass: this parse only collects the names of the preference sets in the pack.
        	ValidatingXmlParser xmlParser = new ValidatingXmlParser(preferencePackAsString, null);
        	xmlParser.setContentHandler(extractPreferenceSetHandler);
        	
        	xmlParser.parseXml();
        	
        	PreferencePackHandler preferencePackHandler = null;
        	List preferenceSetNameList = extractPreferenceSetHandler.getPreferenceSetList();
        	
        	Iterator iter = preferenceSetNameList.iterator();
        	
        	OutputStream outputStream = null;
        	String preferenceSetName = null;
        	PreferenceSet preferenceSet = null;
        	
        	// Second pass: the whole pack is parsed again once per set name, so a pack with N sets
        	// is parsed N + 1 times. The result list keeps the order of the collected names.
        	while (iter.hasNext())
        	{
        		preferenceSetName = (String)iter.next();
        		preferenceSet = new PreferenceSet(preferenceSetName);
        		
        		// Each set gets its own stream and handler so its lines are not mixed with another
        		// set's.
        		outputStream = new ByteArrayOutputStream();
        		
        		preferencePackHandler = new PreferencePackHandler(preferenceSetName, environment, outputStream);
        		
        		xmlParser = new ValidatingXmlParser(preferencePackAsString, null);
        		xmlParser.setContentHandler(preferencePackHandler);
        		
        		xmlParser.parseXml();
        		
        		// The handler's output is one name=value line per preference, which addPreferences
        		// turns back into Preference objects. A set with no lines is still added, with no
        		// preferences.
        		addPreferences(preferenceSet, outputStream.toString());
        		
        		preferenceSetList.add(preferenceSet);
        	}
        	
        	return preferenceSetList;
    	}
        catch (Exception e)
    	{
    		throw new HotPotato(e);
    	}
    }
    
    protected void addPreferences(PreferenceSet preferenceSet, String bufferOfPreferences) throws IOException
    {
        try
        {
            BufferedReader bufferedReader = new BufferedReader(new StringReader(bufferOfPreferences));
            
            String line = null;
            String name = null;
            String value = null;
            int index = -1;
            
            while (null != (line = bufferedReader.readLine()))
            {
                // The split is at the first '=' only. Escape backslashes written by the handler
                // are kept as they are.
                index = line.indexOf("=");
                
                // Lines without '=' are skipped. A line starting with '=' gives an empty name.
                if (index > -1)
                {
                    name = line.substring(0, index);
                    // The rest of the line, including any further '=' signs, is the value.
                    // "atlas=<neighborhood.set><neighborhood name=..." gives the name atlas, and
                    // the value keeps the attribute's '='.
                    value = line.substring(index + 1);
                    
                    // Repeated names are each added; no duplicate check is made here.
                    preferenceSet.getPreferences().add(
                            new Preference(name, value));
                }
            }
        }
        catch (Exception e)
        {
            throw new HotPotato(e);
        }
    }
}
