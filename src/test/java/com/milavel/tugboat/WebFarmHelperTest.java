/*
 * Tests WebFarmHelper, which turns a farm host name into a list of member "host:port" strings by
 * making two requests through the Faucet bound as "default" in FaucetFactory. The first request
 * fetches a target-select page, and the second fetches a text pool listing whose URL carries the
 * bigip value found in that page. Each test records the expected requests on a strict EasyMock
 * control, binds the mock, calls getFarm or forEach, then verifies and cleans the factory. The
 * tests cover caching, stale entries driven by a mock clock, calls to each member in forEach,
 * failed members, empty pools and lookup errors.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.Faucet;
import com.milavel.tugboat.exception.BigIpNotFoundException;
import com.milavel.tugboat.testhelper.StreamMatcher;
import com.milavel.utilities.CurrentTimeFactory;
import com.milavel.utilities.CurrentTimeInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.MockControl;

/**
 * Test for WebFarmHelper.  The default Faucet is replaced by a mock so the
 * BigIp and url lookups can be stubbed out.
 * 
 * <p>Faucet is used to get BigIp related information and url information.
 */
public class WebFarmHelperTest extends TestCase {

	public WebFarmHelperTest(String name) {
		super(name);
	}
	
	protected void setUp() throws Exception {
		// The farm cache is static and shared by every test. If it were not emptied, a host cached
		// by an earlier test would skip the recorded requests, and the strict verify would then
		// fail for unused expectations.
		WebFarmHelper.emptyWebFarmCache();
	}
	
	/**
	 * The pool listing here holds two identical rows, yet the expected result has one entry. This
	 * shows that getFarm collapses duplicate host:port pairs before returning.
	 */
	public void testGetFarmHandleDuplicateHostAndPorts() throws Exception {
		String baseHost = "farm.host.example";        					
        // The first request selects the target by host name. The second asks for the pool by host
        // and bigip value with textonly=yes, which gives the line-based listing parsed below.
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";
		
		
		// A strict control fails on any call made out of recorded order and on any call that was
		// not recorded. The test therefore pins down both the requests and their sequence.
		MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        // StreamMatcher decides whether the URL passed to get matches a recorded one.
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
		        
        // The page only redirects through an onload script. WebFarmHelper must pull the bigip
        // value "bigipcorpqa--" out of the replace call to build poolInfoUrl;
        // testTargetServerPoolNotFound shows what happens without it.
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        String expectedResponse = "10.0.1.1:8031;farm.host.example;UP\n10.0.1.1:8031;farm.host.example;UP";
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
				  new ByteArrayInputStream(expectedResponse.getBytes()));
        // Switches the mock from recording to playback, so the calls WebFarmHelper makes from here
        // on are checked against the recorded list.
        faucetControl.replay();
        // Routes every lookup WebFarmHelper makes through the default Faucet to this mock.
        FaucetFactory.rebind("default", aqueduct);
		
		List actual = WebFarmHelper.getFarm(baseHost);
		
		List expected = new ArrayList();
		expected.add("farm.host.example:8031");
		assertEquals(expected, actual);
		
		// No third request is recorded, so any refetch would hit the strict mock and fail. Getting
		// the same list back proves that the second call was served from the cache.
		actual = WebFarmHelper.getFarm(baseHost);
		assertEquals(expected, actual);
		
