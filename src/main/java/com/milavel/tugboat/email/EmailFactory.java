/*
 * Hands out EmailInterface instances by name. A binding stored with rebind wins; otherwise every
 * lookup builds a new EmailClient that is not stored. After clean drops all bindings, lookups fall
 * back to EmailClient again.
 */
package com.milavel.tugboat.email;

import java.util.HashMap;

public class EmailFactory
{
	public static final String DEFAULT = "default";
	
	public static EmailInterface getDelegate(String name)
	{
		Object emailClient = fakeBindings.get(name);
				
		if(null == emailClient)
		{
			emailClient = new EmailClient();	
		}
		
		return (EmailInterface)emailClient; 
	}
	
	public static void clean()
	{
		fakeBindings.clear();
	}
		
	public static void rebind(String name, EmailInterface emailClient)
	{
		fakeBindings.put(name, emailClient);
	}
	
	private static HashMap fakeBindings = new HashMap();
}
