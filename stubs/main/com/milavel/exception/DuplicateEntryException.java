// Stub: stands in for the maker's com.milavel.exception library, which no registry serves.
package com.milavel.exception;

/**
 * An entry that should be unique exists already.
 */
public class DuplicateEntryException extends Exception
{
}
