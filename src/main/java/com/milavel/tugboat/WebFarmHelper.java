/*
 * Finds the host:port members behind a load-balancer VIP by scraping a load-balancer admin CGI and
 * caches each VIP's list with a timestamp. getFarm fetches synchronously when the cache has no
 * entry. For an entry older than an hour it returns the cached list and schedules a refresh on a
 * daemon timer. A fetch first calls getTargetPoolInfo to find the pool path and then reads the
 * member listing, and extractHostAndPort parses each line. forEach sends an HTTP request to every
 * member and reports the members that answered.
 */
package com.milavel.tugboat;

import com.milavel.aqueduct.Faucet;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;
import com.milavel.tugboat.exception.BigIpNotFoundException;
import com.milavel.utilities.CurrentTimeFactory;
import com.milavel.utilities.CurrentTimeInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class WebFarmHelper {
  /**
   * Returns the members whose response could be read to the end. A failure on one member is
   * ignored and that member is left out. BigIpNotFoundException passes through unchanged, and any
   * other failure is wrapped in HotPotato.
   */
  public static List forEach(String vip, String url) throws IOException {
    try {
      List rc = new ArrayList();
      List webFarm = WebFarmHelper.getFarm(vip);
      String hostPort = null;

      Faucet faucet = FaucetFactory.getObject("default");
      if (!url.startsWith("/")) {
        url = "/" + url;
      }
      URL dstUrl = null;
      InputStream in = null;
      byte[] buf = new byte[1024];

      for (Iterator iter = webFarm.iterator(); iter.hasNext();) {
        hostPort = (String)iter.next();
        // ignore ftp (21) and ssh (22)
        if (!(hostPort.endsWith(":21") || hostPort.endsWith(":22"))) {
          dstUrl = new URL("http://" + hostPort + url);
          try {
            in = faucet.get(dstUrl);
            // The response body is read and thrown away. Reading to the end without an exception
            // is what counts as success.
            while (true) {
              int length = in.read(buf);
              if (-1 == length) {
                break;
              }
            }
            rc.add(hostPort);
          } catch (Exception ignore) {
          } finally {
            try {
              in.close();
            } catch (Exception ignore) {
            }
          }
        }
      }
      return rc;
    } catch (BigIpNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw new HotPotato(e);
    }
  }

  /**
   * On a cache miss, a fetch failure reaches the caller. A stale entry is still returned at once,
   * and every call made while it stays stale schedules another RefreshWebFarmTimerTask.
   */
  public synchronized static List getFarm(String vip) throws IOException {
    WebFarm webFarm = (WebFarm)webFarmMap.get(vip);
    if (null == webFarm) {
      webFarm = updateWebFarm(vip);
    }
    else {
      CurrentTimeInterface delegate = CurrentTimeFactory.getDelegate(
          "default");
      long now = delegate.getCurrentTime();
      // With ONE_HOUR equal to 3,600,000, an entry stamped at 0 is refreshed once now is
      // 3,600,001, but not when now is exactly 3,600,000.
      if ((now - webFarm.getTimeStamp().getTime()) > ONE_HOUR) {
        int delay = 0;
        timer.schedule(new RefreshWebFarmTimerTask(vip), delay);
      }
    }
    return webFarm.getServerList();
  }

  /**
   * Makes two requests: one to find the target pool for vip, then one for its text-only member list.
   * The cache entry is replaced only when both succeed.
   */
  protected static WebFarm updateWebFarm(String vip) throws MalformedURLException, BigIpNotFoundException {
    CurrentTimeInterface delegate = CurrentTimeFactory.getDelegate("default");
    // The time is read before either request, so the stored timestamp marks when the fetch began.
    long now = delegate.getCurrentTime();

    Faucet faucet = FaucetFactory.getObject("default");
    String targetPool = getTargetPoolInfo(faucet, vip);

    List farm = new ArrayList();
    StringBuffer sb = new StringBuffer();
    sb.append("http://lbadmin.host.example/cgi-bin/bigipadmin/");
    sb.append(targetPool);
    sb.append("&textonly=yes");
    URL url = new URL(sb.toString());

    InputStream is = null;
    Map hostPortMap = new HashMap();
    try {
      is = faucet.get(url);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line = null;
      String hostPort = null;
      while (null != (line = reader.readLine())) {
        line = line.trim();
        // Blank lines and lines that start with '<', which are markup, are never parsed as
        // members.
        if (0 == line.length() || '<' == line.charAt(0)) {
          continue;
        }

        hostPort = extractHostAndPort(line);
        // The map is used only as a seen-set. It drops duplicate host:port values, while the list
        // keeps them in first-seen order.
        if (null != hostPort && !hostPortMap.containsKey(hostPort)) {
          hostPortMap.put(hostPort, hostPort);
          farm.add(hostPort);
        }
      }

      // A HotPotato from a malformed line is caught below and turned into BigIpNotFoundException,
      // so one bad line leaves the cached entry unchanged.
      WebFarm rc = new WebFarm(farm, new Date(now));
      webFarmMap.put(vip, rc);

      return rc;
    } catch (Exception e) {
      throw new BigIpNotFoundException("Attempt to connect to BigIP failed.", e);
    } finally {
      try {
        is.close();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Returns the text between onload="self.location.replace(' and the next single quote. For
   * example, a page containing replace('pool.pl?p=web') gives pool.pl?p=web. If there is no
   * closing quote, substring gets -1 and throws, and the catch below turns that into
   * BigIpNotFoundException.
   */
  protected static String getTargetPoolInfo(Faucet faucet, String vip) throws MalformedURLException, BigIpNotFoundException {
    StringBuffer sb = new StringBuffer();
    sb
        .append("http://lbadmin.host.example/cgi-bin/bigipadmin/targetselect.pl?target=");
    sb.append(vip);
    URL getPoolInfoUrl = new URL(sb.toString());
    try {
      String getPoolInfoString = StreamHelper.toString(faucet.get(getPoolInfoUrl));
      String searchString = "onload=\"self.location.replace('";
      int beginIndex = getPoolInfoString.indexOf(searchString);
      String target = null;
      if (-1 == beginIndex) {
        throw new BigIpNotFoundException("Could not find BigIp target pool. Response is as follows:\n" + getPoolInfoString);
      } else {
        beginIndex += searchString.length();
        int endIndex = getPoolInfoString.indexOf("'", beginIndex);
        target = getPoolInfoString.substring(beginIndex, endIndex);
      }
      return target;
    } catch (BigIpNotFoundException e) {
      throw e;
    } catch (Exception e) {
      throw new BigIpNotFoundException("Attempt to connect to BigIP failed.", e);
    }
  }


  protected static String extractHostAndPort(String line) throws HotPotato {
    String part[] = line.split(";");
    String port = null;
    String host = null;
    String rc = null;
    if (part.length >= 2) {
      // part[0] is ipaddress:port; only the port is kept
      String[] ipAndPort = part[0].split(":");
      if (2 == ipAndPort.length) {
        port = ipAndPort[1];
      }
      host = part[1];
    }
    if (null != host && null != port) {
      rc = new StringBuffer().append(host).append(":").append(port).toString();
    }

    try {
      new URL(new StringBuffer().append("http://").append(rc).toString());
    } catch (MalformedURLException e) {
      throw new HotPotato(e);
    }

    return rc;
  }

  /**
   * After the cache is cleared, the next getFarm for each VIP fetches synchronously.
   */
  public synchronized static void emptyWebFarmCache() {
    webFarmMap.clear();
  }

  private static final boolean isDaemon = true;
  /**
   * Because the timer thread is a daemon, a pending refresh does not keep the JVM running.
   */
  private static Timer timer = new Timer(isDaemon);
  /**
   * The map is synchronized because updateWebFarm writes to it without holding the class lock that
   * getFarm holds.
   */
  private static Map webFarmMap = Collections.synchronizedMap(new HashMap());
  private static final long ONE_HOUR = ((1000*60)*60);

}
