/*
 * Checks the text PropertyFilterPump produces, read out in full through StreamHelper, for a
 * matching filter, a null filter and an empty filter.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.StreamHelper;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class PropertyFilterPumpTest extends TestCase {

	/**
	 * The argument is passed on as the JUnit test name.
	 */
	public PropertyFilterPumpTest(String tableSpaceId) {
		super(tableSpaceId);
	}

	/**
	 * With filter "qa", the expected output keeps only the "qa."-prefixed line, drops the prefix,
	 * adds a newline, and drops the unprefixed line.
	 */
	public void testFilter() throws Exception {
		final String content = "hello world\nqa.hello earth";
		final String expected = "hello earth\n";
		final String filter = "qa";
		final String actual =
			StreamHelper.toString(
				new PropertyFilterPump(
					new ByteArrayInputStream(content.getBytes()),
					filter));
		assertEquals(expected, actual);
		}

	/**
	 * A null filter is expected to pass content through unchanged, with no newline added at the
	 * end.
	 */
	public void testNullFilter() throws Exception {
		final String content = "hello world\nqa.hello earth";
		final String expected = "hello world\nqa.hello earth";
		final String filter = null;
		final String actual =
			StreamHelper.toString(
				new PropertyFilterPump(
					new ByteArrayInputStream(content.getBytes()),
					filter));
		assertEquals(expected, actual);
		}

	/**
	 * An empty filter is expected to act like null and leave the content unchanged.
	 */
	public void testEmptyFilter() throws Exception {
		final String content = "hello world\nqa.hello earth";
		final String expected = "hello world\nqa.hello earth";
		final String filter = "";
		final String actual =
			StreamHelper.toString(
				new PropertyFilterPump(
					new ByteArrayInputStream(content.getBytes()),
					filter));
		assertEquals(expected, actual);
		}
	}
