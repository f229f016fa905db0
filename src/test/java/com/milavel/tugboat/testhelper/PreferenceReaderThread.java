/*
 * Test thread that runs repeatCount times. Each time, it loads a bundle through Tugboat.getBundle
 * with a new PreferenceClassLoader and reads one property. The first exception stops the loop and
 * is kept for getException. Read it only after join(), so the write is visible to the caller.
 */
package com.milavel.tugboat.testhelper;

import com.milavel.tugboat.PreferenceClassLoader;
import com.milavel.tugboat.Tugboat;

import java.util.Locale;
import java.util.ResourceBundle;

public class PreferenceReaderThread extends Thread
{
    private String bundleName = null;

    private String propertyName = null;

    private Exception exception = null;
    
    private int repeatCount = 0;

    public PreferenceReaderThread(String bundleName, String propertyName, int repeatCount)
    {
        this.bundleName = bundleName;
        this.propertyName = propertyName;
        this.repeatCount = repeatCount;
    }

    public void run()
    {
        try
        {
        	// A repeatCount of zero or less performs no reads and leaves exception null.
        	for(int index = 0; index < repeatCount; index++)
        	{
                ResourceBundle bundle = Tugboat.getBundle(bundleName, Locale.getDefault(), new PreferenceClassLoader());
                // A missing key throws MissingResourceException here, which ends the loop.
                bundle.getString(propertyName);
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
            exception = e;
        }
    }

    public Exception getException()
    {
        return exception;
    }
}