		// Fails if either recorded request went unused.
		faucetControl.verify();
		// Removes the mock binding so it cannot leak into the next test.
		FaucetFactory.clean();
	}

	/**
	 * Same flow as the duplicate test but with a single pool row. It checks that one lookup fills
	 * the cache and that the repeat call makes no request.
	 */
	public void testGetFarmUsingCache() throws Exception {
		String baseHost = "farm.host.example";        					
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";
		
		
		MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
		        
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        String expectedResponse = "10.0.1.1:8031;farm.host.example;UP";
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
				  					  new ByteArrayInputStream(expectedResponse.getBytes()));
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
		
		List actual = WebFarmHelper.getFarm(baseHost);
		
		List expected = new ArrayList();
		expected.add("farm.host.example:8031");
		assertEquals(expected, actual);
		
		actual = WebFarmHelper.getFarm(baseHost);
		assertEquals(expected, actual);
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	/**
	 * Drives cache expiry through a mock clock instead of real time. Three getFarm calls must
	 * together use exactly the four recorded clock readings, and two full lookups are recorded.
	 * The second call still returns the port-1 result, while the third refetches and returns port
	 * 2.
	 */
	public void testGetFarmOldCache() throws Exception {
		String baseHost = "farm.host.example";		        
        long currentTime = System.currentTimeMillis();        
        // start time lies one hour and one minute in the past
        long startTime = currentTime - ((60*60*1000)+60000);
        
		// Unlike the Faucet control, this is not a strict control. Repeated getCurrentTime calls
		// still return the recorded values in order: startTime first, then currentTime three
		// times.
		MockControl currentTimeControl = MockControl.createControl(CurrentTimeInterface.class);
		CurrentTimeInterface currentTime$ = (CurrentTimeInterface)currentTimeControl.getMock();
		currentTimeControl.expectAndReturn(currentTime$.getCurrentTime(), startTime);
		currentTimeControl.expectAndReturn(currentTime$.getCurrentTime(), currentTime);
		currentTimeControl.expectAndReturn(currentTime$.getCurrentTime(), currentTime);
		currentTimeControl.expectAndReturn(currentTime$.getCurrentTime(), currentTime);
		currentTimeControl.replay();
		// Makes the clock readings taken through CurrentTimeFactory come from the mock, so the
		// entry's age follows the recorded times rather than the wall clock.
		CurrentTimeFactory.rebind("default", currentTime$);
		
		MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
		        
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;
        String getPoolInfoResponse =
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";        
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";
        // The two lookups return different ports (1 and 2), so the assertions can tell whether a
        // result came from the cache or from the refetch.
        String getPoolInfoResponse1 = "10.0.1.1:1;farm.host.example;UP";
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse1.getBytes()));
                                      
        
        // The second lookup repeats both requests in the same order, because once the cached entry
        // is stale the whole target-select and pool sequence runs again.
        bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;
        String getPoolInfoResponse2 =
    	   "<HTML><HEAD>"+
    	   "<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
    	   "<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";        
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse2.getBytes()));
        String poolInfoUrl2 = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";
        String getPoolInfoResponse3 = "10.0.1.1:2;farm.host.example;UP";
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl2)), 
	   							      new ByteArrayInputStream(getPoolInfoResponse3.getBytes()));
                                      
        
        
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
		
		List actual = WebFarmHelper.getFarm(baseHost);
		
		List expected = new ArrayList();
		expected.add("farm.host.example:1");
		assertEquals(expected, actual);
		
		expected = new ArrayList();
		expected.add("farm.host.example:1");
		actual = WebFarmHelper.getFarm(baseHost);
		assertEquals(expected, actual);
		
		Thread.sleep(1000);
		
		expected = new ArrayList();
		expected.add("farm.host.example:2");
		actual = WebFarmHelper.getFarm(baseHost);
		// Only a refetch can produce port 2, since the cached entry holds port 1.
		assertEquals(expected, actual);
		
		currentTimeControl.verify();
		faucetControl.verify();
		FaucetFactory.clean();
		// Unbinds the mock clock by rebinding the default name to null.
		CurrentTimeFactory.rebind("default", null);
	}
	
	/**
	 * forEach looks up the farm and then requests the given path on each member. It returns the
	 * members that answered.
	 */
	public void testEmptyCacheOnFarm() throws Exception {
		String baseHost = "farm.host.example";
        String url = "/MyService/servlet/com.milavel.tugboat.EmptyCache";
        
                
        String expectedResponse = "10.0.1.1:8031;"+baseHost+";UP";		        
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;        
        
                
        MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
        
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";        
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
        							  new ByteArrayInputStream(expectedResponse.getBytes()));
        
        // A one-element array lets the anonymous stream subclass set a flag the test can read,
        // because local variables captured by an inner class must be final.
        final boolean[] closed = {false};
        faucetControl.expectAndReturn(aqueduct.get(new URL("http://"+baseHost+":8031"+url)), 
									  new ByteArrayInputStream("<html><body></body></html>".getBytes()) {
        	public void close() { closed[0] = true; }
        });
        
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
        
        List actual = WebFarmHelper.forEach(baseHost, url);
        
        List expected = new ArrayList();
        expected.add(baseHost + ":8031");
        assertEquals(expected, actual);
        // the member's response is closed once read
        assertTrue(closed[0]);
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	/**
	 * These rows have no status field, and one row names port 21. Only the 8031, 8032 and 8033
	 * members have recorded requests. Under the strict mock this proves that forEach never
	 * requests the port-21 row, and that row is also absent from the result.
	 */
	public void testUrlDoesNotExist() throws Exception {
		String baseHost = "farm.host.example";
        String url = "/MyService/servlet/com.milavel.tugboat.EmptyCache";
                
        // The not.found row yields the host "not.found" even though it differs from the base host,
        // so members are addressed by the host in each row.
        String expectedResponse = "10.0.1.1:8031;"+baseHost+"\n10.0.1.1:8032;not.found\n10.0.1.1:8033;"+baseHost+"\n10.0.1.1:21;"+baseHost;		        
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;        
        
                
        MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
        
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";        
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
        							  new ByteArrayInputStream(expectedResponse.getBytes()));
        
        faucetControl.expectAndReturn(aqueduct.get(new URL("http://"+baseHost+":8031"+url)), 
									  new ByteArrayInputStream("<html><body></body></html>".getBytes()));
        // This member's request throws an IOException. forEach carries on to the 8033 member and
        // leaves 8032 out of the result instead of failing the whole run.
        faucetControl.expectAndThrow(aqueduct.get(new URL("http://not.found:8032"+url)), 
        							 new IOException("throw on purpose"));
        faucetControl.expectAndReturn(aqueduct.get(new URL("http://"+baseHost+":8033"+url)), 
				  					  new ByteArrayInputStream("<html><body></body></html>".getBytes()));
        
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
        
        // The result order follows the pool listing order, with the failed member removed.
        List actual = WebFarmHelper.forEach(baseHost, url);
        
        List expected = new ArrayList();        
        expected.add(baseHost + ":8031");
        expected.add(baseHost + ":8033");
        
        assertEquals(expected, actual);
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	/**
	 * An empty pool listing gives an empty list, and no member request is made, since none is
	 * recorded.
	 */
	public void testNoUrls() throws Exception {
		String baseHost = "farm.host.example";
        String url = "/MyService/servlet/com.milavel.tugboat.EmptyCache";
                
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;        
        
        MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY onload=\"self.location.replace('vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--')\">";
        Faucet aqueduct = (Faucet)faucetControl.getMock();
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
        
        String poolInfoUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/vipinfo.pl?url="+baseHost+"&bigip=bigipcorpqa--&textonly=yes";
        // The zero-length body stands for a pool with no rows.
        faucetControl.expectAndReturn(aqueduct.get(new URL(poolInfoUrl)), 
        							  new ByteArrayInputStream("".getBytes()));
        
        
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
        
        List actual = WebFarmHelper.forEach(baseHost, url);
        
        List expected = new ArrayList();
        assertEquals(expected, actual);
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	/**
	 * An IOException from the very first request becomes a BigIpNotFoundException with a fixed
	 * message. No pool request follows, because none is recorded.
	 */
	public void testBigIpError() throws Exception {
		String baseHost = "farm.host.example";
        String url = "/MyService/servlet/com.milavel.tugboat.EmptyCache";
        
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;        
        
        MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();        
        faucetControl.expectAndThrow(aqueduct.get(new URL(bigIpUrl)), 
        							 new IOException("exception thrown"));
        
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
        
        try {
        	WebFarmHelper.forEach(baseHost, url);
            fail("expected exception");
        } catch(BigIpNotFoundException bifne) {
        	assertEquals("Attempt to connect to BigIP failed.", bifne.getMessage());
        }
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	/**
	 * The target page lacks the onload redirect, so no bigip value can be found. The exception
	 * message then carries the full response body after a fixed prefix, and no pool request is
	 * made.
	 */
	public void testTargetServerPoolNotFound() throws Exception {
		String baseHost = "farm.host.example";
        String url = "/MyService/servlet/com.milavel.tugboat.EmptyCache";
        
        String bigIpUrl = "http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target="+baseHost;        
        
        MockControl faucetControl = MockControl.createStrictControl(Faucet.class);        
        faucetControl.setDefaultMatcher(new StreamMatcher());
        
        Faucet aqueduct = (Faucet)faucetControl.getMock();
        
        String getPoolInfoResponse = 
        	"<HTML><HEAD>"+
        	"<META http-equiv=Content-Type content=\"text/html; charset=iso-8859-1\"></HEAD>"+
        	"<BODY>";
        faucetControl.expectAndReturn(aqueduct.get(new URL(bigIpUrl)), 
        							  new ByteArrayInputStream(getPoolInfoResponse.getBytes()));
                
        faucetControl.replay();
        FaucetFactory.rebind("default", aqueduct);
        
        try {
        	WebFarmHelper.forEach(baseHost, url);
            fail("expected exception");
        } catch(BigIpNotFoundException bifne) {
        	// The expected message is the prefix plus the exact page text, so any change to either
        	// breaks this assertion.
        	assertEquals("Could not find BigIp target pool. Response is as follows:\n"+getPoolInfoResponse, 
        				 bifne.getMessage());
        }
		
		faucetControl.verify();
		FaucetFactory.clean();
	}
	
	public void testExtractHostAndPort() throws Exception {
		String row = "203.0.113.152:8031;farm.host.example;UP";
		String actual = WebFarmHelper.extractHostAndPort(row);
		String expected = "farm.host.example:8031";
		assertEquals(expected, actual);
	}

}
