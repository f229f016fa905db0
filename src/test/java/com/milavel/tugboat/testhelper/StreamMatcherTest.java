/*
 * Tests StreamMatcher through EasyMock MockControl mocks of the nested StreamHolder interface.
 * Each test records expected calls with fresh ByteArrayInputStreams, switches to replay, repeats
 * the calls with new streams and then verifies. Matching can therefore succeed only by comparing
 * stream contents. The mismatch tests expect the mock to throw AssertionFailedError at the
 * unexpected call.
 */
package com.milavel.tugboat.testhelper;

import com.milavel.aqueduct.pipedream.FatPipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.easymock.MockControl;

public class StreamMatcherTest extends TestCase
{
	/**
   * Construct the test.
   * 
   * @param name
   *          Name of the test.
   * 
   */
  public StreamMatcherTest(String name)
  {
      super(name);
  }
  
	/**
	 * Filled by the first test through classForName and reused by every later test.
	 */
	static Class streamHolderClass;
	
	/**
	 * Mocked interface with a call taking only a stream, a call taking a stream and a String, and
	 * a call returning a stream.
	 */
	interface StreamHolder
	{
		public void setStream(InputStream stream);
		
		public void setStreamAndString(InputStream stream, String string);
		
		public InputStream getStream();
	}
	
  public void testArgumentMatches()
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	// The call is recorded with one stream and replayed with another holding equal bytes.
  	// ByteArrayInputStream keeps Object's equals, so a plain equality check on these distinct
  	// objects would reject the replayed call.
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	
  	behavior.replay();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	
  	// verify fails if a recorded call was not made during replay.
  	behavior.verify();
  }
  
  public void testArgumentMatchesTwice()
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	// Two recorded calls with different contents check that each replayed stream is read and
  	// matched on its own.
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));

  	behavior.replay();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
  	
  	behavior.verify();
  }
  
  public void testArgumentNotMatches()
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	
  	behavior.replay();
  	
  	try
  	{
  		// Different content makes this an unexpected call. The mock throws AssertionFailedError,
  		// which ends the test successfully; reaching fail() means the mismatch went unnoticed.
  		streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
  	}
  	catch(AssertionFailedError e)
  	{
  		return;
  	}
  	fail();
  }
  
  public void testArgumentMatchesOtherObject()
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	// The String argument goes through the inherited comparison while the stream is compared by
  	// content, and both must agree.
  	streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()), "Hello World!");
  	
  	behavior.replay();
  	
  	streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()), "Hello World!");
  	
  	behavior.verify();
  }
  
  public void testArgumentNotMatchesOtherObject()
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()), "Hello World!");
  	
  	behavior.replay();
  	
  	try
  	{
  		// Only the String differs here, so the call must be rejected even though the streams
  		// match.
  		streamHolder.setStreamAndString(new ByteArrayInputStream("Hello World!".getBytes()), "Goodbye World!");
  	}
  	catch(AssertionFailedError e)
  	{
  		return;
  	}
  	fail();
  }

  public void testArgumentMatchesWithGetStream() throws IOException
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	streamHolder.getStream();
  	
  	// The return value is not an argument, so the matcher never reads it and the caller still gets
  	// its data, as the read below checks.
  	behavior.setReturnValue(new ByteArrayInputStream("Hello World!".getBytes()));
  	
  	behavior.replay();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	InputStream inputStream = streamHolder.getStream();
  	
  	assertTrue(inputStream.read() != -1);
  	
  	behavior.verify();
  }
  
  public void testFatPipeReopened()
  throws Exception
  {
  	MockControl behavior = MockControl.createControl(
  			streamHolderClass == null ? (streamHolderClass = classForName("com.milavel.tugboat.testhelper.StreamMatcherTest$StreamHolder")) : streamHolderClass);
  
  	behavior.setDefaultMatcher(new StreamMatcher());
  	StreamHolder streamHolder = (StreamHolder)behavior.getMock();
  	
  	streamHolder.setStream(new ByteArrayInputStream("Hello World!".getBytes()));
  	streamHolder.setStream(new ByteArrayInputStream("Goodbye World!".getBytes()));
  	
  	behavior.replay();
  	
  	// One FatPipe supplies both streams: it is written and closed, then reopened and written
  	// again. Each call's stream must match the content recorded for it.
  	FatPipe pipe = new FatPipe("test");
  	
  	pipe.getOutputStream().write("Hello World!".getBytes());
  	pipe.getOutputStream().close();
  	streamHolder.setStream(pipe.getInputStream());
  	
  	pipe.reopen();
  	
  	pipe.getOutputStream().write("Goodbye World!".getBytes());
  	pipe.getOutputStream().close();
  	streamHolder.setStream(pipe.getInputStream());
  	
  	behavior.verify();
  }
  
	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the lookup can sit
	 * inside an expression. The name uses the Outer$Inner binary form that Class.forName needs for
	 * a nested type.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
