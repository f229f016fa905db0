// Stub: stands in for the maker's com.milavel.exception library, which no registry serves.
package com.milavel.exception;

/**
 * An entry that should exist does not.
 */
public class NonExistentEntryException extends Exception
{
}
