/*
 * Hands out a Faucet for a key: a Faucet bound with rebind is returned as is, any other key gets a
 * new NioFaucet, and clean drops every binding.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.NioFaucet;

import java.util.HashMap;

public class FaucetFactory
{
	public static Faucet getObject(String key) {
		Object newObject = mockObjectBindings.get(key);
		if(null == newObject)
			newObject = new NioFaucet();
		return (Faucet)newObject;
	} // getObject
	
	public static void clean() {
		mockObjectBindings.clear();
	} // clean
	
	public static void rebind(String key, Faucet newObject) {
		mockObjectBindings.put(key, newObject);
	} // rebind

	private static HashMap mockObjectBindings = new HashMap();
	public static final String DEFAULT = "default";
} // FaucetFactory
