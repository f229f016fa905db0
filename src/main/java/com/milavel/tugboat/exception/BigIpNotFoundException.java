/*
 * Exception type extending HotPotato whose three constructors pass a message, a linked exception,
 * or both, straight to the superclass.
 */
package com.milavel.tugboat.exception;

import com.milavel.exception.HotPotato;

public class BigIpNotFoundException extends HotPotato
{
	public BigIpNotFoundException(String message, Exception linked)
	{
		super(message, linked);
	}

	public BigIpNotFoundException(Exception linked)
	{
		super(linked);
	}

	public BigIpNotFoundException(String message)
	{
		super(message);
	}
}
