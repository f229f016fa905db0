/*
 * Manual acceptance check that sends one real message through EmailClient. Its name lacks the
 * "test" prefix, so JUnit 3 does not run it automatically.
 */
package com.milavel.tugboat.email;

import junit.framework.TestCase;

public class EmailClientAcceptanceTest extends TestCase
{
	/**
	 * Construct the test.
	 * 
	 * @param name
	 *            Name of the test.
	 *  
	 */
	public EmailClientAcceptanceTest(String name)
	{
		super(name);
	}

	public void xxTestEmail()
	{
		String fromEmail = "noreply@sender.example";
		String message = "this is a test message";

		EmailClient eClient = new EmailClient();
		// send catches every exception, so this call finishes normally even when delivery fails.
		eClient.send("recipient@receiver.example", fromEmail, "test subject", message);
	}	
}
