/*
 * Acceptance tests that call WebFarmHelper.getFarm for real VIPs against the live load-balancer
 * admin and check the members returned. The expected lists depend on how that service is set up.
 * WebFarmHelper's static cache is shared across tests, and a cached list older than an hour is
 * returned without waiting for a refresh. UnitTests excludes this class because of its
 * AcceptanceTest suffix.
 */
package com.milavel.tugboat;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class WebFarmHelperAcceptanceTest extends TestCase {
  public WebFarmHelperAcceptanceTest(String s) {
    super(s);
  }


  /**
   * If we ask for the farm on a VIP that is not a Big IP, we should
   * get an empty list.
   */
  public void testNotBigIp() throws Exception {
    String vip = "host-01.corp.example:8031";
    // The result equals an empty list only if the member listing has no lines that parse. If the
    // target pool cannot be found, getFarm throws BigIpNotFoundException and the test fails
    // instead.
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    assertEquals(expected, actual);
  }

  public void testGetFarmWithMultipleEntries() throws Exception {
    String vip = "prod.vip-one.corp.example";
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    expected.add("server-a.corp.example:9181");
    expected.add("server-b.corp.example:9181");
    expected.add("server-c.corp.example:9181");
    expected.add("server-d.corp.example:9181");
    // Comparing the size and then calling containsAll ignores order. updateWebFarm removes
    // duplicates, so passing both checks means the sets of members are equal.
    assertEquals(expected.size(), actual.size());
    assertTrue(actual.containsAll(expected));
  }


  public void testGetFarmForHeadnotesQA() throws Exception {
    String vip = "qa.vip-two.corp.example";
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    // Port 21 entries are expected because getFarm keeps them. Only forEach skips ports 21 and 22.
    expected.add("server-e.corp.example:21");
    expected.add("server-e.corp.example:9171");
    expected.add("server-f.corp.example:21");
    expected.add("server-f.corp.example:9171");
    expected.add("server-g.corp.example:21");
    expected.add("server-g.corp.example:9171");
    assertEquals(expected.size(), actual.size());
    assertTrue(actual.containsAll(expected));
  }


  public void testGetFarmOnQa() throws Exception {
    String vip = "qa.vip-three.corp.example";
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    // Each port on a host is a separate entry, so two hosts with six ports each give twelve
    // members.
    expected.add("server-h.corp.example:80");
    expected.add("server-h.corp.example:9001");
    expected.add("server-h.corp.example:9011");
    expected.add("server-h.corp.example:9021");
    expected.add("server-h.corp.example:9031");
    expected.add("server-h.corp.example:9051");
    expected.add("server-i.corp.example:80");
    expected.add("server-i.corp.example:9001");
    expected.add("server-i.corp.example:9011");
    expected.add("server-i.corp.example:9021");
    expected.add("server-i.corp.example:9031");
    expected.add("server-i.corp.example:9051");
    assertEquals(expected.size(), actual.size());
    assertTrue(actual.containsAll(expected));
  }


  public void testGetFarmOnUat() throws Exception {
    String vip = "uat.vip-three.corp.example";
    // This test has the same shape as the QA test: two hosts, each on the same six ports.
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    expected.add("server-j.corp.example:80");
    expected.add("server-j.corp.example:9001");
    expected.add("server-j.corp.example:9011");
    expected.add("server-j.corp.example:9021");
    expected.add("server-j.corp.example:9031");
    expected.add("server-j.corp.example:9051");
    expected.add("server-k.corp.example:80");
    expected.add("server-k.corp.example:9001");
    expected.add("server-k.corp.example:9011");
    expected.add("server-k.corp.example:9021");
    expected.add("server-k.corp.example:9031");
    expected.add("server-k.corp.example:9051");
    assertEquals(expected.size(), actual.size());
    assertTrue(actual.containsAll(expected));
  }


  public void testGetFarmOnAt() throws Exception {
    String vip = "at.vip-three.corp.example";
    // This test has the same twelve-entry shape for another two hosts.
    List actual = WebFarmHelper.getFarm(vip);
    List expected = new ArrayList();
    expected.add("server-l.corp.example:80");
    expected.add("server-l.corp.example:9001");
    expected.add("server-l.corp.example:9011");
    expected.add("server-l.corp.example:9021");
    expected.add("server-l.corp.example:9031");
    expected.add("server-l.corp.example:9051");
    expected.add("server-m.corp.example:80");
    expected.add("server-m.corp.example:9001");
    expected.add("server-m.corp.example:9011");
    expected.add("server-m.corp.example:9021");
    expected.add("server-m.corp.example:9031");
    expected.add("server-m.corp.example:9051");
    assertEquals(expected.size(), actual.size());
    assertTrue(actual.containsAll(expected));
  }

  
}
